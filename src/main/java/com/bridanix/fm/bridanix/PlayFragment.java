/*
 * Drives the now-playing screen for one station: artist and song text, a cross-fading cover image,
 * favorite and share buttons, and a play/stop toggle backed by the PlayerControl fetched in
 * onAttach. Station, song and network flag travel in the fragment arguments. newInstance writes
 * them, onCreateView reads them, and the public setters write each new value back, so a recreated
 * view starts from the latest one. Player callbacks arrive through onPlaybackChanged, move onto
 * the UI thread and are compared with the previous state to decide when to redraw the buttons.
 * Each shown song and each toggle also sends a broadcast describing the current track.
 */
package com.bridanix.fm.bridanix;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bridanix.fm.bridanix.analytics.AnalyticsEvent;
import com.bridanix.fm.bridanix.analytics.ScreenName;
import com.bridanix.fm.bridanix.data.FavoritesStore;
import com.bridanix.fm.bridanix.data.ShareHelper;
import com.bridanix.fm.bridanix.data.Station;
import com.bridanix.fm.bridanix.data.StationRegistry;
import com.bridanix.fm.bridanix.data.TrackInfo;
import com.bridanix.fm.bridanix.ui.GradientImageListener;
import com.bridanix.fm.bridanix.models.player.PlaybackStatusListener;
import com.bridanix.fm.bridanix.models.player.PlayerControl;
import com.bridanix.fm.bridanix.models.player.PlayerServiceClient;
import com.bridanix.fm.bridanix.views.RoundedImageView;

import java.util.ArrayList;

public class PlayFragment extends Fragment implements PlaybackStatusListener {
    private Station station;
    private TrackInfo song;
    private PlayerControl player;
    /**
     * Last state passed to onPlaybackChanged, kept so the next call can react to specific
     * transitions; it is 0 until the first update.
     */
    private int playState;
    private boolean networkAvailable;
    /**
     * Local view of whether playback is on. togglePlayback flips it, and updatePlayButton
     * overwrites it with whatever state it draws.
     */
    private boolean isPlaying = false;
    private FavoritesStore favoriteStore;
    private ShareHelper shareHelper;
    private View rootView;
    private TextView artistText, songText, newLabel;
    private ImageButton playRoundButton, togglePlayButton, favoriteButton, shareButton;
    private ProgressBar progressBar;
    private ImageSwitcher coverSwitcher;
    private ImageView noInternetView;
    private FrameLayout imageContainer;

    /**
     * Scales only the alpha channel of an ARGB color by a fraction from 0 to 1; RGB is kept.
     * Example: alpha 200 with 0.3 gives round(60.0) = 60.
     */
    public static int withAlpha(int color, float alphaFraction) {
        int alpha = Math.round(Color.alpha(color) * alphaFraction);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * The factory must be set before the switcher builds its two child views, which showSong and
     * tintCovers both use. showSong rewrites the fade durations for each song.
     */
    private void setupCoverSwitcher() {
        coverSwitcher.setFactory(new CoverViewFactory(rootView.getContext()));
        Animation animOut = AnimationUtils.loadAnimation(rootView.getContext(), android.R.anim.fade_out);
        Animation animIn = AnimationUtils.loadAnimation(rootView.getContext(), android.R.anim.fade_in);
        coverSwitcher.setOutAnimation(animOut);
        coverSwitcher.setInAnimation(animIn);
    }

    /**
     * Draws the button for the player's current flag without animation, then replays the state
     * through onPlaybackChanged so the progress bar matches. A state of 0 or below is not
     * forwarded.
     */
    private void refreshPlayState() {
        boolean playing = player.isPlaying();
        int state = player.getState();
        updatePlayButton(playing, false);
        if (state > 0) {
            onPlaybackChanged(playing, state);
        }
    }

    /**
     * All four views share one action, so tapping the cover or the spinner starts or stops
     * playback just like the buttons do.
     */
    private void bindClickListeners() {
        togglePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback(view);
            }
        });

        playRoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback(view);
            }
        });

        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback(view);
            }
        });

        coverSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback(view);
            }
        });
    }

    public static PlayFragment newInstance(Station station, TrackInfo song, boolean networkAvailable) {
        PlayFragment fragment = new PlayFragment();

        Bundle args = new Bundle();
        args.putSerializable("station", station);

        // Song is optional. When it is omitted the key is absent, onCreateView reads null, and no
        // song is shown until setSong or updateSong.
        if (song != null) {
            args.putSerializable("song", song);
        }

        args.putBoolean("network", networkAvailable);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns quietly while detached or before both a station and a song are known. position is
     * the station's index among the registry's channel keys in key-set order, and ListSize is
     * their count. For keys a, b, c and station b that gives position 1 and ListSize 3; a station
     * missing from the keys gives -1.
     */
    private void broadcastTrackInfo() {
        Context context = getContext();
        if (context == null || station == null || song == null) {
            return;
        }
        Intent intent = new Intent();

        ArrayList<String> keys = new ArrayList<>(StationRegistry.getInstance().getChannels().keySet());

        intent.putExtra("artist", song.getArtist());
        intent.putExtra("track", song.getSong());
        intent.putExtra("album", station.getDisplayName());
        intent.putExtra("playing", player.isPlaying());
        intent.putExtra("ListSize", keys.size());
        intent.putExtra("position", keys.indexOf(station.name));

        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Every child is cast to ImageView, which holds because CoverViewFactory only creates
     * ImageViews. Returns once the view is gone, because the animator can still tick after
     * onDestroyView.
     */
    private void tintCovers(int color) {
        if (coverSwitcher == null) {
            return;
        }
        for(int i = 0; i < coverSwitcher.getChildCount(); i++) {
            ImageView view = (ImageView) coverSwitcher.getChildAt(i);
            view.setColorFilter(color);
        }
    }

    /**
     * Acts only when the network is unavailable. When the network returns, the cover and texts
     * come back through showSong, not here.
     */
    private void showNoInternet() {
        if (imageContainer == null || noInternetView == null || networkAvailable) { return; }

        imageContainer.setVisibility(View.GONE);
        noInternetView.setVisibility(View.VISIBLE);
        artistText.setText(R.string.play_oops);
        songText.setText(R.string.play_oops_message);
    }

    /**
     * Playing hides the toggle and shows the progress bar while the cover tint fades out; stopped
     * shows the play icon and fades the tint in. Both animate an alpha fraction between 0 and 0.3
     * of mainBackgroundColor, so a fully opaque color ends at round(255 * 0.3) = 77. With animated
     * false the duration is 0 and the listener gets the end value at once.
     */
    private void updatePlayButton(boolean play, boolean animated) {
        if (togglePlayButton == null || playRoundButton == null || progressBar == null) {
            return;
        }
        final float to;
        float from;
        if (play) {
            isPlaying = true;
            togglePlayButton.setImageResource(R.mipmap.ic_stop);
            playRoundButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            togglePlayButton.setVisibility(View.GONE);
            from = 0.3f;
            to = 0.0f;
        } else {
            isPlaying = false;
            togglePlayButton.setImageResource(R.mipmap.ic_play);
            playRoundButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            togglePlayButton.setVisibility(View.VISIBLE);
            from = 0.0f;
            to = 0.3f;
        }

        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(from, to);
        alphaAnimator.setDuration(animated ? 300 : 0);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Station is cleared in onDestroyView, and a running animator can outlive it.
                if (station == null) {
                    return;
                }
                float animatedValue = (float) valueAnimator.getAnimatedValue();
                tintCovers(withAlpha(station.mainBackgroundColor, animatedValue));
            }
        });

        alphaAnimator.start();
    }

    /**
     * Texts and the cover container are refreshed only when the network is available; offline, the
     * no-internet message stays. The button found here is the same view as favoriteButton. It
     * shows a filled, untinted heart for a favorite track and an outline in the station's favorite
     * color otherwise.
     */
    private void showSong(final TrackInfo trackInfo, boolean showAnimation) {
        final Context context;

        if (rootView == null) {
            return;
        }

        if (networkAvailable) {
            artistText.setText(trackInfo.getArtist());
            songText.setText(trackInfo.getSong());
            imageContainer.setVisibility(View.VISIBLE);
            noInternetView.setVisibility(View.GONE);
        }

        context = getContext();

        final ImageButton button = rootView.findViewById(R.id.favorite);
        if(favoriteStore.contains(trackInfo)) {
            button.setImageResource(R.mipmap.ic_heart_filled);
            button.setColorFilter(null);
        } else {
            button.setImageResource(R.mipmap.ic_heart);
            button.setColorFilter(station.favoriteColor);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageButton rating = (ImageButton) view;
                if (trackInfo == null) {
                    return;
                }
                // Toggles first and then asks the store again, so the icon follows the stored
                // result; only adding a favorite plays the heartbeat.
                favoriteStore.toggle(trackInfo, station.name);
                if (favoriteStore.contains(trackInfo)) {
                    rating.setImageResource(R.mipmap.ic_heart_filled);
                    rating.setColorFilter(null);

                    Animation heartBeat = AnimationUtils.loadAnimation(context, R.anim.heartbeat);
                    view.startAnimation(heartBeat);
                } else {
                    rating.setImageResource(R.mipmap.ic_heart);
                    rating.setColorFilter(station.favoriteColor);
                }
            }
        });

        // setSong cross-fades the cover over 1800 ms, while updateSong and the first draw switch
        // instantly.
        if (showAnimation) {
            coverSwitcher.getInAnimation().setDuration(1800);
            coverSwitcher.getOutAnimation().setDuration(1800);
        } else {
            coverSwitcher.getInAnimation().setDuration(0);
            coverSwitcher.getOutAnimation().setDuration(0);
        }

        final boolean isNew = trackInfo.isNew();
        final String coverUrl = trackInfo.getImage().toString();
        // The cover loads into the switcher's hidden child; the listener receives the switcher,
        // the placeholder and the new flag.
        coverSwitcher.getNextView().setVisibility(View.INVISIBLE);
        ImageLoader.with(rootView.getContext().getApplicationContext())
                .load(coverUrl)
                .listener(new GradientImageListener(rootView.getContext(), coverSwitcher, R.drawable.placeholder, isNew))
                .into((ImageView) coverSwitcher.getNextView());

        if (isNew) {
            newLabel.setVisibility(View.VISIBLE);
        } else {
            newLabel.setVisibility(View.GONE);
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the share event with the track's display title before opening the share
                // flow.
                BridanixApplication.getInstance().sendEvent(AnalyticsEvent.SHARE_POPUP_SHOW.toString(), ScreenName.PLAY.toString(), trackInfo.getDisplayTitle());
                shareHelper.share(trackInfo, station);
            }
        });

        broadcastTrackInfo();
    }

    /**
     * Returns while no view exists. The favorite button loses its tint when the current song is a
     * favorite, matching the filled heart drawn in showSong.
     */
    private void applyStationStyle(Station station) {
        if (rootView == null) { return; }

        Typeface ralewayLight = RalewayFont.LIGHT.loadTypeface(rootView.getContext().getApplicationContext());
        artistText.setTextColor(station.artistColor);
        artistText.setTypeface(ralewayLight);
        songText.setTextColor(station.songColor);
        songText.setTypeface(ralewayLight);

        playRoundButton.setImageDrawable(ContextCompat.getDrawable(rootView.getContext(), station.shareIcon));
        togglePlayButton.setColorFilter(station.logoColor);
        if (song != null && favoriteStore.contains(song)) {
            favoriteButton.setColorFilter(null);
        } else {
            favoriteButton.setColorFilter(station.favoriteColor);
        }
        shareButton.setColorFilter(station.shareColor);
    }

    public void setStation(Station station) {
        this.station = station;
        // Written back into the arguments so that a view recreated from them shows this station;
        // getArguments() must be non-null, as it is after newInstance.
        getArguments().putSerializable("station", station);
        applyStationStyle(station);

        refreshPlayState();
    }

    /**
     * Unlike updateSong, this cross-fades the cover using the long duration.
     */
    public void setSong(TrackInfo song) {
        this.song = song;
        getArguments().putSerializable("song", song);
        showSong(song, true);
    }

    @Override
    public void onPlaybackChanged(final boolean playing, final int state) {
        // The log prints playState before it is replaced, so it shows the previous state.
        Log.d("FragmentPlay", "Play state changed - play: " + playing + " state: " + playState + " new: " + state);
        Activity activity = getActivity();
        if (activity == null) { return; }

        // Callbacks may come from another thread, so view work is posted to the UI thread.
        // playState is updated even when no view exists, so the next comparison uses the latest
        // state.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rootView != null) {
                    // Redraws the button without animation only on the transitions from 2 to 3 and
                    // from 3 to 1. State 2 while playing shows the spinner, and state 3 shows the
                    // toggle.
                    if (state == 3 && playState == 2) {
                        updatePlayButton(playing, false);
                    }
                    if (state == 2 && playing) {
                        progressBar.setVisibility(View.VISIBLE);
                        togglePlayButton.setVisibility(View.GONE);
                    } else if (state == 3) {
                        progressBar.setVisibility(View.GONE);
                        togglePlayButton.setVisibility(View.VISIBLE);
                    }
                    if (state == 1 && playState == 3) {
                        updatePlayButton(playing, false);
                    }

                }
                playState = state;
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Uses the application context so the client is not tied to this activity; onDetach clears
        // it again.
        player = PlayerServiceClient.getInstance(context.getApplicationContext());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is built, and each helper that needs the view returns early
        // while rootView is null.
        if (container == null) {
            return null;
        }
        BridanixApplication.getInstance().sendScreenView(ScreenName.PLAY.toString());


        // Each argument is read in its own try block, so a failure on one is logged and reported
        // without skipping the others.
        try {
            station = (Station) getArguments().getSerializable("station");
        } catch (NullPointerException e) {
            Log.e("FragmentPlay", e.getMessage());
            BridanixApplication.getInstance().sendException(e);
        }

        try {
            song = (TrackInfo) getArguments().getSerializable("song");
        } catch (NullPointerException e) {
            Log.e("FragmentPlay", e.getMessage());
            BridanixApplication.getInstance().sendException(e);
        }

        try {
            networkAvailable = getArguments().getBoolean("network");
        } catch(NullPointerException e) {
            Log.e("FragmentPlay", e.getMessage());
            BridanixApplication.getInstance().sendException(e);
        }

        favoriteStore = new FavoritesStore(container.getContext());
        shareHelper = new ShareHelper(container.getContext());

        rootView = inflater.inflate(R.layout.fragment_play, container, false);
        artistText = rootView.findViewById(R.id.artist);
        songText = rootView.findViewById(R.id.song);
        imageContainer = rootView.findViewById(R.id.image_container);
        noInternetView = rootView.findViewById(R.id.no_internet);
        playRoundButton = rootView.findViewById(R.id.play_round);
        togglePlayButton = rootView.findViewById(R.id.toggle_play);
        progressBar = rootView.findViewById(R.id.play_progress);
        coverSwitcher = rootView.findViewById(R.id.image);
        newLabel = rootView.findViewById(R.id.image_new_label);
        favoriteButton = rootView.findViewById(R.id.favorite);
        shareButton = rootView.findViewById(R.id.share);

        // Called after the views are found, because it needs imageContainer and noInternetView.
        showNoInternet();

        // Must run before showSong, which changes the durations of the animations set here.
        setupCoverSwitcher();
        applyStationStyle(station);

        if (song != null) {
            showSong(song, false);
        }

        bindClickListeners();
        // Runs last so that the play buttons reflect the player's current state rather than the
        // layout defaults.
        refreshPlayState();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stores the current song so a later view built from the arguments resumes on it; the
        // setters have already written station and the network flag.
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putSerializable("song", song);
        }
        // The null checks in the helper methods depend on these fields being cleared here.
        station = null;
        song = null;
        favoriteStore = null;
        shareHelper = null;
        rootView = null;
        artistText = null;
        songText = null;
        playRoundButton = null;
        togglePlayButton = null;
        progressBar = null;
        coverSwitcher = null;
        newLabel = null;
        favoriteButton = null;
        shareButton = null;
        noInternetView = null;
        imageContainer = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // togglePlayback checks for null, so taps arriving after detach do nothing.
        player = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the arguments.
        outState.putSerializable("station", station);
        outState.putSerializable("song", song);
        outState.putBoolean("network", networkAvailable);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Does nothing without network or a player. Otherwise it flips the local flag, starts or stops
     * the player, animates the button and then broadcasts the new playing flag.
     */
    public void togglePlayback(View view) {
        if (player == null || !networkAvailable) { return; }

        isPlaying = !isPlaying;
        if (isPlaying) {
            player.play();
        } else {
            player.stop();
        }

        updatePlayButton(isPlaying, true);
        broadcastTrackInfo();
    }

    /**
     * Also writes the flag into the arguments, so a recreated view starts with it.
     */
    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
        getArguments().putBoolean("network", networkAvailable);
        showNoInternet();
    }

    /**
     * Same as setSong but switches the cover without the cross-fade.
     */
    public void updateSong(TrackInfo song) {
        this.song = song;
        getArguments().putSerializable("song", song);
        showSong(song, false);
    }

    /**
     * Builds each child the cover switcher shows: a RoundedImageView filling the switcher.
     */
    private static class CoverViewFactory implements ViewSwitcher.ViewFactory {

        private Context context;

        public CoverViewFactory(Context context) {
            this.context = context;
        }

        @Override
        public View makeView() {
            ImageView imageView = new RoundedImageView(context);
            ImageSwitcher.LayoutParams params = new ImageSwitcher.LayoutParams(
                    ImageSwitcher.LayoutParams.MATCH_PARENT,
                    ImageSwitcher.LayoutParams.MATCH_PARENT);

            imageView.setLayoutParams(params);

            return imageView;
        }
    }
}
