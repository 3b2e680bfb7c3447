/*
 * Handles the choice made in a row's popup menu, reaching the OutputAdapter and row position
 * through the MoreButtonListener that built it. Delete asks for confirmation, edit opens the
 * player for videos of at least one second, and share hands the path to the adapter's share flow.
 */
package com.bravarel.audio.video.adapter;

import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.bravarel.audio.video.R;
import com.bravarel.audio.video.media.model.CheckedItem;
import com.bravarel.audio.video.media.util.PlayerLauncher;

class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final MoreButtonListener listener;

    MenuItemListener(MoreButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemDelete:
                // Deletion goes through the adapter's confirmation dialog, which removes the file
                // and the row only on OK.
                listener.adapter.confirmDelete(listener.adapter.items.get(listener.position).getItem().path, listener.position);
                return true;
            case R.id.itemEdit:
                CheckedItem checkedItem = listener.adapter.items.get(listener.position);
                // A checked item ignores edit but still consumes the click.
                if (!checkedItem.isChecked()) {
                    long duration=0;
                    // If opening the file or parsing its duration fails, duration stays 0 and the
                    // short-video dialog shows instead.
                    try{
                        MediaMetadataRetriever retriever =new MediaMetadataRetriever();
                        retriever.setDataSource(listener.adapter.items.get(listener.position).getItem().getPath());
                        duration = Long.parseLong( retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) );
                        retriever.release();
                    }catch(Exception e)
                    {
                    }

                    if (duration>=1000) {
                        String orgvideoPath = listener.adapter.items.get(listener.position).getItem().getPath();
                        PlayerLauncher.launchPlayer(orgvideoPath, listener.position, listener.adapter.activity);
                    } else {
                        listener.adapter.showShortVideoDialog();
                    }
                }
                return true;
            case R.id.itemShare:
                listener.adapter.shareVideo(listener.adapter.items.get(listener.position).getItem().path);
                return true;
            // Any other item id returns false, marking the click as not handled.
            default:
                return false;
        }
    }
}
