/*
 * Caches the views of one history song row and applies theme colors and a typeface once, when the
 * holder is created. HistoryAdapter fills the text and artwork on each bind and attaches the
 * favorite and share listeners.
 */
package com.bridanix.fm.bridanix.history.holder;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridanix.fm.bridanix.R;
import com.bridanix.fm.bridanix.data.Station;

public class SongHolder extends RecyclerView.ViewHolder {

    public TextView songName;
    public TextView artistName;
    public TextView timeText;
    public ImageView artwork;
    /**
     * The adapter stores the row's current TrackInfo in the tags of the favorite and share
     * buttons, and its listeners read the song from there.
     */
    public ImageButton favoriteButton;
    public ImageButton shareButton;

    public SongHolder(View view, Station theme, Typeface typeface) {
        super(view);
        songName = view.findViewById(R.id.song);
        artistName = view.findViewById(R.id.artist);
        timeText = view.findViewById(R.id.time);
        artwork = view.findViewById(R.id.image);
        favoriteButton = view.findViewById(R.id.button_favorite);
        shareButton = view.findViewById(R.id.button_share);
        // The artist uses artistColor, while the song name and time share songColor. Only the
        // artist and song name get the passed typeface, so the time keeps its layout font.
        artistName.setTextColor(theme.artistColor);
        songName.setTextColor(theme.songColor);
        timeText.setTextColor(theme.songColor);
        artistName.setTypeface(typeface);
        songName.setTypeface(typeface);
    }
}
