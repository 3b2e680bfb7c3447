/*
 * Lists the videos of one media-store folder, named by the "bucketName" extra, newest first, and
 * titles the toolbar with that folder name. The search icon opens SearchVideoActivity, which
 * searches all videos. onCreate sets up the toolbar, loads the folder's rows into videos, then
 * builds VideoListAdapter over that list. An exception while loading is printed, and the screen
 * still opens with whatever rows were added before it.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravarel.audio.video.R;
import com.bravarel.audio.video.adapter.VideoListAdapter;
import com.bravarel.audio.video.media.model.AppSetup;
import com.bravarel.audio.video.media.model.CheckedItem;
import com.bravarel.audio.video.media.model.MediaOption;

import java.util.ArrayList;

public class VideoActivity extends AppCompatActivity {
    /**
     * loadVideos picks columns by position in this array: 0 display name, 1 file path, 2 duration,
     * 3 size. Reordering it changes which value each setter receives.
     */
    private final String[] projection = {"_display_name", "_data", "duration", "_size"};
    private ImageView searchImage;
    String bucketName;
    Toolbar toolbar;
    VideoListAdapter videoAdapter;
    RecyclerView recyclerView;
    /**
     * Filled by loadVideos and passed as this same list object to the adapter.
     */
    ArrayList<CheckedItem> videos = new ArrayList<>();

    /**
     * Set up the video list
     */
    private void setupRecyclerView() {
        this.recyclerView = (RecyclerView) findViewById(R.id.rv_video);
        this.videoAdapter = new VideoListAdapter(this, this.videos);
        this.searchImage = (ImageView) findViewById(R.id.img_search);
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setAdapter(this.videoAdapter);
        // Search does not depend on the current folder; it opens a screen over every video.
        this.searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoActivity.this.startActivity(new Intent(VideoActivity.this, SearchVideoActivity.class));
            }
        });
    }

    /**
     * Setup Toolbar
     */
    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Uses bucketName, so onCreate must read the extra before calling this.
        getSupportActionBar().setTitle(this.bucketName);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Selects rows whose bucket_display_name equals name, sorted by date_added ascending, and
     * walks from the last row to the first, so items added at 10, 20 and 30 are listed 30, 20, 10.
     * An empty result makes moveToLast false and adds nothing. Each row is wrapped unchecked, with
     * the display name as the thumbnail, the duration as the label and the size as the
     * description.
     */
    public void loadVideos(String name) {
        // Clearing first keeps a repeated call from duplicating rows.
        this.videos.clear();
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, this.projection, "bucket_display_name =?", new String[]{name}, "date_added");
        if (cursor.moveToLast()) {
            do {
                MediaOption media = new MediaOption();
                String path = cursor.getString(cursor.getColumnIndex(this.projection[1]));
                String thumb = cursor.getString(cursor.getColumnIndex(this.projection[0]));
                String duration = cursor.getString(cursor.getColumnIndex(this.projection[2]));
                String size = cursor.getString(cursor.getColumnIndex(this.projection[3]));
                media.setThumbnail(thumb);
                media.setPath(path);
                media.setLabel(duration);
                media.setDescription(size);
                this.videos.add(new CheckedItem(media, false));
            } while (cursor.moveToPrevious());
        }
        cursor.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSetup.init(this);
        setContentView(R.layout.activity_video);
        this.bucketName = getIntent().getStringExtra("bucketName");
        setupToolbar();
        try {
            // A failure during the query or row reads is only printed, so the list is built from
            // whatever rows were added before it.
            loadVideos(this.bucketName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Built after loading so the adapter starts with the folder's rows.
        setupRecyclerView();
    }
}
