/*
 * Shows a station's track list in a RecyclerView, either as paged play history or as a snapshot of
 * saved favorites. History pages come from a PagedTrackLoader that this adapter creates in its
 * role as LoaderCallbacks. Each footer click asks that loader for the next page, and
 * onLoadFinished appends the result. In history mode the rows are an optional rate prompt at
 * position 0, then the songs, then a load-more footer. getItemCount, getItemViewType and
 * onBindViewHolder must all apply the same offset. The favorite and share listeners are attached
 * once per holder and read the current song from the button's view tag, which each bind sets.
 */
package com.bridanix.fm.bridanix.history;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.bridanix.fm.bridanix.ImageLoader;
import com.bridanix.fm.bridanix.BridanixApplication;
import com.bridanix.fm.bridanix.R;
import com.bridanix.fm.bridanix.RalewayFont;
import com.bridanix.fm.bridanix.analytics.AnalyticsEvent;
import com.bridanix.fm.bridanix.analytics.ScreenName;
import com.bridanix.fm.bridanix.data.FavoritesStore;
import com.bridanix.fm.bridanix.data.RateAppManager;
import com.bridanix.fm.bridanix.data.ShareHelper;
import com.bridanix.fm.bridanix.data.Station;
import com.bridanix.fm.bridanix.data.TrackInfo;
import com.bridanix.fm.bridanix.history.holder.FooterHolder;
import com.bridanix.fm.bridanix.history.holder.RateHolder;
import com.bridanix.fm.bridanix.history.holder.SongHolder;
import com.bridanix.fm.bridanix.tasks.PagedTrackLoader;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter
        implements LoaderManager.LoaderCallbacks<List<TrackInfo>> {

    /**
     * The constructor replaces this with the caller's list, and addSongs appends to that same
     * object, so the caller's list grows as pages arrive.
     */
    private List<TrackInfo> songs = new ArrayList<>();
    private List<TrackInfo> favorites = new ArrayList<>();
    /**
     * Starts true, so the footer shows progress rather than the button until the first page
     * arrives.
     */
    private boolean loading = true;
    private boolean showingFavorites = false;
    private PagedTrackLoader historyLoader;
    private LayoutInflater inflater;
    private Station theme;
    private FavoritesStore favoritesManager;
    private ShareHelper shareHelper;
    private Typeface regularFont;
    private Typeface mediumFont;
    private Typeface semiBoldFont;
    private boolean showRate = true;

    public HistoryAdapter(Context context, Station theme,
                          List<TrackInfo> songs, FavoritesStore favoritesManager) {
        inflater = LayoutInflater.from(context);
        this.theme = theme;
        this.songs = songs;
        this.favoritesManager = favoritesManager;
        this.shareHelper = new ShareHelper(context);
        this.regularFont = RalewayFont.REGULAR.loadTypeface(context.getApplicationContext());
        this.mediumFont = RalewayFont.MEDIUM.loadTypeface(context.getApplicationContext());
        this.semiBoldFont = RalewayFont.SEMI_BOLD.loadTypeface(context.getApplicationContext());
    }

    /**
     * Appends a page, clears the loading flag and redraws every row. onLoaderReset passes an empty
     * list, so that call only clears the flag and redraws.
     */
    private void addSongs(List<TrackInfo> songs) {
        this.songs.addAll(songs);
        loading = false;
        notifyDataSetChanged();
    }

    public void hideRate() {
        showRate = false;
        notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished(Loader<List<TrackInfo>> loader, List<TrackInfo> data) {
        addSongs(data);
    }

    /**
     * Favorites are re-read only when turning the mode on. Turning it off keeps the old snapshot,
     * which getItemCount and binding then ignore.
     */
    public void setShowFavorites(boolean showFavorites) {
        if (showFavorites) {
            this.favorites = favoritesManager.getFavorites();
        }
        this.showingFavorites = showFavorites;
        notifyDataSetChanged();
    }


    /**
     * Favorites mode has no prompt or footer. In history mode, 10 songs give 12 rows with the rate
     * prompt and 11 without it.
     */
    @Override public int getItemCount() {
        if (showingFavorites) {
            return favorites.size();
        } else if (songs == null) {
            return 0;
        }
        int count = songs.size() + 1;
        if (showRate) {
            count++;
        }
        return count;
    }

    // View types: 2 is the rate prompt at the top, 1 is the load-more footer.
    @Override
    public int getItemViewType(int position) {
        // Every favorites row takes the default type, so each one becomes a song row.
        if (showingFavorites) {
            return super.getItemViewType(position);
        }
        // With 10 songs and the prompt shown, position 0 is the prompt, positions 1 to 10 are
        // songs and position 11 is the footer. Without the prompt, position 10 is the footer.
        if (showRate) {
            if (position == 0) {
                return 2;
            } else if (position == songs.size() + 1) {
                return 1;
            }
        } else {
            if (position == songs.size()) {
                return 1;
            }
        }
        return super.getItemViewType(position);
    }

    /**
     * Unlike hideRate, this does not notify the RecyclerView, so the caller must refresh the list
     * for the change to show.
     */
    public void setShowRate(boolean show) {
        this.showRate = show;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof SongHolder) {
                TrackInfo song;
                if (!showingFavorites) {
                    // Skips the prompt row, so position 1 binds songs[0].
                    if (showRate) {
                        position = position - 1;
                    }
                    song = songs.get(position);
                } else {
                    song = favorites.get(position);
                }
                SongHolder songHolder = (SongHolder) holder;
                songHolder.artistName.setText(song.getArtist());
                songHolder.songName.setText(song.getSong());
                songHolder.timeText.setText(song.getDate());
                ImageLoader.with(inflater.getContext().getApplicationContext())
                        .load(song.getImage().toString())
                        .placeholder(R.drawable.background_light)
                        .into(songHolder.artwork);

                if (favoritesManager.contains(song)) {
                    songHolder.favoriteButton.setImageResource(R.drawable.favorite_selected);
                } else {
                    songHolder.favoriteButton.setImageResource(R.drawable.favorite_unselected);
                }
                // The tags let listeners built once in onCreateViewHolder act on whichever song
                // the recycled holder currently shows.
                songHolder.favoriteButton.setTag(song);
                songHolder.shareButton.setTag(song);
            } else if (holder instanceof FooterHolder) {
                final FooterHolder footer = (FooterHolder) holder;
                if (loading) {
                    footer.progress.setVisibility(View.VISIBLE);
                    footer.moreButton.setVisibility(View.GONE);
                } else {
                    footer.progress.setVisibility(View.GONE);
                    footer.moreButton.setVisibility(View.VISIBLE);
                }
                // The listener is reattached on every bind so that it refers to the footer holder
                // being bound.
                footer.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        footer.progress.setVisibility(View.VISIBLE);
                        v.setVisibility(View.GONE);
                        // Kept loading until the page arrives, so a rebind meanwhile shows no button.
                        loading = true;
                        // Asks the loader for the following page. Its result comes back through
                        // onLoadFinished, which appends it and clears the loading flag.
                        // historyLoader is only set in onCreateLoader.
                        historyLoader.nextPage();
                        historyLoader.forceLoad();
                    }
                });
            }
        } catch (Exception e) {
            // Any exception while binding is only printed, and the row keeps whatever it showed
            // before.
            e.printStackTrace();
        }
    }
    /**
     * The created loader is kept so the footer button can request further pages from it.
     */
    @Override public Loader<List<TrackInfo>> onCreateLoader(int id, Bundle args) {
        historyLoader = new PagedTrackLoader(inflater.getContext(), theme);
        return historyLoader;
    }

    @NonNull
    @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 1 and 2 match getItemViewType. Any other type, including the default used for
        // favorites, becomes a song row.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.fragment_history_footer, parent, false);
            return new FooterHolder(view, theme, mediumFont);
        }
        if (viewType == 2) {
            View view = inflater.inflate(R.layout.fragment_history_rate, parent, false);
            // Both answers call hideRate, which removes the prompt row and shifts every song up by
            // one position.
            return new RateHolder(view, new RateHolder.RateListener() {
                @Override
                public void openFeedback() {
                    hideRate();
                }

                @Override
                public void submitRating(boolean happy, boolean review) {
                    hideRate();
                    RateAppManager.getInstance(parent.getContext().getApplicationContext())
                            .onRateAnswer(happy, review);
                }
            }, theme, regularFont, semiBoldFont);
        }
        final View view = inflater.inflate(R.layout.fragment_history_song, parent, false);
        SongHolder holder = new SongHolder(view, theme, regularFont);
        // After toggling the song under the theme's name, the icon is set from the store's
        // contains result rather than simply flipped.
        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton button = (ImageButton) v;
                TrackInfo song = (TrackInfo) v.getTag();
                favoritesManager.toggle(song, theme.name);
                if (favoritesManager.contains(song)) {
                    button.setImageResource(R.drawable.favorite_selected);
                } else {
                    button.setImageResource(R.drawable.favorite_unselected);
                }
            }
        });
        // Logs the share event with the song's display title before opening the share flow.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackInfo song = (TrackInfo) v.getTag();
                BridanixApplication.getInstance()
                        .sendEvent(AnalyticsEvent.SHARE_POPUP_SHOW.toString(), ScreenName.HISTORY.toString(),
                                song.getDisplayTitle());
                shareHelper.share(song, theme);
            }
        });
        return holder;
    }

    @Override public void onLoaderReset(Loader<List<TrackInfo>> loader) {
        addSongs(new ArrayList<>());
    }

    /**
     * Ids are plain positions, so a song's id changes when the rate row is hidden.
     */
    @Override public long getItemId(int position) {
        return position;
    }
}
