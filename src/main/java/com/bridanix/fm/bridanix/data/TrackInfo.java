/*
 * Holds one track: artist, song, cover URL and whether it is new, all fixed at construction, plus
 * a date that may be set later. Serializable, so it can travel in a Bundle or an Intent.
 */
package com.bridanix.fm.bridanix.data;

import java.io.Serializable;
import java.net.URL;

public class TrackInfo implements Serializable {
    private final String artist;
    private final String song;
    private final URL image;
    private final boolean isNew;
    private String date;

    public TrackInfo(String artist, String song, URL image, boolean isNew) {
        this.artist = artist;
        this.song = song;
        this.image = image;
        this.isNew = isNew;
    }

    public String getArtist() {
        return artist;
    }

    public String getSong() {
        return song;
    }

    public URL getImage() {
        return image;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Joins the two with " - ": artist "A" and song "B" give "A - B".
     */
    public String getDisplayTitle() {
        return artist + " - " + song;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
