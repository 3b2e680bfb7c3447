/*
 * Lists the app's output videos with title, duration and Glide thumbnail, and lets the user play,
 * delete or share each. Tapping a row measures the file's play time and opens ViewVideoActivity
 * only for one second or more; otherwise it shows an info dialog. The more button opens a popup
 * whose MenuItemListener calls back into confirmDelete, showShortVideoDialog and shareVideo here.
 * The adapter stores the list passed in and removes entries from it directly, so the activity and
 * the adapter share that list.
 */
package com.bravarel.audio.video.adapter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravarel.audio.video.R;
import com.bravarel.audio.video.media.model.CheckedItem;
import com.bravarel.audio.video.mixer.Activity.OutputActivity;
import com.bravarel.audio.video.mixer.Activity.ViewVideoActivity;

import java.io.File;
import java.util.ArrayList;

public class OutputAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public OutputActivity activity;
    private int AD_TYPE = 2;
    /**
     * Package-private so MenuItemListener can read entries by row position.
     */
    ArrayList<CheckedItem> items;
    private int ITEM_TYPE = 1;

    public class OutputViewHolder extends RecyclerView.ViewHolder {
        Button moreButton;
        public TextView title;
        public ImageView thumbnail;
        public TextView duration;


        public OutputViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            this.title = (TextView) itemLayoutView.findViewById(R.id.title);
            this.thumbnail = (ImageView) itemLayoutView.findViewById(R.id.image);
            this.duration = (TextView) itemLayoutView.findViewById(R.id.duration);
            this.moreButton = (Button) itemLayoutView.findViewById(R.id.btn_more);
            // Made visible for every row here; SearchResultAdapter inflates the same layout
            // without touching this button.
            this.moreButton.setVisibility(View.VISIBLE);
        }
    }

    public OutputAdapter(OutputActivity activity, ArrayList<CheckedItem> items) {
        this.items = items;
        this.activity = activity;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int heightPixels = displaymetrics.heightPixels;
        int widthPixels = displaymetrics.widthPixels;
        items.size();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and drops any part below a second.
     * Example: 75000 gives 75 s, 0 h, 1 min and 15 s, so it returns "01:15"; 5000 gives "0:05";
     * 3725000 gives 1 h, 62 - 60 = 2 min and 3725 - 3600 - 120 = 5 s, so it returns "1:02:05".
     */
    public String formatDuration(long millis) {
        int totalSeconds = (int) (millis / 1000);
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) - (hours * 60);
        int seconds = (totalSeconds - (hours * 3600)) - (minutes * 60);
        // Minutes get two digits only when there are no hours; under a minute they show as a
        // single 0.
        if (hours == 0 && minutes != 0) {
            return String.format("%02d:%02d", minutes, seconds);
        }
        if (minutes == 0 && hours == 0) {
            return String.format("%d:%02d", minutes, seconds);
        }
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    public void deleteVideo(String path) {
        // Removes the MediaStore row whose _data column equals the path, then removes the file
        // itself if it is still on disk.
        this.activity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    public void confirmDelete(final String path, final int position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
        alertDialogBuilder.setTitle("Delete");
        alertDialogBuilder.setMessage("This Video will be deleted");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OutputAdapter.this.deleteVideo(path);
                // The entry is removed before notifyItemRemoved, so the count the RecyclerView
                // reads afterwards already matches.
                OutputAdapter.this.items.remove(position);
                OutputAdapter.this.notifyItemRemoved(position);
                // Rows from the removed position onward are rebound, so their click and menu
                // listeners capture their new positions instead of the shifted ones.
                OutputAdapter.this.notifyItemRangeChanged(position, OutputAdapter.this.items.size());
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.create().show();
    }

    @Override
    public int getItemViewType(int position) {
        // Checked items report AD_TYPE, but onCreateViewHolder ignores the type, so both kinds get
        // an OutputViewHolder and bind the same way.
        if (this.items.get(position).isChecked()) {
            return this.AD_TYPE;
        }
        return this.ITEM_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OutputViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final OutputViewHolder fvh = (OutputViewHolder) holder;
        fvh.title.setText(this.items.get(position).getItem().getThumbnail());
        // The click listener checks this tag before acting.
        fvh.itemView.setTag("item");
        try {
            // The label holds the duration in milliseconds as text; a label that is missing or not
            // numeric throws, and the duration is left blank.
            fvh.duration.setText(formatDuration(Long.parseLong(this.items.get(position).getItem().getLabel())));
        } catch (Exception e) {
            fvh.duration.setText("");
        }
        Glide.with(this.activity).load("file://" + this.items.get(position).getItem().getPath()).placeholder(R.drawable.gallery).error(R.drawable.gallery).override(270, 180).centerCrop().dontAnimate().skipMemoryCache(false).into(fvh.thumbnail);
        fvh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fvh.itemView.getTag().equals("item")) {
                    long playTimeMillis = 0;
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(OutputAdapter.this.items.get(position).getItem().getPath());
                        // Any failure to open the file or parse its metadata leaves playTimeMillis
                        // at 0, which falls through to the short-video dialog.
                        playTimeMillis = Long.parseLong(retriever.extractMetadata(9));
                        retriever.release();
                    } catch (Exception e) {
                    }
                    // Only videos of at least one second are opened.
                    if (playTimeMillis >= 1000) {
                        Intent intent = new Intent(OutputAdapter.this.activity, ViewVideoActivity.class);
                        intent.putExtra("path", OutputAdapter.this.items.get(position).getItem().getPath());
                        OutputAdapter.this.activity.startActivity(intent);
                        return;
                    }
                    OutputAdapter.this.showShortVideoDialog();
                }
            }
        });
        fvh.moreButton.setOnClickListener(new MoreButtonListener(this, fvh, position));
    }

    public void shareVideo(final String path) {
        // new Handler() uses the calling thread's looper, so the share runs after the current
        // click callback returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, OutputAdapter.this.activity.getApplicationContext().getResources().getString(R.string.app_name));
                shareIntent.setType("video/mp4");
                // The file goes out as a content URI of the app's FileProvider, as ViewVideoActivity shares it.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(OutputAdapter.this.activity, "com.bravarel.audio.video.mixer.provider", new File(path)));
                try {
                    // When no app can take the intent, the exception is dropped and nothing is
                    // shown.
                    OutputAdapter.this.activity.startActivity(Intent.createChooser(shareIntent, "Upload file via:"));
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }

    public void showShortVideoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("Info");
        builder.setMessage("Video should be more than 1 second.");
        // Not cancelable, so the dialog closes only through its Ok button.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }
}
