package wsmr.music.ghanagospel;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

// SKELETON: the YouTube issue fills it.
public class YouTubeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public void changeCursor(Cursor cursor) {}
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
    @Override public int getItemCount() { return 0; }
}
