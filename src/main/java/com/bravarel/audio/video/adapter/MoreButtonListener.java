/*
 * Opens the custom popup menu anchored at a row's more button and passes itself to
 * MenuItemListener, so the chosen action can reach the adapter, holder and position captured when
 * the row was bound.
 */
package com.bravarel.audio.video.adapter;

import android.view.View;
import android.widget.PopupMenu;

import com.bravarel.audio.video.R;

class MoreButtonListener implements View.OnClickListener {
    final OutputAdapter adapter;
    final OutputAdapter.OutputViewHolder holder;
    final int position;

    MoreButtonListener(OutputAdapter adapter, OutputAdapter.OutputViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popup = new PopupMenu(adapter.activity, holder.moreButton);
        popup.inflate(R.menu.custom_menu);
        popup.setOnMenuItemClickListener(new MenuItemListener(this));
        popup.show();
    }
}
