/*
 * Forwards stream metadata entries whose key is exactly StreamTitle to the registered title
 * listener; entries with other keys, and every entry while no listener is set, are dropped.
 */
package com.bridanix.fm.bridanix.models.player;

public class MetadataParser implements PlayerMessageListener {

    private TitleListener titleListener;

    @Override
    public void onMessage(String key, String value) {
        if (titleListener != null) {
            if (key.equals("StreamTitle")) {
                titleListener.onStreamTitle(value);
            }
        }
    }

    public void setTitleListener(TitleListener titleListener) {
        this.titleListener = titleListener;
    }

    public static interface TitleListener {
        public void onStreamTitle(String value);
    }
}
