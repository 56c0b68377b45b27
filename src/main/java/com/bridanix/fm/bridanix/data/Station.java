package com.bridanix.fm.bridanix.data;

import com.bridanix.fm.bridanix.data.text.StringUtils;

import java.io.Serializable;
import java.net.URL;

/**
 * One station of the settings. The ints are colours, except colorRed, colorBlue and colorGreen,
 * which are drawable ids; StationJsonAdapter fills the fields.
 */
public class Station implements Serializable {
    public String name;

    public URL liveUrl;
    public URL archiveUrl;
    public URL imageUrl;
    public URL streamUrl;
    public URL shareUrl;

    public int sortIndex;
    public int bitrate;
    public int sampleRate;
    public int channelCount;
    public int bufferSize;
    public int volume;
    public int gain;
    public int fadeIn;
    public int fadeOut;
    public int width;
    public int height;
    public int marginTop;
    public int marginLeft;

    public int colorRed;
    public int colorBlue;
    public int colorGreen;

    public boolean isFavorite;
    public boolean isHidden;
    public boolean isLive;

    public String getDisplayName() {
        return StringUtils.capitalize(name);
    }

    /**
     * The history URL asking for the newest {@code to} tracks: PagedTrackLoader keeps the indices
     * from {@code from} to {@code to} of what comes back.
     */
    public String buildStreamUrl(int from, int to) {
        return streamUrl + "?limit=" + to;
    }
}
