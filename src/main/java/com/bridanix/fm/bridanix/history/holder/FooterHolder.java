/*
 * Holds the history footer's progress bar and load-more button, and styles the button from the
 * station theme when the holder is created. HistoryAdapter switches the two views' visibility and
 * attaches the click handling.
 */
package com.bridanix.fm.bridanix.history.holder;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bridanix.fm.bridanix.R;
import com.bridanix.fm.bridanix.data.Station;

public class FooterHolder extends RecyclerView.ViewHolder {

    public ProgressBar progress;
    public Button moreButton;

    public FooterHolder(View view, Station theme, Typeface tf) {
        super(view);
        progress = view.findViewById(R.id.history_progress);
        moreButton = view.findViewById(R.id.history_more);
        // The button's background, text color and font come from the theme and the passed
        // typeface. The progress bar keeps its layout styling.
        moreButton.setBackgroundResource(theme.buttonBackground);
        moreButton.setTextColor(theme.buttonsTextColor);
        moreButton.setTypeface(tf);
    }
}
