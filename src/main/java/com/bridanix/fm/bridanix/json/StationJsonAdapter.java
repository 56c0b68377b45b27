/*
 * Builds a Station from server JSON by filling its fields in one pass: URLs first, then colors,
 * then icon and button styling, and last the partner flag. Every helper writes straight into the
 * same Station, and any exception from them drops the whole object so callers get null. The
 * Context is kept for the whole life of the adapter to resolve color and drawable resources, both
 * while parsing and in createDefault, which gives a fallback station made only of bundled colors.
 */
package com.bridanix.fm.bridanix.json;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bridanix.fm.bridanix.BridanixApplication;
import com.bridanix.fm.bridanix.R;
import com.bridanix.fm.bridanix.data.Station;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class StationJsonAdapter {
    /**
     * Needed after construction by parseColors, parseIcons and createDefault for resource lookups.
     */
    private Context context;

    public StationJsonAdapter(final Context context) {
        super();

        this.context = context;
    }

    // Color string is "#RRGGBB", optionally followed by "@alpha".
    private int parseColor(final String colorString) {
        // A string without "@" gives a one-element array, so the alpha stays at 255.
        final String[] colorArr = colorString.split("@");
        final String colorHexString = colorArr[0];
        int color = Color.parseColor(colorHexString);
        final int colorRed = Color.red(color);
        final int colorGreen = Color.green(color);
        final int colorBlue = Color.blue(color);
        // Any alpha present in the hex part itself, such as "#80FF0000", is dropped here and
        // replaced by this value.
        int opt = 255;

        if (colorArr.length > 1) {
            opt = (int) Float.parseFloat(colorArr[1]);
        }

        return Color.argb(opt, colorRed, colorGreen, colorBlue);
    }

    /**
     * Every color key is required and a missing one throws, aborting the whole station.
     */
    private void parseColors(final JSONObject station, final Station st) throws JSONException {
        final JSONObject style = station.getJSONObject("style");
        final JSONObject colors = style.getJSONObject("colors");

        st.logoColor = parseColor(colors.getString("logo"));
        st.artistColor = parseColor(colors.getString("artist"));
        st.songColor = parseColor(colors.getString("song"));
        st.shareColor = parseColor(colors.getString("share"));
        st.favoriteColor = parseColor(colors.getString("favorite"));
        st.headerBackgroundColor = parseColor(colors.getString("header_background"));
        st.mainBackgroundColor = parseColor(colors.getString("main_background"));
        st.footerBackgroundColor = parseColor(colors.getString("footer_background"));

        // When the image lies on the background, the shadow comes from a bundled color and
        // "footer_shadow" need not be present at all.
        st.footerShadowColor = style.getBoolean("image_on_background")
            ? ContextCompat.getColor(context, R.color.imageOnBgShadowTabBar) :
            parseColor(colors.getString("footer_shadow"));

        st.footerIconsColor = parseColor(colors.getString("footer_icons"));
        st.footerIconsActiveColor = parseColor(colors.getString("footer_icons_active"));
    }

    /**
     * Chooses drawables and text colors from the style names; the image-on-background flag is read
     * here a second time and stored.
     */
    private void parseIcons(final JSONObject station, final Station st) throws JSONException {
        final JSONObject style = station.getJSONObject("style");
        final String icons = style.getString("icons");

        // Only "black" gives dark icons; every other value, including unknown ones, falls through
        // to the light set.
        if (icons.equals("black")) {
            st.shareIcon = R.drawable.share_black;
            st.logoIcon = R.drawable.logo_black;
            st.iconsColor = Color.BLACK;
            st.darkIcons = true;
        } else {
            st.shareIcon = R.drawable.share;
            st.logoIcon = R.drawable.logo;
            st.iconsColor = Color.WHITE;
            st.darkIcons = false;

            // "white" differs from the other light styles only in its logo drawable.
            if (icons.equals("white")) {
                st.logoIcon = R.drawable.logo_white;
            }
        }

        final String buttons = style.getString("buttons");
        final String btnBgId = "btn_" + buttons;
        // Looks the drawable up by name at runtime, e.g. "light_gray" gives btn_light_gray;
        // getIdentifier returns 0 when no such drawable exists.
        final int res = context.getResources().getIdentifier(btnBgId, "drawable", context.getPackageName());

        // An unknown button style falls back to the play drawable instead of failing.
        if (res > 0) {
            st.buttonBackground = res;
        } else {
            st.buttonBackground = R.drawable.play;
        }

        // Only the light gray buttons get black text; every other style, even an unknown one, gets
        // white.
        if (buttons.equals("light_gray")) {
            st.buttonsTextColor = Color.BLACK;
        } else {
            st.buttonsTextColor = Color.WHITE;
        }

        st.imageOnBackground = style.getBoolean("image_on_background");
    }

    /**
     * A missing or non-boolean "partner" value yields false and never aborts the parse.
     */
    private void parsePartner(final JSONObject station, final Station st) {
        try {
            st.isPartner = station.getBoolean("partner");
        } catch (final JSONException e) {
            st.isPartner = false;
        }
    }

    /**
     * All five URLs are required; a missing key or a malformed URL throws.
     */
    private void parseUrls(final JSONObject station, final Station st)
            throws MalformedURLException, JSONException {
        final JSONObject urls = station.getJSONObject("url");
        final JSONObject stream = urls.getJSONObject("stream");

        st.lowStreamUrl = new URL(stream.getString("low"));
        st.highStreamUrl = new URL(stream.getString("high"));
        st.titleUrl = new URL(urls.getString("title"));
        st.historyUrl = new URL(urls.getString("history"));
        st.shareUrl = new URL(urls.getString("share"));
    }

    /**
     * Returns a fully filled Station or null, never a partly filled one.
     */
    public Station parse(final JSONObject stationJson) {
        Station station = null;

        try {
            station = new Station();
            station.name = stationJson.getString("name");

            // The order of these calls does not change any value, as each helper writes its own
            // fields.
            parseUrls(stationJson, station);
            parseColors(stationJson, station);
            parseIcons(stationJson, station);
            parsePartner(stationJson, station);
        } catch (final Exception e) {
            Log.e("StationJsonAdapter", "Error while parse json of station: " + e.toString());
            BridanixApplication.getInstance().sendException(e);
            // Drops the partly filled station so a failure after the name is set is not returned.
            station = null;
        }

        return station;
    }

    /**
     * Sets only the image-on-background look from bundled colors; name, URLs and button fields are
     * not assigned here.
     */
    public Station createDefault() {
        Station station = new Station();
        station.imageOnBackground = true;
        station.mainBackgroundColor = ContextCompat.getColor(context, R.color.imageOnBgBg);
        station.logoColor = ContextCompat.getColor(context, R.color.imageOnBgLogo);
        station.footerBackgroundColor = ContextCompat.getColor(context, R.color.imageOnBgTabBar);
        station.footerIconsColor = ContextCompat.getColor(context, R.color.imageOnBgTintTabBar);
        station.footerIconsActiveColor = ContextCompat.getColor(context, R.color.imageOnBgTintTabBarActive);
        station.footerShadowColor = ContextCompat.getColor(context, R.color.imageOnBgShadowTabBar);
        station.darkIcons = false;

        return station;
    }
}
