/*
 * Shows media folders as rows, each with the folder's name and a Glide thumbnail loaded from the
 * FileItem's path, and opens VideoActivity for a tapped folder. The adapter keeps a reference to
 * the list it is given and reads it on every count and bind, so changes to that list show after a
 * notify call.
 */
package com.bravarel.audio.video.adapter;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravarel.audio.video.R;
import com.bravarel.audio.video.media.model.FileItem;
import com.bravarel.audio.video.mixer.Activity.BucketActivity;
import com.bravarel.audio.video.mixer.Activity.VideoActivity;

import java.util.ArrayList;

public class BucketFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private int AD_TYPE = 2;
    public BucketActivity activity;
    ArrayList<FileItem> items;
    private int ITEM_TYPE = 1;


    public class BucketViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView thumbnail;

        /**
         * The holder looks up its title and image views once, so binding only sets their contents.
         */
        public BucketViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            this.title = (TextView) itemLayoutView.findViewById(R.id.title);
            this.thumbnail = (ImageView) itemLayoutView.findViewById(R.id.image);

        }
    }

    public BucketFolderAdapter(BucketActivity activity, ArrayList<FileItem> items) {
        this.items = items;
        this.activity = activity;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int heightPixels = displaymetrics.heightPixels;
        int widthPixels = displaymetrics.widthPixels;
        items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder ignores the view type and inflates item_bucket_list for every row.
        return this.ITEM_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BucketViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bucket_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A holder of AD_TYPE is logged with its position and gets no text, image or click
        // listener.
        if (holder.getItemViewType() == this.AD_TYPE) {
            Log.e("FolderViewAdapter", "AD_TYPE null position==" + position);
            return;
        }
        final BucketViewHolder fvh = (BucketViewHolder) holder;
        fvh.title.setText(this.items.get(position).getName());
        Glide.with(this.activity).load("file://" + this.items.get(position).getPath()).placeholder(R.drawable.gallery).error(R.drawable.gallery).override(270, 180).centerCrop().into(fvh.thumbnail);
        fvh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an item that is not selected opens VideoActivity, which receives the folder
                // name under the bucketName extra; the position is the one captured at bind time.
                if (!BucketFolderAdapter.this.items.get(position).isSelected()) {
                    Intent intent = new Intent(BucketFolderAdapter.this.activity, VideoActivity.class);
                    intent.putExtra("bucketName", BucketFolderAdapter.this.items.get(position).getName());
                    BucketFolderAdapter.this.activity.startActivity(intent);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
