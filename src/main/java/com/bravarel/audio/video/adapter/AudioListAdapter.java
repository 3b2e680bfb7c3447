/*
 * Lists audio tracks in a RecyclerView, plays the tapped track through one shared MediaPlayer, and
 * lets the user pick a start and end range to send on for cutting. A row tap loads and starts the
 * track, stores its index in selectedPosition and rebinds every row, so only that row expands with
 * a range seekbar, a play/pause button and an add action. The seekbar writes the shared
 * startPosition and endPosition. The view holder's polling runnable uses them to pause playback at
 * the range end, and the add action passes them to AudioActivity. Filtering swaps displayedItems
 * for a subset of allItems and resets both playback and selection.
 */
package com.bravarel.audio.video.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravarel.audio.video.R;
import com.bravarel.audio.video.media.model.Track;
import com.bravarel.audio.video.mixer.Activity.AudioActivity;
import com.bravarel.audio.video.mixer.Utils.AppConstants;
import com.bravarel.audio.video.mixer.Utils.TimeFormatter;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioViewHolder> implements Filterable {
    Context context;
    /**
     * The list currently bound to rows; the filter replaces it, while allItems keeps the full list
     * the constructor received.
     */
    ArrayList<Track> displayedItems;
    public ArrayList<Track> allItems;
    /**
     * No adapter position is negative, so -200 means no row is expanded; the filter sets it back
     * to this value.
     */
    public int selectedPosition = -200;
    /**
     * Created on the thread that builds the adapter and shared by every holder's progress polling.
     */
    public Handler handler = new Handler();
    /**
     * A single player for all rows; tapping another row stops and resets it before loading the new
     * path.
     */
    public MediaPlayer mediaPlayer;
    String playMode = "single";
    /**
     * Range bounds in player milliseconds, shared by all rows; the seekbar sets both, and binding
     * the selected row resets endPosition to the full duration.
     */
    long startPosition = 0,endPosition;
    TimeFormatter timeFormatter;

    private HashMap<String, Boolean> selectionMap = null;

    public AudioListAdapter(Context context, ArrayList<Track> arrayList) {
        this.context = context;
        this.displayedItems = arrayList;
        this.allItems = arrayList;
        this.mediaPlayer = new MediaPlayer();
        timeFormatter = new TimeFormatter();
        this.selectionMap = new HashMap<>();
        selectionMap.put("default", false);
    }

    @Override
    public int getItemCount() {
        ArrayList<Track> arrayList = this.displayedItems;
        if (arrayList != null) {
            return arrayList.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull AudioListAdapter.AudioViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        try {
            // Any exception while reading the track at this position shows "Unknown" for both name
            // and artist.
            holder.artistView.setText(this.displayedItems.get(position).getArtist());
            holder.nameView.setText(this.displayedItems.get(position).getTitle());
        } catch (Exception unused) {
            holder.nameView.setText("Unknown");
            holder.artistView.setText("Unknown");
        }

        // Only the row matching selectedPosition gets the seek and add controls and the highlight
        // colour; all other rows are collapsed in the else branch.
        if (position == selectedPosition) {
            holder.seekLayout.setVisibility(View.VISIBLE);
            holder.addLayout.setVisibility(View.VISIBLE);
            holder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.selected_color));

            CrystalRangeSeekbar rangeSeekbar = (CrystalRangeSeekbar) holder.itemView.findViewById(R.id.rangeSeekbar);

            Log.d("endTime11111:  " + mediaPlayer.getDuration(), "endTime: " + mediaPlayer.getDuration());
            if (mediaPlayer != null) {

                rangeSeekbar.setMinValue(0);
                // The seekbar spans 0 to the loaded track's duration, so its values are player
                // milliseconds and can be passed straight to seekTo.
                rangeSeekbar.setMaxValue(mediaPlayer.getDuration());
                endPosition = mediaPlayer.getDuration();
                Log.d("endTime:  " + endPosition, "endTime: " + mediaPlayer.getDuration());
                // Starts polling at once, so playback that began in the row tap already stops at
                // endPosition.
                holder.startProgressUpdates();

            }
            // Toggles pause and resume on the shared player; resuming restarts polling so the
            // range end is enforced again.
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mediaPlayer == null) {
                        return;
                    }
                    if (mediaPlayer.isPlaying()) {
                        holder.playButton.setBackgroundResource(R.drawable.play_audio);
                        mediaPlayer.pause();
                        return;
                    }
                    mediaPlayer.start();
                    holder.playButton.setBackgroundResource(R.drawable.pause_audio);
                    holder.startProgressUpdates();
                }
            });

            if (mediaPlayer != null) {
                // Restores the play icon when the track ends; each bind of the selected row
                // registers a fresh listener for that holder.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        holder.playButton.setBackgroundResource(R.drawable.play_audio);
                    }
                });
            }


            TextView tv_min = (TextView) holder.itemView.findViewById(R.id.tv_min);
            TextView tv_max = (TextView) holder.itemView.findViewById(R.id.tv_max);
            TextView tv_diff = (TextView) holder.itemView.findViewById(R.id.tv_diff);


            // Fires while the thumbs move: the labels show the new bounds and their difference,
            // e.g. min 15000 and max 75000 give a 60000 ms length, and both shared bounds are
            // updated.
            rangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
                @Override
                public void valueChanged(Number minValue, Number maxValue) {
                    Log.d("number111: " + minValue, "number2222: " + maxValue);
                    tv_min.setText(String.valueOf(timeFormatter.formatDuration(minValue.longValue())));
                    tv_max.setText(String.valueOf(timeFormatter.formatDuration(maxValue.longValue())));
                    startPosition = minValue.longValue();
                    endPosition = maxValue.longValue();
                    Log.d("", "");
                    tv_diff.setText(String.valueOf(timeFormatter.formatDuration(maxValue.longValue() - minValue.intValue())));
                }
            });

            // On release, playback jumps to the new range start; a failing seek is ignored.
            rangeSeekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
                @Override
                public void finalValue(Number minValue, Number maxValue) {
                    Log.d("CRS=>", minValue + " : " + maxValue);
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.seekTo(minValue.intValue());
                        } catch (Exception ex) {
                        }
                    }
                }
            });
        } else {
            holder.seekLayout.setVisibility(View.GONE);
            holder.addLayout.setVisibility(View.GONE);
            holder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // Row tap: stop and reset the player, load this track's path, prepare and start it
        // synchronously, then mark the row selected and rebind all rows so the old selection
        // collapses.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.stop();
                        mediaPlayer.reset();

                    } catch (Exception unused) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                }
                try {
                    Log.d("aud111: " + displayedItems.get(position).getPath(), "aud222: " + displayedItems.get(position).getPath());
                    // The chosen path is also stored globally in AppConstants before it is handed
                    // to the player.
                    AppConstants.audioTempPath = displayedItems.get(position).getPath();
                    mediaPlayer.setDataSource(displayedItems.get(position).getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even if setDataSource failed; failures in prepare or start are only logged.
                try {
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                selectedPosition = position;
                // All rows are rebound, not just the old and new selection, so every row's
                // expanded state follows selectedPosition.
                notifyItemRangeChanged(0, displayedItems.size());
            }
        });
        // Requires the adapter's context to be an AudioActivity; the bounds are passed as decimal
        // millisecond strings together with the title, path and playMode.
        holder.addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((AudioActivity) context).startCutting(
                        displayedItems.get(position).getTitle(),
                        displayedItems.get(position).getPath(),
                        playMode,
                        "" + startPosition,
                        "" + endPosition
                );



            }
        });
    }


    @NonNull
    @Override
    public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the item_song layout, inflated with the adapter's own context.
        return new AudioViewHolder(LayoutInflater.from(context).inflate(R.layout.item_song, parent, false));
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList<Track> arrayList;
                String lowerCase = charSequence.toString().toLowerCase();
                // An empty query restores the full list; otherwise a track matches when its
                // artist, title or album contains the query, ignoring case.
                if (lowerCase.isEmpty()) {
                    arrayList = AudioListAdapter.this.allItems;
                } else {
                    ArrayList<Track> arrayList2 = new ArrayList<>();
                    Iterator<Track> it = AudioListAdapter.this.allItems.iterator();
                    while (it.hasNext()) {
                        Track next = it.next();
                        if (next.getArtist().toLowerCase().contains(lowerCase) || next.getTitle().toLowerCase().contains(lowerCase) || next.getAlbum().toLowerCase().contains(lowerCase)) {
                            arrayList2.add(next);
                        }
                    }
                    arrayList = arrayList2;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = arrayList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Positions in the new list differ from the old ones, so playback is stopped and
                // the selection cleared before a full rebind.
                AudioListAdapter.this.displayedItems = (ArrayList) filterResults.values;
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                    selectedPosition = -200;
                    notifyDataSetChanged();
                } catch (Exception unused) {
                }
            }
        };
    }

    /**
     * Caches the row's views; the runnable and startProgressUpdates read the adapter's shared
     * player, handler and range bounds.
     */
    public class AudioViewHolder extends RecyclerView.ViewHolder{
        TextView nameView,artistView;
        RelativeLayout rowLayout;
        LinearLayout seekLayout,addLayout;
        Button playButton;

        public AudioViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.inflate_allsong_textsongname);
            artistView = (TextView) itemView.findViewById(R.id.inflate_allsong_textsongArtisName);
            ImageView thumbView = (ImageView) itemView.findViewById(R.id.inflate_allsong_imgSongThumb);
            rowLayout = (RelativeLayout)itemView.findViewById(R.id.inflate_allsong_row);
            seekLayout = (LinearLayout)itemView.findViewById(R.id.linear_seek);
            addLayout = (LinearLayout)itemView.findViewById(R.id.linear_add_audio);
            playButton = (Button)itemView.findViewById(R.id.btn_play_pause);
        }

        // Polls playback and pauses at the range end, rewinding to the range start.
        Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                try {
                    // Reposts itself every 100 ms while the position is at or before endPosition;
                    // once past it, playback pauses, rewinds to startPosition and polling ends
                    // until restarted.
                    if (mediaPlayer.getCurrentPosition() <= endPosition) {
                        handler.postDelayed(this, 100);
                    } else {
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                            mediaPlayer.seekTo((int) startPosition);
                            playButton.setBackgroundResource(R.drawable.play_audio);
                        }
                    }
                } catch (Exception unused){

                }
            }
        };

        /**
         * Each call posts the runnable once more on the adapter's shared handler, and the first
         * check runs after 100 ms.
         */
        public void startProgressUpdates() {
            AudioListAdapter.this.handler.postDelayed(this.progressUpdater, 100);
        }
    }
}
