/*
 * Queries MediaStore videos on create, keeps one FileItem per folder in buckets, and hands that
 * list to BucketFolderAdapter in a one-column grid with dividers. loadBuckets clears and refills
 * the same list object, so an adapter over it sees new rows once notified. onCreate builds the
 * adapter only after the first load.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravarel.audio.video.R;
import com.bravarel.audio.video.adapter.BucketFolderAdapter;
import com.bravarel.audio.video.media.model.FileItem;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists the video folders (MediaStore buckets), one row each with the bucket's newest video as
 * thumbnail. A tap opens VideoActivity for that bucket.
 */
public class BucketActivity extends AppCompatActivity {
    /**
     * Index 0 is read as the folder name and index 1 as the file path; loadBuckets depends on this
     * order.
     */
    private final String[] projection = {"bucket_display_name", "_data"};
    Toolbar toolbar;
    BucketFolderAdapter folderAdapter;
    RecyclerView recyclerView;
    ArrayList<FileItem> buckets = new ArrayList<>();

    /**
     * Setup Toolbar
     */
    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(this.toolbar);
        // Non-null here because the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Videos");
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Rebuilds the list with one FileItem per bucket: name is bucket_display_name, path the
     * bucket's newest video.
     */
    public void loadBuckets() {
        this.buckets.clear();
        // Names already seen; add returns false for a repeat, so each bucket yields only its
        // first, newest, row.
        HashSet<String> names = new HashSet<>();
        // Sorted by date_added ascending and read from the last row back, so the first row met
        // for each bucket is its newest video.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, this.projection, null, null, "date_added");
        // moveToLast is false on an empty result, which leaves buckets empty.
        if (cursor.moveToLast()) {
            do {
                String name = cursor.getString(cursor.getColumnIndex(this.projection[0]));
                // E.g. rows A/old, B/mid, A/new read backwards: A is added with new, then B with
                // mid, and A/old is skipped.
                if (names.add(name)) {
                    this.buckets.add(new FileItem(name, cursor.getString(cursor.getColumnIndex(this.projection[1])), false));
                }
            } while (cursor.moveToPrevious());
        }
        cursor.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bucket);
        setupToolbar();
        loadBuckets();
        // Built after loading, over the filled list.
        this.recyclerView = (RecyclerView) findViewById(R.id.rv_bucket);
        this.folderAdapter = new BucketFolderAdapter(this, this.buckets);
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        this.recyclerView.setAdapter(this.folderAdapter);
    }
}
