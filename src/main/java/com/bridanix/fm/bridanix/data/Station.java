package com.bridanix.fm.bridanix.data;

import com.bridanix.fm.bridanix.data.text.StringUtils;

import java.io.Serializable;
import java.net.URL;

/**
 * One station of the settings. The ints are colours, except shareIcon, logoIcon and
 * buttonBackground, which are drawable ids; StationJsonAdapter fills the fields.
 */
public class Station implements Serializable {
    /**
     * Also the registry key, lower-cased; getDisplayName capitalizes it for display.
     */
    public String name;

    public URL lowStreamUrl;
    public URL highStreamUrl;
    public URL titleUrl;
    public URL historyUrl;
    public URL shareUrl;

    public int logoColor;
    public int artistColor;
    public int songColor;
    public int shareColor;
    public int favoriteColor;
    public int headerBackgroundColor;
    public int mainBackgroundColor;
    public int footerBackgroundColor;
    public int footerShadowColor;
    public int footerIconsColor;
    public int footerIconsActiveColor;
    public int iconsColor;
    public int buttonsTextColor;

    public int shareIcon;
    public int logoIcon;
    public int buttonBackground;

    public boolean darkIcons;
    public boolean imageOnBackground;
    public boolean isPartner;

    public String getDisplayName() {
        return StringUtils.capitalize(name);
    }

    /**
     * The history URL asking for the newest {@code to} tracks: PagedTrackLoader keeps the indices
     * from {@code from} to {@code to} of what comes back.
     */
    public String buildHistoryUrl(int from, int to) {
        // Only to reaches the server; from is applied by the caller. E.g. from 10, to 20 asks for
        // limit=20, and the loader keeps indices 10 to 20.
        return historyUrl + "?limit=" + to;
    }
}
