/*
 * Shows a station's play history in a RecyclerView and borrows a segmented control on the host
 * activity's toolbar to flip the list between history and favorites. onCreateView reads the
 * station from the arguments, looks up the toolbar widgets, colors the empty-state texts and
 * creates the adapter. Only then does it wire the switch, because the switch listener calls into
 * that adapter. The adapter also acts as the loader callbacks, so loaded rows flow straight into
 * it. onDestroyView returns the toolbar to its plain state before it clears the view references.
 */
package com.bridanix.fm.bridanix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import com.bridanix.fm.bridanix.data.FavoritesStore;
import com.bridanix.fm.bridanix.data.RateAppManager;
import com.bridanix.fm.bridanix.data.Station;
import com.bridanix.fm.bridanix.history.HistoryAdapter;
import com.bridanix.fm.bridanix.analytics.ScreenName;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

public class HistoryFragment extends Fragment {
    private RecyclerView historyList;
    private HistoryAdapter adapter;
    private Station station;
    private View rootView;
    private Toolbar toolbar;
    private TextView emptyTitle, emptyDescription, emptyDescription2;
    private View emptyView;
    private RadioButton favoriteButton;
    private RadioButton historyButton;
    private SegmentedGroup segmentedGroup;
    private FavoritesStore favoriteStore;
    private View menuTitle;

    /**
     * SCROLL plus ENTER_ALWAYS lets the toolbar slide away when the list scrolls up and come back
     * on any downward scroll. History is checked before the listener is attached, so that first
     * check does not call into the adapter.
     */
    private void enableFavoritesSwitch() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        toolbar.requestLayout();

        menuTitle.setVisibility(View.GONE);
        historyButton.setChecked(true);
        segmentedGroup.setVisibility(View.VISIBLE);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The empty view appears only for an empty favorites list; an empty history shows
                // just the bare list.
                boolean isFavorite = i == R.id.bar_favorite;
                adapter.setShowFavorites(isFavorite);
                emptyView.setVisibility(isFavorite && adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                historyList.requestLayout();
            }
        });
    }

    /**
     * Clearing the flags pins the toolbar again. Removing the listener stops the shared toolbar
     * from reaching this fragment's adapter once its view is gone. This must run before
     * onDestroyView nulls toolbar and segmentedGroup.
     */
    private void disableFavoritesSwitch() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(0);
        toolbar.requestLayout();
        toolbar.findViewById(R.id.menu_title).setVisibility(View.VISIBLE);
        segmentedGroup.setVisibility(View.GONE);
        segmentedGroup.setOnCheckedChangeListener(null);
    }

    private void loadHistory(Station station) {
        Context context = rootView.getContext();
        // The adapter starts with an empty list that the loader fills; favoriteStore must already
        // exist because it is passed in here.
        adapter = new HistoryAdapter(context, station, new ArrayList<>(), favoriteStore);
        adapter.setShowRate(RateAppManager.getInstance(context.getApplicationContext()).isRateDue());
        historyList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        historyList.setLayoutManager(layoutManager);
        historyList.setAdapter(adapter);

        LoaderManager lm = getLoaderManager();
        // Loader id 1 reuses an existing loader with that id, and forceLoad starts a fetch now, so
        // each new view reloads its data.
        lm.initLoader(1, null, adapter).forceLoad();
    }

    public static HistoryFragment newInstance(Station station) {
        HistoryFragment fragment = new HistoryFragment();

        Bundle args = new Bundle();
        // Read back under the same key in onCreateView.
        args.putSerializable("station", station);
        fragment.setArguments(args);

        return fragment;
    }

    private void applyStationColors(Station station) {
        emptyTitle.setTextColor(station.artistColor);
        emptyDescription.setTextColor(station.songColor);
        emptyDescription2.setTextColor(station.songColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BridanixApplication.getInstance().sendScreenView(ScreenName.HISTORY.toString());

        try {
            // Missing arguments surface here as a NullPointerException, which is swallowed and
            // leaves station at its earlier value, null for a new instance.
            station = (Station) getArguments().getSerializable("station");
        } catch (NullPointerException e) {

        }

        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        emptyView = rootView.findViewById(R.id.favorite_empty);
        emptyTitle = emptyView.findViewById(R.id.empty_title);
        emptyDescription = emptyView.findViewById(R.id.empty_description);
        emptyDescription2 = emptyView.findViewById(R.id.empty_description_2);
        historyList = rootView.findViewById(R.id.history_list);

        // The toolbar belongs to the activity, not to this fragment's layout; without an activity
        // these widget fields stay null.
        Activity activity = getActivity();
        if (activity != null) {
            toolbar = activity.findViewById(R.id.toolbar);
            menuTitle = toolbar.findViewById(R.id.menu_title);
            segmentedGroup = toolbar.findViewById(R.id.bar_switch);
            historyButton = segmentedGroup.findViewById(R.id.bar_history);
            favoriteButton = segmentedGroup.findViewById(R.id.bar_favorite);
            Typeface ralewayLight = RalewayFont.REGULAR.loadTypeface(rootView.getContext().getApplicationContext());
            favoriteButton.setTypeface(ralewayLight);
            historyButton.setTypeface(ralewayLight);
        }

        // Created before loadHistory, which passes this store to the adapter.
        favoriteStore = new FavoritesStore(container.getContext());

        applyStationColors(station);
        loadHistory(station);
        enableFavoritesSwitch();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        disableFavoritesSwitch();
        rootView = null;
        emptyView = null;
        emptyTitle = null;
        emptyDescription = null;
        emptyDescription2 = null;
        historyList = null;
        toolbar = null;
        menuTitle = null;
        segmentedGroup = null;
        historyButton = null;
        favoriteButton = null;
        favoriteStore = null;
    }
}
