/*
 * Lists video items in a RecyclerView, showing each file path, a duration parsed from the item's
 * label, and a Glide thumbnail loaded from the file. Tapping an unchecked item reads the real
 * duration from the file with MediaMetadataRetriever. The item opens through PlayerLauncher if it
 * lasts at least one second; otherwise a dialog asks for a longer video. Checked items ignore
 * taps, and getItemViewType tells them apart, though every row inflates the same layout.
 */
package com.bravarel.audio.video.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravarel.audio.video.R;
import com.bravarel.audio.video.media.util.PlayerLauncher;
import com.bravarel.audio.video.media.model.CheckedItem;
import com.bravarel.audio.video.mixer.Activity.VideoActivity;

import java.util.ArrayList;

@SuppressLint({"SetTextI18n"})
public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private int viewTypeNormal = 1;
    private int viewTypeSelected = 2;
    public VideoActivity activity;
    ArrayList<CheckedItem> items;

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView thumbView;
        public TextView durationView;

        public VideoViewHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.thumbView = (ImageView) view.findViewById(R.id.image);
            this.durationView = (TextView) view.findViewById(R.id.duration);
        }
    }

    // Keeps the given list and activity; the activity also serves as the Glide context and the
    // dialog owner.
    public VideoListAdapter(VideoActivity videoActivity, ArrayList<CheckedItem> arrayList) {
        this.items = arrayList;
        this.activity = videoActivity;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        videoActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int heightPixels = displayMetrics.heightPixels;
        int widthPixels = displayMetrics.widthPixels;
        arrayList.size();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    // Turns milliseconds into a clock string, dropping any fraction of a second: 45000 gives
    // "0:45", 125000 gives "02:05", and 3725000 gives "1:02:05".
    public String formatDuration(long duration) {

        int totalSeconds = (int) (duration / 1000);
        int hours = totalSeconds / 3600;
        // Minutes left over after whole hours, e.g. 3725 s gives 62 - 60 = 2.
        int minutes = (totalSeconds / 60) - (hours * 60);
        int seconds = (totalSeconds - (hours * 3600)) - (minutes * 60);
        if (hours == 0 && minutes != 0) {
            return String.format("%02d:%02d", minutes, seconds);
        } else if (minutes == 0 && hours == 0) {
            return String.format("%d:%02d", minutes, seconds);
        } else {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Checked items report type 2 and others type 1; onCreateViewHolder ignores the type, so
        // both get the same holder.
        if (this.items.get(position).isChecked()) {
            return this.viewTypeSelected;
        }
        return this.viewTypeNormal;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        VideoViewHolder videoHolder = (VideoViewHolder) holder;
        // The item's label string is read as a duration in milliseconds. A missing or non-numeric
        // value leaves the duration blank.
        videoHolder.titleView.setText(this.items.get(position).getItem().getPath());
        try {
            videoHolder.durationView.setText(formatDuration(Long.parseLong(this.items.get(position).getItem().getLabel())));
        } catch (Exception e) {
            videoHolder.durationView.setText("");
        }
        // The thumbnail is loaded from the file path held in getPath().
        Glide.with(this.activity).load("file://" + this.items.get(position).getItem().getPath()).placeholder(R.drawable.gallery).error(R.drawable.gallery).override(270, 180).centerCrop().dontAnimate().skipMemoryCache(false).into(videoHolder.thumbView);
        // Only unchecked items react to a tap.
        videoHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!VideoListAdapter.this.items.get(position).isChecked()) {

                    long durationMs = 0;
                    try {

                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                        retriever.setDataSource(items.get(position).getItem().getPath());

                        // If the duration cannot be read or parsed, durationMs stays 0 and the
                        // short-video dialog is shown instead.
                        durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        retriever.release();

                    } catch (Exception e) {
                    }



                    // The one-second threshold is in milliseconds, so an 800 ms clip or an
                    // unreadable file shows the dialog.
                    if (durationMs >= 1000) {
                        // Passes the file path, the adapter position and the activity to the
                        // launcher.
                        PlayerLauncher.launchPlayer(VideoListAdapter.this.items.get(position).getItem().getPath(), position, VideoListAdapter.this.activity);
                    } else {
                        showShortVideoDialog();
                    }

                }
            }
        });
    }

    // Built as non-cancelable, so only the Ok button closes it.
    public void showShortVideoDialog(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
        builder1.setTitle("Info");
        builder1.setMessage("Video should be more than 1 second.");
        builder1.setCancelable(false);

        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alert11 = builder1.create();
        alert11.show();
    }
}
