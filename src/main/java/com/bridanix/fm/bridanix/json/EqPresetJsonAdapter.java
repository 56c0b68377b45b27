/*
 * Builds a ColorScheme from a JSON object with a "name" string and a "sequence" array whose
 * elements are parsed one by one into floats. Any missing key or unparsable element is logged and
 * reported through the application, and null is returned instead of an exception.
 */
package com.bridanix.fm.bridanix.json;

import android.util.Log;

import com.bridanix.fm.bridanix.BridanixApplication;
import com.bridanix.fm.bridanix.data.ColorScheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class EqPresetJsonAdapter {
    public ColorScheme parse(final JSONObject presetJson) {
        ColorScheme preset = null;

        try {
            final String name = presetJson.getString("name");
            final JSONArray sequenceArray = presetJson.getJSONArray("sequence");
            final float[] sequence = new float[sequenceArray.length()];

            for (int c = 0; c < sequenceArray.length(); ++c) {
                // Each element is read as text and then parsed, so both 1.5 and "1.5" give 1.5f.
                sequence[c] = Float.parseFloat(sequenceArray.getString(c));
            }

            preset = new ColorScheme(name, sequence);
        } catch (final Exception e) {
            Log.e("EqPresetJsonAdapter", "Error while parse json of preset: " + e.toString());
            BridanixApplication.getInstance().sendException(e);
        }

        return preset;
    }
}
