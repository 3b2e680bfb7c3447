/*
 * Shows every video in the external media store and narrows the list as the user types.
 * loadAllVideos fills two parallel lists from one query: plain MediaOption objects, and
 * CheckedItem wrappers around the same objects, unchecked. setupSearchView hands both lists to
 * SearchResultAdapter and sends the full current text of the search box to the adapter's filter on
 * every change. onCreate loads before setting up the view so the adapter is built over filled
 * lists.
 */
package com.bravarel.audio.video.mixer.Activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravarel.audio.video.R;
import com.bravarel.audio.video.adapter.SearchResultAdapter;
import com.bravarel.audio.video.media.model.AppSetup;
import com.bravarel.audio.video.media.model.CheckedItem;
import com.bravarel.audio.video.media.model.MediaOption;

import java.util.ArrayList;
import java.util.List;

public class SearchVideoActivity extends AppCompatActivity {
    public SearchResultAdapter searchAdapter;
    RecyclerView recyclerView;
    EditText searchInput;
    Toolbar toolbar;
    /**
     * Kept in step with selectableVideos: entry i here is the media object wrapped by entry i
     * there.
     */
    public List<MediaOption> mediaItems = new ArrayList<>();
    ArrayList<CheckedItem> selectableVideos = new ArrayList<>();

    /**
     * Setup Toolbar
     */
    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Set up the search field and the result list
     */
    private void setupSearchView() {
        this.recyclerView = (RecyclerView) findViewById(R.id.rv_video);
        this.searchInput = (EditText) findViewById(R.id.edt_search);
        // The adapter gets both the plain list and the checkable wrappers, in the same order.
        this.searchAdapter = new SearchResultAdapter(this.mediaItems, this, this.selectableVideos);
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        this.recyclerView.setAdapter(this.searchAdapter);
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters with the whole current text, not just the changed
                // characters; clearing the box filters with an empty string.
                SearchVideoActivity.this.searchAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSetup.init(this);
        setContentView(R.layout.activity_searchvideo);
        setupToolbar();
        // Runs right after setContentView, and only has an effect if some view already holds
        // focus.
        hideKeyboard();
        loadAllVideos();
        setupSearchView();
    }

    public void loadAllVideos() {
        // Columns are read by position below: 0 path, 1 display name, 2 date_added, 3 duration, 5
        // size; title at 4 is requested but not read. With no selection and no sort order, the
        // provider's default order is used.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "_display_name", "date_added", "duration", "title", "_size"}, null, null, null);
        // A null cursor leaves both lists empty, so the screen shows no results.
        if (cursor != null) {
            cursor.getCount();
            while (cursor.moveToNext()) {
                MediaOption media = new MediaOption();
                String path = cursor.getString(0);
                String thumb = cursor.getString(1);
                // The date_added value is stored as the hint.
                String hint = cursor.getString(2);
                String duration = cursor.getString(3);
                String size = cursor.getString(5);
                media.setPath(path);
                media.setThumbnail(thumb);
                media.setHint(hint);
                media.setLabel(duration);
                media.setDescription(size);
                this.mediaItems.add(media);
                this.selectableVideos.add(new CheckedItem(media, false));
            }
            cursor.close();
        }
    }


    /**
     * Hides the soft keyboard for the focused view's window; with nothing focused it does nothing.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
