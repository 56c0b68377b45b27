package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** STAND-IN for the analytics library's hit builders: a hit is a map of its fields. */
class HitBuilder {
    final Map<String, String> fields = new LinkedHashMap<>();

    HitBuilder(String type) {
        fields.put("type", type);
    }

    /** The hit. */
    public Map<String, String> a() {
        return new LinkedHashMap<>(fields);
    }
}
