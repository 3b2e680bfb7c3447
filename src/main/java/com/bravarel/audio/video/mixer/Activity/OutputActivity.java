/*
 * Lists the videos of one media-store folder, named by the "bucketName" intent extra, newest
 * first, in a single-column list with dividers; the toolbar's back arrow finishes the activity.
 * onCreate fills the videos list through loadVideos before setupRecyclerView hands that same list
 * object to OutputAdapter. The search icon from the layout is hidden on this screen.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravarel.audio.video.R;
import com.bravarel.audio.video.adapter.OutputAdapter;
import com.bravarel.audio.video.media.model.AppSetup;
import com.bravarel.audio.video.media.model.CheckedItem;
import com.bravarel.audio.video.media.model.MediaOption;

import java.util.ArrayList;

public class OutputActivity extends AppCompatActivity {

    /**
     * loadVideos picks columns by position in this array: 0 is the display name, 1 the file path,
     * 2 the duration and 3 the size. Reordering the array changes which value each MediaOption
     * setter receives.
     */
    private final String[] projection = {"_display_name", "_data", "duration", "_size"};
    private ImageView searchImage;
    String bucketName;
    Toolbar toolbar;
    OutputAdapter videoAdapter;
    RecyclerView recyclerView;

    /**
     * Shared by loadVideos, which clears and refills it, and the adapter, which is given this list
     * object.
     */
    public ArrayList<CheckedItem> videos = new ArrayList<>();

    /**
     * Set up the video list
     */
    private void setupRecyclerView() {
        this.recyclerView = (RecyclerView) findViewById(R.id.rv_video);
        this.videoAdapter = new OutputAdapter(this, this.videos);

        this.searchImage = (ImageView) findViewById(R.id.img_search);
        // activity_video is also the VideoActivity layout, where this icon opens search; GONE
        // removes it from layout here as well as hiding it.
        this.searchImage.setVisibility(View.GONE);

        // One span makes the grid a plain vertical list.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        this.recyclerView.setAdapter(this.videoAdapter);
    }

    /**
     * Setup Toolbar
     */
    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("My Studio");
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Queries videos whose bucket_display_name equals name, sorted by date_added ascending, then
     * walks from the last row back to the first so the list ends up newest first: rows added at
     * 100, 200 and 300 become 300, 200, 100. On an empty result moveToLast returns false and the
     * loop is skipped. The display name goes in as the thumbnail, the duration as the label and
     * the size as the description, all as strings, each wrapped unchecked.
     */
    public void loadVideos(String name) {
        // Clearing first keeps a repeated call from appending the folder's rows a second time.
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
        setContentView(R.layout.activity_video);
        AppSetup.init(this);
        // The folder name must be read before loadVideos, which filters on it.
        this.bucketName = getIntent().getStringExtra("bucketName");
        loadVideos(this.bucketName);
        setupToolbar();
        // Runs after loadVideos so the adapter is built over the filled list.
        setupRecyclerView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
