package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

/** STAND-IN for the media player library's AudioRendererEventListener. */
public interface AudioRendererEventListener {
    /** The audio session id of the renderer's new audio track. */
    void onAudioSessionId(int audioSessionId);

    void onAudioEnabled(DecoderCounters counters);

    void onAudioDisabled(DecoderCounters counters);

    void onAudioDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);

    void onAudioSinkUnderrun(int bufferSize, long bufferedDurationUs, long elapsedSinceLastFeedMs);

    void onAudioInputFormatChanged(Format format);
}
