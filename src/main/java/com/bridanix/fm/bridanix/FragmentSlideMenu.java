/*
 * Side menu (a platform android.app.Fragment) that lists the registry's stations as buttons, marks
 * the active one and shows a tinted, blurred background image behind them. onCreateView inflates
 * the layout, fills the links and then prepares the ImageSwitcher. loadBackgroundImage and
 * highlightActiveStation are called from outside and need that view to exist. A station click goes
 * through a static listener that holds weak references: it highlights the button and passes the
 * lowercased name to the host when the host implements StationSelectListener. View references are
 * cleared in onDestroyView, and the host listener in onDetach.
 */
package com.bridanix.fm.bridanix;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.MultiTransformation;
import com.bridanix.fm.bridanix.data.Station;
import com.bridanix.fm.bridanix.data.StationRegistry;
import com.bridanix.fm.bridanix.ui.ImageSwitcherListener;
import com.bridanix.fm.bridanix.views.LSTexts.views.LSTextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;
import jp.wasabeef.glide.transformations.GrayscaleTransformation;

public class FragmentSlideMenu extends Fragment {
    private View rootView;
    private StationSelectListener stationListener;
    private LinearLayout linksContainer;
    private TextView titleView;
    private TextView copyrightView;
    private Button aboutButton;
    private Button settingsButton;
    private Drawable placeholderDrawable;
    private ImageSwitcher backgroundSwitcher;
    private MultiTransformation backgroundTransform;

    /**
     * Applies grayscale, then a colour tint, then a blur with radius 4 and sampling 3, in that
     * order. It reads a colour through rootView, so it can only run after the view is inflated.
     */
    private MultiTransformation createBackgroundTransform() {
        return new MultiTransformation<>(
                new GrayscaleTransformation(),
                new ColorFilterTransformation(ContextCompat.getColor(rootView.getContext(), R.color.slideColorFilter)),
                new BlurTransformation(4, 3)
        );
    }

    /**
     * Joins the current year with the package's versionName. If the package lookup fails, the text
     * stays empty.
     */
    private String buildCopyrightText() {
        String copyrightText = "";
        try {
            Context context = rootView.getContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            SimpleDateFormat copyrightDateFormat = new SimpleDateFormat("yyyy");
            String copyrightDate = copyrightDateFormat.format(new Date());
            copyrightText = copyrightDate + " Lumenwave   v. " + version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return copyrightText;
    }

    /**
     * Holds the fragment and the host listener weakly, so a click handler kept by a button does
     * not keep either one alive. Each target is skipped if it has already been collected.
     */
    private static class StationClickListener implements View.OnClickListener {
        private WeakReference<FragmentSlideMenu> menuRef;
        private WeakReference<StationSelectListener> listenerRef;
        public StationClickListener(FragmentSlideMenu menu, StationSelectListener listener) {
            this.menuRef = new WeakReference<>(menu);
            this.listenerRef = new WeakReference<>(listener);
        }
        @Override
        public void onClick(View v) {
            // The key is the button's text in lowercase, which is also what highlightActiveStation
            // compares against.
            String stationName = ((String) ((Button)v).getText()).toLowerCase();
            if(menuRef.get() != null) {
                menuRef.get().highlightActiveStation(stationName);
            }
            if(listenerRef.get() != null) {
                listenerRef.get().selectStation(stationName);
            }
        }
    }

    /**
     * The factory makes the two ImageViews the switcher alternates between: full size and
     * center-cropped. The placeholder is shown first, and later image changes cross-fade over 1.5
     * seconds in each direction.
     */
    private void setupBackgroundSwitcher() {
        // placeholder background drawable
        placeholderDrawable = rootView.getContext().getResources().getDrawable(R.drawable.slide_placeholder);
        backgroundTransform = createBackgroundTransform();
        backgroundSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(rootView.getContext());
                imageView.setLayoutParams ( new ImageSwitcher.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return imageView;
            }
        });
        // Must come after setFactory, because the switcher needs its child views before it can
        // show a drawable.
        backgroundSwitcher.setImageDrawable(placeholderDrawable);
        Animation fadeOut = AnimationUtils.loadAnimation(rootView.getContext(), android.R.anim.fade_out);
        fadeOut.setDuration(1500);
        Animation fadeIn = AnimationUtils.loadAnimation(rootView.getContext(), android.R.anim.fade_in);
        fadeIn.setDuration(1500);
        backgroundSwitcher.setOutAnimation(fadeOut);
        backgroundSwitcher.setInAnimation(fadeIn);
    }

    private void populateStationLinks() {
        try {
            Typeface ralewayFont = RalewayFont.MEDIUM.loadTypeface(rootView.getContext().getApplicationContext());
            titleView.setTypeface(ralewayFont);
            copyrightView.setText(buildCopyrightText());
            copyrightView.setTypeface(RalewayFont.LIGHT.loadTypeface(rootView.getContext().getApplicationContext()));
            // The semi-bold face is shared by the about and settings buttons, the station buttons
            // and the more-stations header.
            ralewayFont = RalewayFont.SEMI_BOLD.loadTypeface(rootView.getContext().getApplicationContext());
            aboutButton.setTypeface(ralewayFont);
            settingsButton.setTypeface(ralewayFont);
            boolean moreHeaderInserted = false;
            StationRegistry registry = StationRegistry.getInstance();
            for (Map.Entry<String, Station> station : registry.getChannels().entrySet()) {
                Button linkBtn;
                Station stationDef = station.getValue();
                // Partner stations use the partner layout. The "more stations" header is inserted
                // once, just before the first partner station in registry iteration order.
                int layoutId = (stationDef.isPartner) ? R.layout.fragment_slide_menu_station_button_partner : R.layout.fragment_slide_menu_station_button;
                // Inflated without a parent, so the root layout params from the XML are not
                // applied, and addView gives the button the container's defaults.
                linkBtn = (Button) LayoutInflater.from(rootView.getContext()).inflate(layoutId, null);
                linkBtn.setText(stationDef.name.toUpperCase());
                linkBtn.setTypeface(ralewayFont);
                // Without a host listener, the buttons get no click handler at all, so tapping
                // them neither highlights nor selects.
                if (stationListener != null) {
                    linkBtn.setOnClickListener(new StationClickListener(this, stationListener));
                }
                if(stationDef.isPartner && !moreHeaderInserted) {
                    LSTextView moreStationsHeader = (LSTextView) LayoutInflater.from(rootView.getContext()).inflate(R.layout.fragment_slide_menu_more_stations, null);
                    moreStationsHeader.setTypeface(ralewayFont);
                    linksContainer.addView(moreStationsHeader);
                    moreHeaderInserted = true;
                }
                linksContainer.addView(linkBtn);
            }
        } catch (NullPointerException e) {
            Log.e("FragmentSlideMenu", "Error while init slide menu links");
            BridanixApplication app = BridanixApplication.getInstance();
            app.sendException(e);
        }
    }

    /**
     * Compares each button's text, lowercased, with stationName, so callers should pass the name
     * in lowercase. Matching buttons get the active colour and all other buttons the passive one.
     * Children that are not Buttons are left alone.
     */
    public void highlightActiveStation(String stationName) {
        View child;
        int childCount = this.linksContainer.getChildCount();
        for(int i = 0; i < childCount; i++) {
            child = this.linksContainer.getChildAt(i);
            if(child instanceof Button) {
                Button childBtn = (Button) child;
                String childName = childBtn.getText().toString().toLowerCase();
                if(childName.equals(stationName)) {
                    childBtn.setTextColor(ContextCompat.getColor(child.getContext(), R.color.slideStationActive));
                } else {
                    childBtn.setTextColor(ContextCompat.getColor(child.getContext(), R.color.slideStationPassive));
                }
            }
        }
    }

    /**
     * Needs the view to exist, because it uses backgroundSwitcher, rootView and
     * backgroundTransform, which onDestroyView clears. url must not be null. The image is loaded
     * into the switcher's next view, and ImageSwitcherListener is given the switcher and the
     * placeholder. A URL containing noimage.png shows the placeholder instead.
     */
    public void loadBackgroundImage(String url) {
        // The next view is hidden before anything is loaded into it.
        backgroundSwitcher.getNextView().setVisibility(View.INVISIBLE);
        if(url.contains("noimage.png")) {
            backgroundSwitcher.setImageDrawable(placeholderDrawable);
        } else {
            ImageLoader.with(rootView.getContext().getApplicationContext())
            .load(url)
            .apply(BitmapRequestOptions.withTransformation(backgroundTransform))
            .listener(new ImageSwitcherListener(backgroundSwitcher, placeholderDrawable))
            .into((ImageView)backgroundSwitcher.getNextView());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("FragmentSlideMenu", "onActivityCreated");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof StationSelectListener) {
            this.stationListener = (StationSelectListener)activity;
        }
        Log.i("FragmentSlideMenu", "onAttach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs whether this is a fresh creation (true) or a restore from saved state (false).
        boolean createNew = (savedInstanceState == null);
        Log.i("FragmentSlideMenu", "onCreate: " + createNew);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_slide_menu, container, false);
        this.linksContainer = this.rootView.findViewById(R.id.slide_menu_links);
        this.titleView = this.rootView.findViewById(R.id.menu_title);
        this.copyrightView = this.rootView.findViewById(R.id.slide_copyright);
        this.aboutButton = this.rootView.findViewById(R.id.slide_menu_about);
        this.settingsButton = this.rootView.findViewById(R.id.slide_menu_settings);
        this.backgroundSwitcher = this.rootView.findViewById(R.id.bg_switcher);
        // Both calls below need every view found above to be set. A null view ends
        // populateStationLinks early through its catch.
        populateStationLinks();
        setupBackgroundSwitcher();
        Log.i("FragmentSlideMenu", "onCreateView");
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("FragmentSlideMenu", "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view references and the drawable and transform built from them.
        this.rootView = null;
        this.titleView = null;
        this.copyrightView = null;
        this.aboutButton = null;
        this.settingsButton = null;
        this.backgroundSwitcher = null;
        this.placeholderDrawable = null;
        this.backgroundTransform = null;
        Log.i("FragmentSlideMenu", "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, station buttons created later get no click handler.
        this.stationListener = null;
        Log.i("FragmentSlideMenu", "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("FragmentSlideMenu", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("FragmentSlideMenu", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("FragmentSlideMenu", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("FragmentSlideMenu", "onStop");
    }

    /**
     * Implemented by the host to receive the lowercased name of the station that was tapped.
     */
    public interface StationSelectListener {
        void selectStation(String name);
    }

    /**
     * When hosted by an activity, the platform's onAttach(Context) calls onAttach(Activity)
     * through super, so the same listener may be assigned twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StationSelectListener) {
            this.stationListener = ((StationSelectListener) context);
        }
        Log.i("FragmentSlideMenu", "onAttach");
    }
}
