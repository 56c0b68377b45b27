/*
 * Hosts the player screen: a left drawer of stations, a bottom navigation that switches among the
 * play, history and equalizer fragments, and an image switcher background that shows a tinted,
 * blurred track image. A drawer pick goes through selectStation into applyStation, which loads the
 * station into the shared player client and recolours the chrome from that station. Track updates
 * come back through PlayerCallbacks into updateForTrack and updateBackground. Connectivity and
 * headset receivers are registered on resume and when the last station is restored, and
 * unregistered on destroy. isActivityStarted and pendingSync hold back fragment commits while the
 * activity is stopped, and they rerun a player sync that was requested during that time on the
 * next start.
 */
package com.bridanix.fm.bridanix;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.load.MultiTransformation;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.bridanix.fm.bridanix.data.RateAppManager;
import com.bridanix.fm.bridanix.data.Station;
import com.bridanix.fm.bridanix.data.StationRegistry;
import com.bridanix.fm.bridanix.data.TrackInfo;
import com.bridanix.fm.bridanix.json.StationJsonAdapter;
import com.bridanix.fm.bridanix.data.receiver.HeadsetReceiver;
import com.bridanix.fm.bridanix.ui.DrawerOpenOnDrawListener;
import com.bridanix.fm.bridanix.ui.EmptyDrawerListener;
import com.bridanix.fm.bridanix.ui.ImageSwitcherListener;
import com.bridanix.fm.bridanix.models.player.PlayerControl;
import com.bridanix.fm.bridanix.models.player.PlayerListener;
import com.bridanix.fm.bridanix.models.player.PlayerServiceClient;

import java.lang.ref.WeakReference;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

/**
 * Gets drawer picks from FragmentSlideMenu through selectStation.
 */
public class ActivityTab extends AppCompatActivity implements FragmentSlideMenu.StationSelectListener {
    /**
     * The station whose theme is shown. applyStation and syncWithPlayer set it; updateBackground
     * and DrawerStateListener read it.
     */
    private Station currentStation;
    /**
     * The latest track from the player. It is kept so that a rebuilt or re-shown play fragment,
     * and the background, can be filled without waiting for the next update. It is null until the
     * first update arrives.
     */
    private TrackInfo currentTrack;
    /**
     * Rebuilt on each showPlayFragment call, so that player callbacks reach the play fragment that
     * is actually shown.
     */
    private PlayerCallbacks playerListener;

    private ImageSwitcher backgroundSwitcher;
    private Drawable placeholderDrawable;
    /**
     * The tint-then-blur chain from createTransform, applied to every background image load.
     */
    private MultiTransformation backgroundTransform;

    private BottomNavigationViewEx bottomNav;
    private DrawerLayout drawer;

    private ImageButton menuCloseButton;
    private ImageView menuTitle;
    private ImageButton menuOpenButton;

    /**
     * The border strip above the bottom nav. updateBackground reads its alpha to decide whether a
     * fade in or a fade out is needed.
     */
    private View navBorder;

    /**
     * Null whenever no connectivity receiver is registered.
     */
    private BroadcastReceiver connectivityReceiver;

    private PlayerControl player;
    /**
     * The border fade that is currently running, if any. It is ended before a new fade starts and
     * cancelled on destroy, so that only one animator drives navBorder.
     */
    private ValueAnimator fadeAnimator;

    /**
     * Null whenever no headset receiver is registered.
     */
    public HeadsetReceiver headsetReceiver;

    /**
     * The URL last loaded into the switcher, or null while the background is plain colour.
     * updateBackground uses it to skip reloading the same image.
     */
    private String currentBackgroundUrl;
    /**
     * True until a station is first applied. While it is true, selectStation honours the autoplay
     * preference even when nothing is playing.
     */
    private boolean firstRun = true;
    /**
     * The last observed connectivity. The receiver compares each broadcast against it, so only a
     * real change triggers refreshPlayback.
     */
    private boolean isNetworkOn = true;
    /**
     * The footerBackgroundColor of the last theme applied. It is 0 before any theme, and a 0 makes
     * FadeUpdateListener leave the nav background untouched.
     */
    private int currentColor = 0;
    private int selectedNavId;
    /**
     * True while the play tab is the one shown. onResume then puts the nav selection back on play.
     */
    private boolean playShown = false;
    /**
     * True between onStart and onStop. It starts true so that onCreate can commit the first play
     * fragment.
     */
    private boolean isActivityStarted = true;
    /**
     * Set when syncWithPlayer runs while the activity is stopped, so that onStart runs it again.
     */
    private boolean pendingSync = false;

    /**
     * Returning true lets the nav mark the tapped item as selected, and false refuses it. A tap on
     * the current tab, or any tap before the player has a source, is refused. The play tab reuses
     * showPlayFragment. History and equalizer replace the content with new instances, and the
     * equalizer is drawn over the darker default theme.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            if (selectedNavId == item.getItemId()) {
                return false;
            }
            if (player != null && player.getCurrentSource() != null) {
                Station station = player.getCurrentSource();
                if (station == null) {
                    return false;
                }
                // Only an accepted tap is remembered as the selection, so a tap refused for want
                // of a source does not block the same tab later.
                selectedNavId = item.getItemId();
                Fragment fragment = null;
                String fragmentId = null;
                // Cleared first, so that only the play branch leaves it set.
                playShown = false;
                switch (selectedNavId) {
                    case R.id.navigation_play:
                        showPlayFragment(station);
                        updateBackground(currentTrack, false);
                        playShown = true;
                        return true;
                    case R.id.navigation_history:
                        fragment = HistoryFragment.newInstance(station);
                        updateBackground(currentTrack, false);
                        fragmentId = "FragmentHistory";
                        break;
                    case R.id.navigation_eq:
                        fragment = FragmentEQ.newInstance();
                        // darker=true themes the screen from the default station instead of the
                        // current one while the equalizer is shown.
                        updateBackground(currentTrack, true);
                        fragmentId = "FragmentEq";
                        break;
                }
                if (fragment != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // The tag lets updateForTrack find the equalizer fragment later.
                    transaction.replace(R.id.tab_content, fragment, fragmentId);
                    transaction.commit();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Any exception counts as offline, including the null NetworkInfo that getActiveNetworkInfo
     * returns when there is no active network.
     */
    private boolean isNetworkAvailable() {
        try{
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * Records the station, hands it to the player with the play flag and recolours the chrome. It
     * does not change the fragment that is shown.
     */
    private void applyStation(Station currentStation, boolean play) {
        this.currentStation = currentStation;
        player.load(currentStation, play);
        applyStationTheme(currentStation);
    }

    /**
     * The listener is detached while play is selected from code, so that navListener does not run
     * for this change. selectedNavId is then set directly, so a later tap on play counts as a
     * repeat and is refused.
     */
    private void resetNavSelection() {
        if (bottomNav != null) {
            bottomNav.setOnNavigationItemSelectedListener(null);
            bottomNav.setSelectedItemId(R.id.navigation_play);
            bottomNav.setOnNavigationItemSelectedListener(navListener);
        }
        selectedNavId = R.id.navigation_play;
    }

    /**
     * Reuses the play fragment that the manager still holds under its tag and refreshes it with
     * the station, the last track and the network state; otherwise it builds a new one. A new
     * PlayerCallbacks is installed on the player each time, so that callbacks target this
     * fragment.
     */
    private void showPlayFragment(Station station) {
        playShown = true;
        PlayFragment fragmentPlay = (PlayFragment) getSupportFragmentManager().findFragmentByTag("FragmentPlay");
        if (fragmentPlay == null) {
            fragmentPlay = PlayFragment.newInstance(station, currentTrack, isNetworkOn);
        } else {
            fragmentPlay.setStation(station);
            if (currentTrack != null) {
                fragmentPlay.updateSong(currentTrack);
            }
            fragmentPlay.setNetworkAvailable(isNetworkOn);
        }

        // The slide menu lives in the platform fragment manager, not the support one.
        FragmentSlideMenu menu = (FragmentSlideMenu) getFragmentManager().findFragmentById(R.id.fragment_slide_menu);
        playerListener = new PlayerCallbacks(this, fragmentPlay, menu);
        player.setPlaybackListener(playerListener);
        // The commit is skipped while the activity is stopped, because committing after the state
        // has been saved would throw.
        if (isActivityStarted) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.tab_content, fragmentPlay, "FragmentPlay");
            transaction.commit();
        }
    }

    /**
     * Does nothing until both a station and a track are known. With darker set, the default
     * station from StationJsonAdapter supplies the theme. For example, a station with
     * imageOnBackground false and darker false clears the image, resets currentBackgroundUrl and
     * fades the border to full alpha. With darker true, the same station takes the image branch
     * instead and blurs the track image behind the equalizer.
     */
    private void updateBackground(TrackInfo trackInfo, boolean darker) {
        if (currentStation != null && trackInfo != null) {
            Station currentBackground = currentStation;
            if (darker) {
                StationJsonAdapter adapter = new StationJsonAdapter(this.getApplicationContext());
                currentBackground = adapter.createDefault();
            }

            applyStationTheme(currentBackground);
            // The running fade is ended rather than cancelled, so it jumps to its final alpha
            // before the next fade starts from the current value.
            if (fadeAnimator != null) {
                fadeAnimator.end();
                fadeAnimator = null;
            }
            String backgroundUrl = trackInfo.getImage().toString();
            // Stations without the image on the background, and no darker request, clear the image
            // and fade the nav border in. Stations with it, or darker mode, fade the border out and
            // show the blurred track image.
            if (!currentBackground.imageOnBackground && !darker) {
                // Clears any pending load into the next view, so that a late image cannot replace
                // the blank drawable.
                ImageLoader.with(getApplicationContext()).clear(backgroundSwitcher.getNextView());
                backgroundSwitcher.setImageDrawable(new ColorDrawable(0));
                backgroundSwitcher.getOutAnimation().startNow();
                backgroundSwitcher.getInAnimation().startNow();
                if (navBorder.getAlpha() < 1f) {
                    // fade in bottombar nav
                    ValueAnimator bgAnim2 = ValueAnimator.ofFloat(0, 1f);
                    bgAnim2.setDuration(1000);
                    bgAnim2.addUpdateListener(new ActivityTab.FadeUpdateListener(navBorder, bottomNav, currentColor, 0.4f));
                    bgAnim2.start();
                    fadeAnimator = bgAnim2;
                }
                currentBackgroundUrl = null;
            } else {
                if (navBorder.getAlpha() > 0) {
                    // Starts from the current alpha, so a fade that was interrupted resumes
                    // smoothly.
                    ValueAnimator bgAnim = ValueAnimator.ofFloat(navBorder.getAlpha(), 0f);
                    bgAnim.setDuration(1000);
                    bgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float val = (float) animation.getAnimatedValue();
                            navBorder.setAlpha(val);
                        }
                    });
                    bgAnim.start();
                    fadeAnimator = bgAnim;
                }
                // When the same image is already shown, the method stops here, which also leaves
                // currentColor unchanged.
                if (currentBackgroundUrl != null && currentBackgroundUrl.equals(backgroundUrl)) {
                    return;
                }
                backgroundSwitcher.getNextView().setVisibility(View.INVISIBLE);
                // The image is loaded into the switcher's next view, the one that is off screen,
                // and is tinted and blurred by backgroundTransform.
                ImageLoader.with(getApplicationContext())
                        .load(backgroundUrl)
                        .apply(BitmapRequestOptions.withTransformation(backgroundTransform))
                        .listener(new ImageSwitcherListener(backgroundSwitcher, placeholderDrawable))
                        .into((ImageView) backgroundSwitcher.getNextView());
                bottomNav.setBackgroundColor(PlayFragment.withAlpha(currentBackground.footerBackgroundColor, 0.4f));
                currentBackgroundUrl = backgroundUrl;
            }

            currentColor = currentBackground.footerBackgroundColor;
        }
    }

    /**
     * Below API 23 (M) this does nothing. Setting the flag replaces every other system UI
     * visibility flag on the decor view.
     */
    private void setLightStatusBar(boolean light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            if (window != null) {
                View decor = window.getDecorView();
                if (light) {
                    decor.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        }
    }

    /**
     * Colours the background, the logo and the menu button from the station. It fixes the bottom
     * nav to an icon-only mode with no shifting. Icons are tinted through a two-state list:
     * unchecked items take footerIconsColor and the checked item takes footerIconsActiveColor.
     */
    private void applyStationTheme(Station station) {
        backgroundSwitcher.setBackgroundColor(station.mainBackgroundColor);
        menuTitle.setColorFilter(station.logoColor);
        menuOpenButton.setColorFilter(station.logoColor);

        bottomNav.enableAnimation(false);
        bottomNav.enableItemShiftingMode(false);
        bottomNav.enableShiftingMode(false);
        bottomNav.setTextVisibility(false);

        // ColorStateList takes the first state that matches, so the negated checked state catches
        // every unchecked item and the second entry covers the selected one.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
        };

        int[] colors = new int[]{
                station.footerIconsColor,
                station.footerIconsActiveColor
        };
        ColorStateList stateList = new ColorStateList(states, colors);
        bottomNav.setItemIconTintList(stateList);
        navBorder.setBackgroundColor(station.footerShadowColor);
        setLightStatusBar(station.darkIcons);
    }

    /**
     * With an empty registry, this starts ActivityLaunch and finishes. finish only schedules the
     * close, so onCreate carries on after this returns.
     */
    private void ensureStationsLoaded() {
        StationRegistry registry = StationRegistry.getInstance();
        if (registry.getChannels().size() == 0) {
            startActivity(new Intent(this, ActivityLaunch.class));
            this.finish();
        }
    }

    /**
     * The colour filter is applied first, then a blur with radius 48 and sampling 6.
     */
    private MultiTransformation createTransform() {
        ColorFilterTransformation colorTransform = new ColorFilterTransformation(ContextCompat.getColor(this, R.color.tabColorFilter));
        BlurTransformation blurTransform = new BlurTransformation(48, 6);
        return new MultiTransformation<>(colorTransform, blurTransform);
    }

    /**
     * Null marks a receiver that is already unregistered, so a second call does not hit
     * unregisterReceiver, which throws IllegalArgumentException for an unknown receiver.
     */
    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    private void unregisterHeadsetReceiver() {
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    /**
     * Called when connectivity flips. Only a player that holds audio focus is reloaded, keeping its
     * playing state, and the play tab is always re-shown.
     */
    private void refreshPlayback() {
        // refresh playback on network change
        if (currentStation != null) {
            if (player != null && player.isAudioFocusGranted()) {
                applyStation(currentStation, player.isPlaying());
            }
            resetNavSelection();
            showPlayFragment(currentStation);
            updateBackground(currentTrack, false);
        }

        // Replays the last track through the callbacks that showPlayFragment just installed, so
        // the fresh play fragment shows it at once.
        if (playerListener != null && currentTrack != null) {
            playerListener.onTrackInfo(currentTrack);
        }
    }

    /**
     * Samples connectivity before registering, so that the receiver compares against a current
     * value. Any earlier receiver is removed first, so repeated calls from onResume and
     * restoreLastStation do not stack receivers.
     */
    private void registerConnectivityReceiver() {
        isNetworkOn = isNetworkAvailable();
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        registerReceiver(connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean prevState = isNetworkOn;
                isNetworkOn = isNetworkAvailable();
                if (prevState != isNetworkOn) {
                    refreshPlayback();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Registers a new HeadsetReceiver for headset plug, becoming-noisy and Bluetooth disconnect
     * broadcasts. Any previous instance is unregistered first, because this runs on every resume.
     */
    private void registerHeadsetReceiver() {
        unregisterHeadsetReceiver();

        headsetReceiver = new HeadsetReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        registerReceiver(headsetReceiver, intentFilter);
    }

    /**
     * The factory supplies the switcher's two full-size, centre-cropped image views. Both
     * cross-fades last 1000 ms, the same as the nav border fades.
     */
    private void setupBackgroundSwitcher() {
        placeholderDrawable = getResources().getDrawable(R.drawable.placeholder);
        backgroundSwitcher.setFactory(new ImageViewFactory(this));
        final Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        out.setDuration(1000);
        final Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        in.setDuration(1000);
        backgroundSwitcher.setOutAnimation(out);
        backgroundSwitcher.setInAnimation(in);
    }

    /**
     * Registers the receivers, then restores the station named by the last-station preference, but
     * only if the registry still has it and the start-last preference is on (default true).
     * Playback starts only if autoplay is on (default true) and the network is up. Otherwise the
     * screen stays on the locked-open drawer that onCreate set up.
     */
    public void restoreLastStation(boolean forceRefresh) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        registerReceivers();

        Station station = null;
        String lastStationName = prefs.getString(getString(R.string.key_last_station), null);
        if (lastStationName != null) {
            Station lastStation = StationRegistry.getInstance().getChannel(lastStationName);
            if (lastStation != null && prefs.getBoolean(getString(R.string.key_start_last), true)) {
                station = lastStation;
            }
        }

        if (station != null) {
            // A station with an image background starts with the border hidden, matching the
            // fade-out branch of updateBackground.
            if (station.imageOnBackground) {
                navBorder.setAlpha(0f);
            }

            boolean play = prefs.getBoolean(getString(R.string.key_autoplay), true) && isNetworkOn;
            applyStation(station, play);
            showPlayFragment(station);
            FragmentSlideMenu stationMenu = (FragmentSlideMenu) getFragmentManager().findFragmentById(R.id.fragment_slide_menu);
            stationMenu.highlightActiveStation(station.name);
            firstRun = false;
            bottomNav.setBackgroundColor(PlayFragment.withAlpha(station.footerBackgroundColor, 0f));
        }
    }

    /**
     * Stores the track and redraws the background. The background is drawn darker only while the
     * equalizer fragment is found and visible, so track changes under the equalizer keep its
     * theme.
     */
    public void updateForTrack(TrackInfo trackInfo) {
        currentTrack = trackInfo;
        FragmentEQ fragmentEQ  = (FragmentEQ) getSupportFragmentManager().findFragmentByTag("FragmentEq");
        updateBackground(trackInfo, fragmentEQ != null && fragmentEQ.isVisible());
    }

    /**
     * Adopts the player's current source as this screen's station and reuses selectStation. For
     * the station already in the player, selectStation only redraws the background and re-shows
     * the play tab. If the player has no source, nothing changes.
     */
    public void syncWithPlayer() {
        if (!isActivityStarted) {
            pendingSync = true;
        }
        if (player != null) {
            currentStation = player.getCurrentSource();
            if (currentStation == null) {
                return;
            }
            applyStationTheme(currentStation);
            selectStation(currentStation.name);
            FragmentSlideMenu stationMenu = (FragmentSlideMenu) getFragmentManager().findFragmentById(R.id.fragment_slide_menu);
            stationMenu.highlightActiveStation(currentStation.name);
        }
    }

    @Override
    public void selectStation(String name) {
        Station station = StationRegistry.getInstance().getChannel(name);
        if (station != null) {
            drawer.closeDrawer(Gravity.START);
            Station currentPlayerStation = player.getCurrentSource();
            if (currentPlayerStation != null && station.name.equals(currentPlayerStation.name)) {
                updateBackground(currentTrack, false);
            } else {
                SharedPreferences commonPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean playerAutoPlay = commonPrefs.getBoolean(getString(R.string.key_autoplay), true);
                boolean auto = player.isPlaying() || (firstRun && playerAutoPlay);
                applyStation(station, auto);
                // While offline, the background is redrawn at once from the last track using the
                // new station's theme.
                if (!isNetworkOn) {
                    updateBackground(currentTrack, false);
                }
                if (station.imageOnBackground) {
                    navBorder.setAlpha(0f);
                }
            }

            resetNavSelection();
            showPlayFragment(station);
            if (firstRun) {
                firstRun = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The drawer closes only when its close button is visible. Otherwise the task moves to the
        // background instead of finishing.
        if (drawer.isDrawerOpen(Gravity.START) && menuCloseButton.getVisibility() == View.VISIBLE) {
            drawer.closeDrawer(Gravity.START);
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. The layout must be set before any view lookup. The switcher
        // factory must be in place before restoreLastStation draws a background.
        // restoreLastStation runs here only if the player client is already connected.
        super.onCreate(savedInstanceState);
        Log.i("ActivityTab", "onCreate");

        ensureStationsLoaded();
        setContentView(R.layout.activity_tab);

        // The player client comes from getInstance and outlives this activity, so onDestroy clears
        // the back-reference set here.
        player = PlayerServiceClient.getInstance(getApplicationContext());
        player.setActivityTab(this);

        backgroundSwitcher = findViewById(R.id.container_background);
        backgroundTransform = createTransform();

        menuTitle = findViewById(R.id.menu_title);
        menuOpenButton = findViewById(R.id.menu_button_open);
        menuCloseButton = findViewById(R.id.menu_button_close);

        navBorder = findViewById(R.id.navigation_tab_border);
        bottomNav = findViewById(R.id.navigation_tab);
        bottomNav.setOnNavigationItemSelectedListener(navListener);
        bottomNav.setBackgroundColor(PlayFragment.withAlpha(Color.TRANSPARENT, 0));

        AppBarLayout appBarLayout = findViewById(R.id.toolbar_container);
        appBarLayout.bringToFront();

        drawer = findViewById(R.id.drawer_layout);
        drawer.addDrawerListener(new DrawerStateListener(drawer, menuCloseButton, this));

        SharedPreferences commonPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        ViewTreeObserver vto = drawer.getViewTreeObserver();
        Station station = null;

        // Only a saved station that is still in the registry installs the pre-draw drawer
        // listener, and its flag is the inverse of start-last.
        if (vto != null) {
            String prevStation = commonPrefs.getString(getString(R.string.key_last_station), null);
            if (prevStation != null) {
                Station lastStation = StationRegistry.getInstance().getChannel(prevStation);
                if (lastStation != null) {
                    boolean autoStart = commonPrefs.getBoolean(getString(R.string.key_start_last), true);
                    if (autoStart) {
                        station = lastStation;
                    }
                    boolean initialState = !autoStart; // default menu open
                    vto.addOnPreDrawListener(new DrawerOpenOnDrawListener(drawer, initialState));
                }
            }
        }

        if (station == null) {
            // no station set, hide menu close - wait for selection
            menuCloseButton.setVisibility(View.GONE);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        }

        setupBackgroundSwitcher();
        if (player.isConnected()) {
            // service already connected, initialize station + fragments
            restoreLastStation(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches from the player client and drops the view references, then unregisters both
        // receivers through releaseResources.
        super.onDestroy();
        player.setActivityTab(null);
        player = null;
        bottomNav = null;
        drawer = null;
        menuCloseButton = null;
        menuTitle = null;
        menuOpenButton = null;
        // A nav fade still running would set the alpha of the cleared navBorder on its next frame.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        navBorder = null;
        backgroundSwitcher = null;
        placeholderDrawable = null;

        releaseResources();
        Log.i("ActivityTab", "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("ActivityTab", "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("ActivityTab", "onRestart");
    }

    @Override
    protected void onResume() {
        // Re-registers both receivers on every resume; the register methods remove any earlier
        // instances first.
        super.onResume();
        registerReceivers();
        Log.i("ActivityTab", "onResume");
        if (playShown) {
            resetNavSelection();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started is set before the pending sync runs, so that the showPlayFragment call reached
        // through syncWithPlayer commits its transaction.
        if (!isActivityStarted) {
            isActivityStarted = true;
            if (pendingSync) {
                syncWithPlayer();
                pendingSync = false;
            }
        }
        isActivityStarted = true;
        Log.i("ActivityTab", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on, showPlayFragment skips commits and syncWithPlayer marks itself pending.
        isActivityStarted = false;
        Log.i("ActivityTab", "onStop");
    }

    /**
     * Both unregister calls do nothing for a receiver that is already cleared, so a repeat call is
     * harmless.
     */
    public void releaseResources() {
        unregisterHeadsetReceiver();
        unregisterConnectivityReceiver();
    }

    public void tapAbout(View view) {
        Intent webActivity = ActivityBrowser.createViewIntent(this);
        startActivity(webActivity);
    }

    public void tapClear(View view) {
        // Clears every default shared preference. Afterwards the last station reads as null, and
        // autoplay and start-last read as true.
        SharedPreferences commonPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = commonPrefs.edit();
        editor.clear();
        editor.apply();
        Toast.makeText(this, "Ok", Toast.LENGTH_SHORT).show();
    }

    public void tapRateState(View view) {
        RateAppManager.getInstance(getApplicationContext()).showRateDialog(this);
    }

    public void tapSettings(View view) {
        Intent intent = new Intent(this, ActivitySettings.class);
        startActivity(intent);
    }

    public void tapToggleMenu(View view) {
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            drawer.openDrawer(Gravity.START);
        }
    }

    public void stopPlayer() {
        // Does nothing once onDestroy has cleared the player.
        if (player != null) {
            player.stop();
        }
    }

    public void registerReceivers() {
        registerConnectivityReceiver();
        registerHeadsetReceiver();
    }

    /**
     * Moves a border's alpha and the nav background colour in step. Weak references let the views
     * be collected while the animator still runs. With fraction 0.4, an animated value of 0 gives
     * the nav 0.4 of its colour, 0.5 gives 0.2 and 1 gives 0, so the nav colour clears as the
     * border appears. A colour of 0 skips the nav update entirely.
     */
    private static class FadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private WeakReference<View> viewRef;
        private WeakReference<BottomNavigationViewEx> navRef;
        private int colorValue;
        private float fraction;

        public FadeUpdateListener(View view, BottomNavigationViewEx nav, int color, float fraction) {
            this.viewRef = new WeakReference<View>(view);
            this.navRef = new WeakReference<BottomNavigationViewEx>(nav);
            this.colorValue = color;
            this.fraction = fraction;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float animVal = (float) animation.getAnimatedValue();
            if (viewRef.get() != null && navRef.get() != null) {
                viewRef.get().setAlpha(animVal);
                if (colorValue != 0) {
                    int navColor = PlayFragment.withAlpha(colorValue, fraction - animVal * fraction);
                    navRef.get().setBackgroundColor(navColor);
                }
            }
        }
    }

    /**
     * On close, it shows the close button, unlocks the drawer (undoing the locked-open mode from
     * onCreate) and restores the station's status bar style. On open, it turns the light status
     * bar flag off.
     */
    private static class DrawerStateListener extends EmptyDrawerListener {
        private WeakReference<DrawerLayout> drawerRef;
        private WeakReference<ImageButton> menuButtonRef;
        private WeakReference<ActivityTab> tabRef;

        private DrawerStateListener(DrawerLayout drawerLayout, ImageButton menuButton, ActivityTab tab) {
            super();
            this.drawerRef = new WeakReference<DrawerLayout>(drawerLayout);
            this.menuButtonRef = new WeakReference<ImageButton>(menuButton);
            this.tabRef = new WeakReference<ActivityTab>(tab);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            if (drawerRef.get() != null && menuButtonRef.get() != null) {
                menuButtonRef.get().setVisibility(View.VISIBLE);
                drawerRef.get().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                ActivityTab tab = tabRef.get();
                if (tab != null && tab.currentStation != null) {
                    tab.setLightStatusBar(tab.currentStation.darkIcons);
                }
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            if (tabRef.get() != null) {
                tabRef.get().setLightStatusBar(false);
            }
        }
    }

    /**
     * Makes the switcher's views; each one fills its parent and is centre-cropped.
     */
    private static class ImageViewFactory implements ViewSwitcher.ViewFactory {
        private Context context;

        public ImageViewFactory(Context context) {
            this.context = context;
        }

        @Override
        public View makeView() {
            ImageView view = new ImageView(context);
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return view;
        }
    }

    /**
     * Sends each track update to the play fragment, the slide menu background and the activity;
     * playback state goes only to the play fragment. Every target is held weakly and skipped once
     * it has been collected.
     */
    private static class PlayerCallbacks implements PlayerListener {
        private WeakReference<PlayFragment> playerRef;
        private WeakReference<FragmentSlideMenu> menuRef;
        private WeakReference<ActivityTab> tabRef;

        private PlayerCallbacks(ActivityTab tab, PlayFragment playerFragment, FragmentSlideMenu slideMenu) {
            this.tabRef = new WeakReference<ActivityTab>(tab);
            this.playerRef = new WeakReference<PlayFragment>(playerFragment);
            this.menuRef = new WeakReference<FragmentSlideMenu>(slideMenu);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            if (playerRef.get() != null) {
                playerRef.get().setSong(trackInfo);
            }
            if (menuRef.get() != null) {
                menuRef.get().loadBackgroundImage(trackInfo.getImage().toString());
            }
            if (tabRef.get() != null) {
                tabRef.get().updateForTrack(trackInfo);
            }
        }

        @Override
        public void onPlaybackChanged(boolean playing, int state) {
            if (playerRef.get() != null) {
                playerRef.get().onPlaybackChanged(playing, state);
            }
        }
    }
}
