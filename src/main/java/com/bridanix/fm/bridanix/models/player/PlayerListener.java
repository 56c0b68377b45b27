/*
 * Playback listener that also receives track metadata through onTrackInfo.
 */
package com.bridanix.fm.bridanix.models.player;

import com.bridanix.fm.bridanix.data.TrackInfo;

public interface PlayerListener extends PlaybackStatusListener {

    void onTrackInfo(TrackInfo trackInfo);

}
