package com.bridanix.fm.bridanix.models.player;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bridanix.fm.bridanix.ActivityTab;
import com.bridanix.fm.bridanix.BridanixApplication;
import com.bridanix.fm.bridanix.R;
import com.bridanix.fm.bridanix.data.ColorScheme;
import com.bridanix.fm.bridanix.data.NetworkUtil;
import com.bridanix.fm.bridanix.data.Station;
import com.bridanix.fm.bridanix.data.StationRegistry;
import com.bridanix.fm.bridanix.tasks.NowPlayingTask;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.LinkedHashMap;

/**
 * Implements PlaybackCallback so PlayerEventListener can read isPlaying and call fadeIn through
 * that interface rather than through the service type.
 */
public class PlayerService extends Service implements PlaybackCallback {
    private static final String TAG = "PlayerService";
    /**
     * Intent actions handled by onStartCommand: the start action builds the player and session,
     * and the stop action stops playback and releases them.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    /**
     * Channel id for the playback notification; on Android O and later the notification manager is
     * created with this channel and the player_channel_name string.
     */
    private static final String BRIDANIX_PLAYER_CHANNEL = "bridanix_player_channel";

    /**
     * Preset id to band values, read once when the service object is built; applyStoredEqualizer
     * treats a stored preset of 0 as the user's custom bands rather than as an entry in this map.
     */
    private LinkedHashMap<Integer, ColorScheme> equalizerPresets = StationRegistry.getInstance().getEqPresets();

    /**
     * Station being played or last chosen; switchStation reads its name, so playStation must have
     * set it before any next or previous control arrives.
     */
    private Station currentStation;

    private SimpleExoPlayer player;
    /**
     * True while the service means to be audible: playUrl sets it from showForeground, and the
     * audio session callback copies it into playWhenReady. stopPlayback and a stopping fade-out
     * clear it.
     */
    private boolean playing;
    /**
     * Each fade task is paired with the Handler it was posted to; cancelFades clears both fields
     * of a pair together, and fadeOutThen uses a non-null fadeOutTask to decide that a fade-out
     * exists.
     */
    private PlayerService.FadeInTask fadeInTask;
    private PlayerService.FadeOutTask fadeOutTask;
    private Handler fadeInHandler;
    private Handler fadeOutHandler;

    /**
     * Result of the last focus request, cleared whenever playback stops or focus is lost or
     * ducked; exposed through isAudioFocusGranted.
     */
    private boolean audioFocusGranted = false;
    private boolean equalizerEnabled = false;
    /**
     * Last requested gain per band in decibels, five entries matching the stored keys; kept so a
     * new Equalizer created for a new audio session gets the same levels.
     */
    private float[] bandLevels = new float[]{0, 0, 0, 0, 0};

    private PlayerEventListener playerListener;
    private MetadataParser metadataParser;
    private StationFetcher stationFetcher;
    private Equalizer equalizer;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private ActivityTab activityTab;
    /**
     * Zero until the notification manager reports its first notification; restoreForeground only
     * calls startForeground once this and notification are set.
     */
    private int notificationId = 0;
    private Notification notification;

    /**
     * Releases any held locks first, so repeated calls hold at most one Wi-Fi lock and one wake
     * lock; both are reference counted by default and would otherwise need one release per
     * acquire. A failure is logged and reported and playback goes on without the locks; if only
     * the wake lock fails, the Wi-Fi lock acquired before it stays held.
     */
    private void acquireLocks() {
        releaseLocks();
        try {
            WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
            wifiLock.acquire();
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
        } catch (Exception e) {
            Log.e(TAG, "Error while acquire locks");
            BridanixApplication.getInstance().sendException(e);
        }
    }

    /**
     * Stops at once without a fade. Pending fades are cancelled first so no queued fade step
     * touches the player after it is stopped; focus is abandoned through the request object on
     * Android O and later and through the listener before that, matching how requestAudioFocus
     * obtained it.
     */
    private void stopPlayback() {
        cancelFades();
        playing = false;
        audioFocusGranted = false;
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
        }
        releaseLocks();
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }
            } else {
                if (focusListener != null) {
                    audioManager.abandonAudioFocus(focusListener);
                }
            }
        }
    }

    /**
     * Band limits in millibels, the unit Equalizer.setBandLevel takes: -12000 to 12000, which
     * getBandRangeDb turns into -120 to 120 dB.
     */
    private short[] getBandLevelRange() {
        return new short[]{-12000, 12000};
    }

    /**
     * Preference key for band i is the key_eq_level_prefix string followed by the index, so bands
     * 0 to 4 use five keys ending in 0 through 4.
     */
    private String getBandKey(int i) {
        return context.getString(R.string.key_eq_level_prefix) + String.valueOf(i);
    }

    /**
     * Returns null when there is no network; each caller returns early on null, so nothing is
     * prepared offline.
     */
    private URL getStreamUrl(Station station) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isBalanceQuality = prefs.getBoolean(context.getString(R.string.key_quality_balance), false);
        boolean isLowQuality = prefs.getBoolean(context.getString(R.string.key_quality_low), false);
        boolean isHighQuality = prefs.getBoolean(context.getString(R.string.key_quality_high), false);
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(context);
        boolean isMeteredConnection = NetworkUtil.isMeteredConnection(context);
        // No stored quality switch counts like balanced. For example, balanced on a metered
        // connection gives lowStreamUrl, while no stored choice on an unmetered connection gives
        // highStreamUrl.
        boolean isDefaultQuality = !(isBalanceQuality || isLowQuality || isHighQuality);
        if (isNetworkAvailable) {
            // High quality always picks highStreamUrl. Balanced or no stored choice picks
            // highStreamUrl only on an unmetered connection. Low quality, or a metered connection
            // without high quality, picks lowStreamUrl.
            if (isHighQuality || ((isBalanceQuality || isDefaultQuality) && !isMeteredConnection)) {
                return station.highStreamUrl;
            } else {
                return station.lowStreamUrl;
            }
        } else {
            return null;
        }
    }

    /**
     * Queued start used by playCurrentStation, run either at once or as the completion of a
     * fade-out.
     */
    private static class PlaybackStarter implements PendingAction {
        /**
         * All references are weak so a queued action does not keep the service, notification
         * manager or session alive.
         */
        private WeakReference<URL> urlRef;
        private WeakReference<PlayerService> serviceRef;
        private WeakReference<PlayerNotificationManager> notificationManagerRef;
        private WeakReference<MediaSessionCompat> mediaSessionRef;

        PlaybackStarter(URL url, PlayerService service, PlayerNotificationManager notificationManager, MediaSessionCompat mediaSession) {
            this.urlRef = new WeakReference<>(url);
            this.serviceRef = new WeakReference<>(service);
            this.notificationManagerRef = new WeakReference<>(notificationManager);
            this.mediaSessionRef = new WeakReference<>(mediaSession);
        }

        @Override
        public void run() {
            // If any referent has been collected by the time the action runs, the whole start is
            // skipped.
            URL url = urlRef.get();
            PlayerService service = serviceRef.get();
            PlayerNotificationManager notificationManager = notificationManagerRef.get();
            MediaSessionCompat mediaSession = mediaSessionRef.get();
            if (url != null && service != null && notificationManager != null && mediaSession != null) {
                // Starts the stream with showForeground true, then attaches the notification to
                // the player and marks the session active so media controls reach this service.
                service.playUrl(url, true);
                notificationManager.setPlayer(service.player);
                mediaSession.setActive(true);
            }
        }
    }

    /**
     * Raises the volume by 0.1 every 20 ms until it reaches 1.0; starting from the 0.001 that
     * setupPlayer and a finished fade-out leave, that is ten raising steps, about 200 ms.
     */
    private class FadeInTask implements Runnable {
        private WeakReference<Handler> handlerRef;
        private WeakReference<PlayerService> serviceRef;

        FadeInTask(Handler handler, PlayerService service) {
            handlerRef = new WeakReference<>(handler);
            serviceRef = new WeakReference<>(service);
        }

        public void run() {
            // Each run re-reads the handler and service through weak references and stops
            // rescheduling if either is gone.
            Handler handler = handlerRef.get();
            if (handler == null) {
                return;
            }
            PlayerService service = serviceRef.get();
            if (service == null) {
                handler.removeCallbacks(this);
                return;
            }
            float level = service.player.getVolume();
            // At full volume the ramp ends and a now-playing lookup is triggered through the
            // fetcher; the empty title only serves as a trigger.
            if (level >= 1.0f) {
                handler.removeCallbacks(this);
                if (service.stationFetcher != null) service.stationFetcher.onStreamTitle("");
            } else {
                // The clamp keeps the last step at exactly 1.0: 0.901 + 0.1 = 1.001 becomes 1.0.
                level += 0.1f;
                if (level > 1.0f) {
                    level = 1.0f;
                }
                service.player.setVolume(level);
                handler.postDelayed(this, 20);
            }
        }
    }

    /**
     * Lowers the volume by 0.1 every 20 ms down to a floor of 0.001, then finishes; from 1.0 that
     * is ten lowering steps and one finishing run, about 220 ms. The floor is also where
     * FadeInTask starts, so a later fade-in ramps from the same level.
     */
    private static class FadeOutTask implements Runnable {
        private WeakReference<Handler> handlerRef;
        private WeakReference<PlayerService> serviceRef;
        private PendingAction onComplete;
        /**
         * When true, the finishing run leaves the player prepared and the playing flag untouched
         * and only runs onComplete, which replaces the source; when false it fully stops playback
         * and leaves the foreground state while keeping the notification.
         */
        private boolean stopImmediately;

        FadeOutTask(Handler handler, PlayerService service, PendingAction onComplete, boolean stopImmediately) {
            this.handlerRef = new WeakReference<>(handler);
            this.serviceRef = new WeakReference<>(service);
            this.onComplete = onComplete;
            this.stopImmediately = stopImmediately;
        }

        public void run() {
            Handler handler = handlerRef.get();
            if (handler == null) {
                return;
            }
            PlayerService service = serviceRef.get();
            if (service != null && service.player != null) {
                float level = service.player.getVolume();
                // The end test is 0.001 rather than 0 because the floor below is 0.001 and float
                // steps of 0.1 need not land on zero exactly.
                if (level <= 0.001f) {
                    if (!stopImmediately) {
                        service.playing = false;
                        service.audioFocusGranted = false;
                        if (service.player != null) {
                            service.player.setPlayWhenReady(false);
                            service.player.stop();
                        }
                        service.releaseLocks();
                        service.stopForeground(false);
                    }
                    // The callbacks are removed and onComplete runs before the title refresh, so a
                    // queued start has already been issued when the now-playing lookup fires.
                    handler.removeCallbacks(this);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                    if (service.stationFetcher != null) service.stationFetcher.onStreamTitle("");
                } else {
                    level -= 0.1f;
                    // Clamp example from a ducked 0.2: the next step gives 0.1, the one after
                    // gives about 0 and is clamped to 0.001, and the following run finishes.
                    if (level <= 0.001f) {
                        level = 0.001f;
                    }
                    service.player.setVolume(level);
                    handler.postDelayed(this, 20);
                }
            } else {
                // With no service or player there is nothing to fade, so the task just stops
                // rescheduling.
                handler.removeCallbacks(this);
            }
        }
    }

    /**
     * Session teardown runs only if setupPlayer created the notification manager. The player and the equalizer are
     * released, and the player, fetcher and listener references cleared, in every case.
     */
    public void release() {
        // Detaches the player from the notification and the session connector before releasing the
        // session, so neither keeps driving a released player.
        if (notificationManager != null) {
            notificationManager.setPlayer(null);
            mediaSession.setActive(false);
            mediaSessionConnector.setPlayer(null, null);
            mediaSessionConnector = null;
            mediaSession.release();
            mediaSession = null;
            releaseLocks();
        }
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (player != null) {
            // The player is released after the equalizer that was created on its audio session.
            player.release();
        }
        // With these cleared, registerListeners does nothing until setupPlayer builds a new
        // player.
        stationFetcher = null;
        playerListener = null;
        player = null;
    }

    /**
     * Each lock field is nulled after release, so calls after the first do nothing until
     * acquireLocks runs again.
     */
    private void releaseLocks() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Plain pause fade: no follow-up action, and the finishing run stops playback.
     */
    private void fadeOut() {
        fadeOutThen(null, false);
    }

    /**
     * Re-enters the foreground with the last notification the manager reported, after a fade-out
     * left the foreground through stopForeground(false).
     */
    private void restoreForeground() {
        if (notification != null && notificationId > 0) {
            startForeground(notificationId, notification); // return playing service to foreground state
        }
    }

    /**
     * Built in setupPlayer and torn down in release; code that uses them assumes setupPlayer has
     * run.
     */
    private MediaSessionConnector mediaSessionConnector;
    private MediaSessionCompat mediaSession;
    private PlayerNotificationManager notificationManager;

    private void setupPlayer() {
        // Default renderers, track selection and load control; this runs on each start action
        // through initialize.
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(context), new DefaultTrackSelector(), new DefaultLoadControl());
        metadataParser = new MetadataParser();

        // Starts nearly silent so the first fadeIn ramps up from the same floor a fade-out leaves.
        player.setVolume(0.001f);
        player.addAudioDebugListener(new AudioRendererEventListener() {

            @Override
            public void onAudioEnabled(DecoderCounters counters) {
            }

            @Override
            public void onAudioDisabled(DecoderCounters counters) {
            }

            // A new audio session id needs a new Equalizer, so the old one is disabled and
            // released first. If construction fails, equalizer stays null and the calls below only
            // store the settings.
            @Override
            public void onAudioSessionId(int audioSessionId) {
                try {
                    if (equalizer != null) {
                        equalizer.setEnabled(false);
                        equalizer.release();
                        equalizer = null;
                    }
                    equalizer = new Equalizer(1000, audioSessionId);
                } catch (Exception error) {
                    Log.e("PlayerService", error.getMessage());
                    BridanixApplication.getInstance().sendException(error);
                }
                // Reapplies the settings held in the fields, which applyStoredEqualizer loaded
                // before any equalizer existed.
                setEqualizerEnabled(equalizerEnabled);
                applyBandLevels(bandLevels);
                // Apart from this line, the code here only ever sets playWhenReady to false, so
                // this is where a prepared stream starts when playing is true.
                player.setPlayWhenReady(playing);
            }

            @Override
            public void onAudioDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
            }

            @Override
            public void onAudioSinkUnderrun(int bufferSize, long bufferedDurationUs, long elapsedSinceLastFeedMs) {

            }

            @Override
            public void onAudioInputFormatChanged(Format format) {

            }

        });

        // The adapter supplies title and text to both the notification and the session metadata
        // built below.
        descriptionAdapter = new NotificationDescriptionAdapter(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = PlayerNotificationManager.createWithNotificationChannel(context, BRIDANIX_PLAYER_CHANNEL, R.string.player_channel_name, 1, descriptionAdapter);
        } else {
            notificationManager = new PlayerNotificationManager(context, BRIDANIX_PLAYER_CHANNEL, 1, descriptionAdapter);
        }
        notificationManager.setUseNavigationActions(false);
        notificationManager.setStopAction(null);
        notificationManager.setUseChronometer(false);
        notificationManager.setOngoing(false);
        // Notification buttons are routed to the service's own play, pause and station switching
        // instead of acting on the player directly, so fades and audio focus apply to them.
        notificationManager.setControlDispatcher(new ControlDispatcher() {
            @Override
            public boolean dispatchStop(Player player, boolean reset) {
                pause();
                return true;
            }

            @Override
            public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
                if (playWhenReady) {
                    play();
                } else {
                    pause();
                }
                return true;
            }

            // positionMs is passed as a station step; switchStation only uses its sign relative to
            // the current window index. With window index 0, any positive value selects the next
            // station, and 0 or less the previous one.
            @Override
            public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs) {
                switchStation(positionMs);
                return true;
            }
        });

        notificationManager.setNotificationListener(new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationStarted(int nid, Notification n) {
                // Kept for restoreForeground, which re-enters the foreground after a fade-out.
                notificationId = nid;
                notification = n;
                startForeground(nid, n);
            }

            @Override
            public void onNotificationCancelled(int nid) {
                // A dismissed notification ends the service: the foreground state and notification
                // go, focus is abandoned through the listener, and stopSelf is requested.
                stopForeground(true);
                if (focusListener != null && audioManager != null) {
                    audioManager.abandonAudioFocus(focusListener);
                }
                stopSelf();
            }
        });

        mediaSession = new MediaSessionCompat(context, context.getPackageName());

        // Session controls map onto the same service methods: play restarts the current station,
        // pause and stop fade out, and skip, fast forward, rewind and seek switch stations.
        mediaSessionConnector = new MediaSessionConnector(mediaSession,
                new MediaSessionConnector.PlaybackController() {
                    @Override
                    public long getSupportedPlaybackActions(@Nullable Player player) {
                        return 639L;
                    }

                    @Override
                    public void onPlay(Player player) {
                        playCurrentStation();
                    }

                    @Override
                    public void onFastForward(Player player) {
                        // Only the sign of the offset matters to switchStation, so +1 selects the
                        // next station and -1 the previous one.
                        switchStation(player.getCurrentWindowIndex() + 1);
                    }

                    @Override
                    public void onPause(Player player) {
                        fadeOut();
                    }

                    @Override
                    public void onStop(Player player) {
                        fadeOut();
                    }

                    @Override
                    public void onSetRepeatMode(Player player, int repeatMode) {

                    }

                    @Override
                    public void onSetShuffleMode(Player player, int shuffleMode) {

                    }

                    @Override
                    public void onRewind(Player player) {
                        switchStation(player.getCurrentWindowIndex() - 1);
                    }

                    @Override
                    public void onSeekTo(Player player, long id) {
                        switchStation(id);
                    }

                    @Override
                    public void onCommand(Player player, String command, @Nullable Bundle extras, @Nullable ResultReceiver cb) {
                        command.length();
                    }

                    @Override
                    public String[] getCommands() {
                        return null;
                    }
                },
                new MediaSessionConnector.MediaMetadataProvider() {
                    @Override
                    public MediaMetadataCompat getMetadata(Player player) {
                        // The adapter's title fills the display title, album and author keys, and
                        // its text fills the display subtitle, title and artist keys.
                        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                        String title = descriptionAdapter.getCurrentContentTitle(PlayerService.this.player);
                        String subtitle = descriptionAdapter.getCurrentContentText(PlayerService.this.player);
                        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
                        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
                        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, subtitle);
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, title);
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle);
                        builder.putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, title);
                        return builder.build();
                    }
                });

        mediaSessionConnector.setQueueNavigator(new MediaSessionConnector.QueueNavigator() {

            @Override
            public void onTimelineChanged(Player player) {
            }

            @Override
            public void onSkipToNext(Player player) {
                switchStation(player.getCurrentWindowIndex() + 1);
            }

            @Override
            public void onCurrentWindowIndexChanged(Player player) {
            }

            @Override
            public void onSkipToPrevious(Player player) {
                switchStation(player.getCurrentWindowIndex() - 1);
            }

            @Override
            public void onSkipToQueueItem(Player player, long id) {
                switchStation(id);
            }

            @Override
            public void onCommand(Player player, String command, @Nullable Bundle extras, @Nullable ResultReceiver cb) {
            }

            @Override
            public long getSupportedQueueNavigatorActions(@Nullable Player player) {
                return 4144L;
            }

            @Override
            public long getActiveQueueItemId(@Nullable Player player) {
                // Reports the player's window index as the active queue item; switchStation
                // compares incoming ids against the same index.
                return player.getCurrentWindowIndex();
            }

            @Override
            public String[] getCommands() {
                return null;
            }
        });
        mediaSessionConnector.setPlayer(player, null);

        // Assigned here, so requestAudioFocus, play and playStation depend on setupPlayer having
        // run.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Loads the stored equalizer settings into the fields now; they reach an actual Equalizer
        // only when onAudioSessionId creates one.
        applyStoredEqualizer();
    }

    /**
     * Handed out by onBind; clients in the same process call getService to reach this instance
     * directly.
     */
    public class LocalBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Any fade in progress, including a fade-out, is cancelled before the ramp starts, so two
     * tasks never step the same volume at once.
     */
    @Override
    public void fadeIn() {
        // PlayerEventListener calls this once the player is ready with playWhenReady set.
        cancelFades();
        // new Handler() binds to the calling thread's Looper, so fades run on that thread and must
        // be started from a thread that has one.
        fadeInHandler = new Handler();
        fadeInTask = new PlayerService.FadeInTask(fadeInHandler, this);
        fadeInHandler.post(fadeInTask);
    }

    /**
     * Removes pending runs and clears both pair fields; afterwards fadeOutThen sees no fade-out
     * and starts a fresh one.
     */
    private void cancelFades() {
        if ((fadeInTask != null) && (fadeInHandler != null)) {
            fadeInHandler.removeCallbacks(fadeInTask);
            fadeInTask = null;
            fadeInHandler = null;
        }
        if ((fadeOutTask != null) && (fadeOutHandler != null)) {
            fadeOutHandler.removeCallbacks(fadeOutTask);
            fadeOutTask = null;
            fadeOutHandler = null;
        }
    }

    /**
     * Starts a fade-out only when none is recorded. fadeOutTask stays set after a fade finishes
     * until cancelFades clears it, so in that window, or while a fade-out is running, the action
     * runs at once without a fade; with no action nothing happens.
     */
    private void fadeOutThen(PendingAction action, boolean stopImmediately) {
        if (fadeOutTask == null) {
            cancelFades();
            fadeOutHandler = new Handler();
            fadeOutTask = new PlayerService.FadeOutTask(fadeOutHandler, this, action, stopImmediately);
            fadeOutHandler.post(fadeOutTask);
        } else if (action != null) {
            action.run();
        }
    }

    /**
     * Queued action that swaps the player's source to the given URL string; playUrl runs it
     * directly or as a fade-out's completion.
     */
    private static class UriPlayer implements PendingAction {
        private String url;
        private boolean showForeground;
        private WeakReference<PlayerService> serviceRef;

        UriPlayer(String url, boolean showForeground, PlayerService service) {
            this.url = url;
            this.showForeground = showForeground;
            this.serviceRef = new WeakReference<>(service);
        }

        public void run() {
            PlayerService service = serviceRef.get();
            if (service == null) {
                return;
            }
            Uri uri = Uri.parse(url);
            // Every data source the factory creates is a MetadataDataSource sharing the service's
            // metadataParser, the parser whose title listener registerListeners sets to the
            // StationFetcher.
            ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(
                    new DefaultDataSourceFactory(service.context, new DefaultBandwidthMeter(),
                            () -> new MetadataDataSource(service.metadataParser)))
                    .createMediaSource(uri);
            service.player.prepare(mediaSource);
            // Prepared paused; the audio session callback in setupPlayer later applies the playing
            // flag to playWhenReady.
            service.player.setPlayWhenReady(false);

            // Only a shown start takes the locks, returns to the foreground and has the activity
            // register its receivers; a hidden one just prepares the source.
            if (showForeground) {
                service.acquireLocks();
                service.restoreForeground();
                if (service.activityTab != null) {
                    service.activityTab.registerReceivers();
                }
            }
        }
    }

    /**
     * If something is playing, the new source is queued behind a fade-out with stopImmediately
     * true, so the old stream is faded but not stopped before its source is replaced; otherwise
     * the swap happens at once.
     */
    private void playUrl(URL url, boolean showForeground) {
        Log.d(TAG, "play url: " + url.toString());

        PlayerService.PendingAction startAction = new PlayerService.UriPlayer(url.toString(), showForeground, this);
        if (playing) {
            fadeOutThen(startAction, true);
        } else {
            startAction.run();
        }

        // Set after the start is issued; in the immediate case UriPlayer has already run, and the
        // flag is read later by the audio session callback and by isPlaying.
        playing = showForeground;
    }

    /**
     * Restarts the current station for play, media session play and focus gain. Without a station
     * or a network URL nothing happens, and unlike playStation this method does not request focus
     * itself.
     */
    private void playCurrentStation() {
        if (currentStation == null) {
            return;
        }
        URL url = getStreamUrl(currentStation);
        if (url == null) {
            return;
        }
        PlayerService.PendingAction startAction = new PlayerService.PlaybackStarter(url, this, notificationManager, mediaSession);
        if (playing) {
            fadeOutThen(startAction, true);
        } else {
            // Clears leftover fade pairs, so a stale fadeOutTask no longer makes the next
            // fadeOutThen skip its fade and no queued step changes the new stream's volume.
            cancelFades();
            startAction.run();
        }
    }

    /**
     * Work queued behind a fade-out or run at once; PlaybackStarter and UriPlayer implement it.
     */
    private interface PendingAction {
        void run();
    }

    /**
     * Forwards every state change to the UI listener with the service's playing flag rather than
     * playWhenReady, and starts the fade-in once the player is ready and set to play.
     */
    private static class PlayerEventListener extends PlayerErrorListener {
        private PlayerListener uiListener;
        private PlaybackCallback service;

        public PlayerEventListener(PlayerListener uiListener, PlaybackCallback service) {
            this.uiListener = uiListener;
            this.service = service;
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            uiListener.onPlaybackChanged(service.isPlaying(), playbackState);

            if (playWhenReady && playbackState == Player.STATE_READY) {
                service.fadeIn();
            }
        }
    }

    /**
     * Title listener registered on the metadata parser; each notification, whatever its text,
     * starts a NowPlayingTask for the station it holds, with the UI listener, notification and
     * session to update.
     */
    private static class StationFetcher implements MetadataParser.TitleListener {
        private Station station;
        private PlayerListener listener;
        private NotificationDescriptionAdapter descriptionAdapter;
        private PlayerNotificationManager notificationManager;
        private MediaSessionConnector mediaSessionConnector;

        @Override
        public void onStreamTitle(String streamTitle) {
            // A new task runs per call; the fades and switchStation call this with an empty string
            // just to refresh.
            NowPlayingTask nowPlayingTask = new NowPlayingTask(station, listener, descriptionAdapter, notificationManager, mediaSessionConnector);
            nowPlayingTask.execute();
        }

        private StationFetcher(Station station, PlayerListener listener, NotificationDescriptionAdapter descriptionAdapter,
                               PlayerNotificationManager notificationManager,
                               MediaSessionConnector mediaSessionConnector
        ) {
            this.station = station;
            this.listener = listener;
            this.descriptionAdapter = descriptionAdapter;
            this.notificationManager = notificationManager;
            this.mediaSessionConnector = mediaSessionConnector;
        }
    }

    /**
     * Serves both request styles: a gain restores full volume, a duckable loss lowers it to 0.2,
     * and any other change fades out.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Previous focus change, starting at 0. A gain after ducking only restores volume, while a
        // gain after any other change restarts the current station: LOSS_TRANSIENT then GAIN calls
        // playCurrentStation, but CAN_DUCK then GAIN only sets volume 1.
        int lastFocusChange;

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocusGranted = true;
                player.setVolume(1f);
                if (lastFocusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    playCurrentStation();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                audioFocusGranted = false;
                player.setVolume(0.2f);
            } else {
                audioFocusGranted = false;
                fadeOut();
            }
            lastFocusChange = focusChange;
        }
    };

    /**
     * Requests lasting media focus, through the request object on Android O and later and through
     * the legacy stream call before; the outcome is stored in audioFocusGranted and returned.
     */
    private boolean requestAudioFocus() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(focusListener)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setAudioAttributes(playbackAttributes)
                    .build();

            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        audioFocusGranted = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        return audioFocusGranted;
    }

    private NotificationDescriptionAdapter descriptionAdapter;
    private Context context;

    /**
     * context is assigned before setupPlayer because setup reads resources and creates the player
     * through it.
     */
    private void initialize() {
        context = this;
        setupPlayer();
    }

    public float[] getBandLevels() {
        return bandLevels;
    }

    public boolean isEqualizerEnabled() {
        return equalizerEnabled;
    }

    /**
     * Writes preset 0, which applyStoredEqualizer reads as custom bands, plus five band values;
     * dbLevels needs at least five entries.
     */
    private void savePresetBands(float[] dbLevels) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt(context.getString(R.string.key_eq_preset), 0);
        for (int i = 0; i < 5; i++) {
            prefs.putFloat(getBandKey(i), dbLevels[i]);
        }
        prefs.apply();
    }

    /**
     * Missing keys read as 0 dB, so with nothing stored the curve is flat.
     */
    public float[] loadSavedBands() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float[] dbLevels = new float[5];
        for (int i = 0; i < dbLevels.length; i++) {
            dbLevels[i] = prefs.getFloat(getBandKey(i), 0);
        }
        return dbLevels;
    }

    public int getEqualizerPreset() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(context.getString(R.string.key_eq_preset), 0);
    }

    public LinkedHashMap<Integer, ColorScheme> getEqualizerPresets() {
        return equalizerPresets;
    }

    /**
     * Converts the millibel range to decibels by dividing by 100: -12000 and 12000 become -120 and
     * 120.
     */
    public short[] getBandRangeDb() {
        short[] dbRange = new short[2];
        short[] range = getBandLevelRange();
        for (int j = 0; j < range.length; ++j) {
            dbRange[j] = (short) (range[j] / 100);
        }
        return dbRange;
    }

    public boolean isAudioFocusGranted() {
        return audioFocusGranted;
    }

    /**
     * The preference is written even when no Equalizer exists yet; the field is reapplied when
     * onAudioSessionId creates one.
     */
    public void setEqualizerEnabled(boolean enabled) {
        equalizerEnabled = enabled;
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean(context.getString(R.string.key_eq_enabled), enabled);
        prefs.apply();

        if (equalizer == null)
            return;
        try {
            equalizer.setEnabled(enabled);
        } catch (Exception error) {
            Log.e("PlayerService", error.getMessage());
            BridanixApplication.getInstance().sendException(error);
        }
    }

    /**
     * Stores the levels first so they are kept until an Equalizer exists; with one, only the first
     * min(band count, array length) bands are set.
     */
    public void applyBandLevels(float[] dbLevels) {
        bandLevels = dbLevels;
        if (equalizer == null)
            return;
        short bands = equalizer.getNumberOfBands();
        if (bands > dbLevels.length) {
            bands = (short) dbLevels.length;
        }
        short[] range = getBandLevelRange();
        short minEQLevel = range[0];
        short maxEQLevel = range[1];
        for (short i = 0; i < bands; i++) {
            try {
                // The decibel value is truncated to a whole number before scaling to millibels:
                // 3.7 dB gives 300 and -2.5 dB gives -200; the result is then clamped to the
                // ±12000 range.
                short efLevel = (short) ((short) dbLevels[i] * 100);
                if (efLevel > maxEQLevel) {
                    efLevel = maxEQLevel;
                }
                if (efLevel < minEQLevel) {
                    efLevel = minEQLevel;
                }
                equalizer.setBandLevel(i, efLevel);
            } catch (Exception error) {
                Log.e(TAG, error.getMessage());
                BridanixApplication.getInstance().sendException(error);
            }
        }
    }

    /**
     * A stored preset of 0 loads the custom bands, a known preset id loads its values, and an
     * unknown id leaves bandLevels as they were.
     */
    public void applyStoredEqualizer() {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_eq_enabled), false);
        setEqualizerEnabled(enabled);
        int preset = getEqualizerPreset();
        if (preset == 0) {
            applyBandLevels(loadSavedBands());
        } else if (equalizerPresets.containsKey(preset)) {
            applyBandLevels(equalizerPresets.get(preset).getValues());
        }
    }

    /**
     * Applying and saving custom levels also switches the stored preset to 0.
     */
    public void saveBandLevels(float[] dbLevels) {
        applyBandLevels(dbLevels);
        savePresetBands(dbLevels);
    }

    /**
     * Needs setupPlayer to have created the player.
     */
    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    /**
     * An unknown preset id is logged and reported and changes nothing. A valid one is stored and
     * applied without touching the saved custom bands, so applyStoredEqualizer finds them again
     * once the stored preset is 0.
     */
    public void selectPreset(int preset) {
        if (!equalizerPresets.containsKey(preset)) {
            String err = "Presets has no key: " + preset;
            Log.e(TAG, err);
            BridanixApplication.getInstance().sendException(new Exception(err));
            return;
        }
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt(context.getString(R.string.key_eq_preset), preset);
        prefs.apply();

        applyBandLevels(equalizerPresets.get(preset).getValues());
    }

    /**
     * Does nothing before setupPlayer or after release. The fetcher takes the current station and
     * the UI listener, and any earlier player listener is removed first so state changes are not
     * delivered twice.
     */
    public void registerListeners(PlayerListener listener) {
        if (player != null && metadataParser != null) {
            stationFetcher = new StationFetcher(currentStation, listener, descriptionAdapter, notificationManager, mediaSessionConnector);
            metadataParser.setTitleListener(stationFetcher);
            if (playerListener != null) {
                player.removeListener(playerListener);
                playerListener = null;
            }
            playerListener = new PlayerEventListener(listener, this);
            player.addListener(playerListener);
        }
    }

    public void setActivity(ActivityTab activity) {
        this.activityTab = activity;
    }

    public Station getStation() {
        return currentStation;
    }

    /**
     * Only the sign of id minus the current window index is used: positive moves to the next
     * channel by name, zero or negative to the previous one. The current playing flag decides
     * whether the new station is shown, and the fetcher is then asked to refresh its now-playing
     * data.
     */
    private void switchStation(long id) {
        currentStation = (id - player.getCurrentWindowIndex() > 0) ? StationRegistry.getInstance().nextChannel(currentStation.name) : StationRegistry.getInstance().previousChannel(currentStation.name);
        if (activityTab != null) {
            activityTab.syncWithPlayer();
        }
        playStation(currentStation, playing);
        if (stationFetcher != null) {
            stationFetcher.onStreamTitle("");
        }
    }

    /**
     * The station becomes current and its name is saved as the last station before the network and
     * focus checks, so it is remembered even when it cannot be played.
     */
    public void playStation(Station station, boolean show) {
        currentStation = station;
        // The fetcher follows the station, so its now-playing lookups ask for the one that plays.
        if (stationFetcher != null) {
            stationFetcher.station = station;
        }
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(context.getString(R.string.key_last_station), station.name);
        prefs.apply();
        URL url = getStreamUrl(station);
        if (url == null)
            return;
        // Without focus nothing starts; with it the notification is attached to the player before
        // playUrl runs.
        if (!requestAudioFocus())
            return;
        notificationManager.setPlayer(player);
        playUrl(url, show);
    }

    public boolean isPlaybackActive() {return playing;}

    @Override
    public boolean isPlaying() {
        return isPlaybackActive();
    }

    /**
     * Focus is requested before restarting; a denied request leaves playback as it was.
     */
    public void play() {
        if (requestAudioFocus()) {
            playCurrentStation();
        }
    }

    /**
     * Starts a fade-out and abandons focus right away, without waiting for the fade to finish, in
     * the same version-dependent way as stopPlayback.
     */
    public void pause() {
        fadeOut();
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }
            } else {
                if (focusListener != null) {
                    audioManager.abandonAudioFocus(focusListener);
                }
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Only the two service actions do anything; any other action falls through and the default
     * start result is returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_START_FOREGROUND_SERVICE:
                    initialize();
                    break;

                case ACTION_STOP_FOREGROUND_SERVICE:
                    stopForegroundService();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops playback, locks and focus first, then release frees the player, session and equalizer,
     * and finally the notification is removed and the service stops itself.
     */
    private void stopForegroundService() {
        Log.d(TAG, "Stop foreground service.");
        stopPlayback();
        release();
        stopForeground(true);
        stopSelf();
    }

    /**
     * One binder per service instance, returned by onBind for every bind.
     */
    private final IBinder binder = new LocalBinder();

}
