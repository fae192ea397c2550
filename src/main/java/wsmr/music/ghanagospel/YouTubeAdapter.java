/*
 * Lists the videos of a cursor that has title and video_id columns. Binding and taps both move the
 * shared cursor to their own row before reading it. A tap opens the video's watch page through
 * ACTION_VIEW. A null cursor shows no rows.
 */
package wsmr.music.ghanagospel;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a video of the cursor: its title. A tap opens the video on YouTube.
 */
public class YouTubeAdapter extends RecyclerView.Adapter<YouTubeAdapter.VideoViewHolder> {
    /**
     * Null until the first changeCursor, and the list is empty while it is.
     */
    private Cursor cursor;

    /**
     * Shows the rows of the given cursor; the loader that made it closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_row, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        cursor.moveToPosition(position);
        // Throws IllegalArgumentException when the cursor lacks a title column.
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    final class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;

        VideoViewHolder(View itemView) {
            super(itemView);
            // The row layout's root must itself be a TextView, or this cast fails.
            title = (TextView) itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            cursor.moveToPosition(getAdapterPosition());
            String videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
        }
    }
}
