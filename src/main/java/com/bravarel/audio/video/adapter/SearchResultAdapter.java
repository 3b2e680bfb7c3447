/*
 * Shows search results over a list of MediaOption entries and narrows them with a text filter on
 * the title. allItems keeps the full list and filteredItems holds the shown one; both start as the
 * same list, and the Filter replaces filteredItems with a matching list and notifies the adapter.
 * Binding and clicks read filteredItems, so a tap measures that entry's play time and opens the
 * player through PlayerLauncher when it lasts at least one second, or shows an info dialog
 * otherwise. View types come from the separate videos list of CheckedItem.
 */
package com.bravarel.audio.video.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravarel.audio.video.R;
import com.bravarel.audio.video.media.model.CheckedItem;
import com.bravarel.audio.video.media.model.MediaOption;
import com.bravarel.audio.video.media.util.PlayerLauncher;
import com.bravarel.audio.video.mixer.Activity.SearchVideoActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    public List<MediaOption> allItems;
    private int AD_TYPE = 2;
    public SearchVideoActivity activity;
    public List<MediaOption> filteredItems;
    private int ITEM_TYPE = 1;
    /**
     * Read only by getItemViewType and by the constructor's size check.
     */
    ArrayList<CheckedItem> videos;


    public class SearchViewHolder extends RecyclerView.ViewHolder {
        public TextView duration;
        public TextView title;
        public ImageView thumbnail;


        public SearchViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            this.title = (TextView) itemLayoutView.findViewById(R.id.title);
            this.thumbnail = (ImageView) itemLayoutView.findViewById(R.id.image);
            this.duration = (TextView) itemLayoutView.findViewById(R.id.duration);
        }
    }

    public SearchResultAdapter(List<MediaOption> items, SearchVideoActivity activity, ArrayList<CheckedItem> videos) {
        this.videos = videos;
        this.filteredItems = items;
        this.activity = activity;
        this.allItems = items;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int heightPixels = displaymetrics.heightPixels;
        int widthPixels = displaymetrics.widthPixels;
        // pickRandomCount would never return for an empty list, so it is called only when videos
        // has at least one entry.
        if (this.videos.size() >= 1) {
            pickRandomCount(this.videos);
        }
    }


    @Override
    public int getItemCount() {
        // A null or empty filteredItems gives a count of 0.
        if (this.filteredItems != null && this.filteredItems.size() > 0) {
            return this.filteredItems.size();
        }
        return 0;
    }

    /**
     * Draws 1 to 3 until the draw is no larger than the list size. A list of 2 accepts 1 or 2 and
     * redraws on 3, a list of 3 or more accepts the first draw, and an empty list loops forever.
     */
    public int pickRandomCount(List<CheckedItem> images) {
        int min;
        do {
            min = new Random().nextInt(3) + 1;
        } while (images.size() < min);
        return min;

    }

    /**
     * Same split as in OutputAdapter: 75000 ms gives "01:15", 5000 ms gives "0:05", and 3725000 ms
     * gives "1:02:05".
     */
    public String formatDuration(long millis) {
        int totalSeconds = (int) (millis / 1000);
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) - (hours * 60);
        int seconds = (totalSeconds - (hours * 3600)) - (minutes * 60);
        if (hours == 0 && minutes != 0) {
            return String.format("%02d:%02d", minutes, seconds);
        }
        if (minutes == 0 && hours == 0) {
            return String.format("%d:%02d", minutes, seconds);
        }
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    @Override
    public int getItemViewType(int position) {
        // The checked flag comes from videos at the given position, while rows bind from
        // filteredItems; both types inflate and bind the same layout.
        if (this.videos.get(position).isChecked()) {
            return this.AD_TYPE;

        }
        return this.ITEM_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        SearchViewHolder fvh = (SearchViewHolder) holder;
        // The title text is the item's getThumbnail() value, the same field the filter matches.
        fvh.title.setText(this.filteredItems.get(position).getThumbnail());
        try {
            // The label is parsed as milliseconds; a label that is not a number leaves the
            // duration empty.
            fvh.duration.setText(formatDuration(Long.parseLong(this.filteredItems.get(position).getLabel())));
        } catch (Exception e) {
            fvh.duration.setText("");
        }
        Glide.with(this.activity).load("file://" + this.filteredItems.get(position).getPath()).placeholder(R.drawable.gallery).error(R.drawable.gallery).override(270, 180).centerCrop().dontAnimate().skipMemoryCache(false).into(fvh.thumbnail);
        fvh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long playTimeMillis = 0;
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // If the file can't be opened or no number can be read, playTimeMillis stays
                    // at 0 and the click shows the short-video dialog.
                    retriever.setDataSource(SearchResultAdapter.this.filteredItems.get(position).getPath());
                    playTimeMillis = Long.parseLong(retriever.extractMetadata(9));
                    retriever.release();
                } catch (Exception e) {
                }
                if (playTimeMillis >= 1000) {
                    PlayerLauncher.launchPlayer(SearchResultAdapter.this.filteredItems.get(position).getPath(), position, SearchResultAdapter.this.activity);
                } else {
                    SearchResultAdapter.this.showShortVideoDialog();
                }
            }
        });
    }

    public void showShortVideoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("Info");
        builder.setMessage("Video should be more than 1 second.");
        // Not cancelable, so only the Ok button closes it.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<MediaOption> result;
                // An empty query returns allItems itself; otherwise matching is a case-insensitive
                // substring test, so "cat" keeps a title "My Cat Video".
                if (charString.isEmpty()) {
                    result = SearchResultAdapter.this.allItems;
                } else {
                    List<MediaOption> filtered = new ArrayList<>();
                    for (MediaOption str : SearchResultAdapter.this.allItems) {
                        if (str.getThumbnail().toLowerCase().contains(charString.toLowerCase())) {
                            filtered.add(str);
                        }
                    }
                    // filteredItems itself is set only in publishResults, on the UI thread,
                    // before the notify.
                    result = filtered;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults results) {
                // The published list replaces filteredItems, and notifyDataSetChanged rebinds
                // every row, so captured positions follow the new list.
                SearchResultAdapter.this.filteredItems = (ArrayList) results.values;
                SearchResultAdapter.this.notifyDataSetChanged();
            }
        };
    }
}
