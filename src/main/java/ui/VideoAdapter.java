/*
 * Shows a list that mixes date headers and videos as two view types, and keeps the selected videos
 * for the action mode. The caller replaces the whole list with setVideos, toggles or bulk-selects
 * videos, and switches selectionActive; each such change rebinds every row through
 * notifyDataSetChanged. Video cells read the shared selection and selectionActive while binding
 * and pass taps, long presses and menu taps to the item listener. Counting and select-all work on
 * videos only, skipping headers.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.a4u.vdffb.R;
import com.a4u.vdffb.model.Video;

import java.util.ArrayList;
import java.util.List;

import app.videos.VideoUtils;

/**
 * The My files grid: date headers and video cells, with the selection of the action mode.
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_VIDEO = 1;

    /**
     * Receives cell taps; the long-click result goes back to the view as whether the press was
     * consumed.
     */
    public interface VideoItemListener {
        void onVideoClick(Video video);

        void onMenuClick(ImageView menu, Video video);

        boolean onVideoLongClick(Video video);
    }

    public interface VideoDataListener {
        void onAdsStateChanged(boolean adsEnabled);
    }

    public final LayoutInflater inflater;
    public final List<Video> items = new ArrayList<>();
    /**
     * Matched by Video equality, which is by id, so a reloaded list of new objects still keeps
     * earlier selections.
     */
    public final List<Video> selectedVideos = new ArrayList<>();
    public VideoItemListener itemListener;
    public VideoDataListener dataListener;
    public boolean selectionActive;

    public VideoAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItemListener(VideoItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setDataListener(VideoDataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setVideos(List<Video> videos) {
        items.clear();
        items.addAll(videos);
        // Selected videos that are gone from the new list are dropped.
        selectedVideos.retainAll(items);
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        // Headers alone do not count: a list holding only headers is empty.
        return getVideos().isEmpty();
    }

    public boolean isHeader(int position) {
        return items.get(position).isHeader();
    }

    /**
     * Builds a new list on every call, so its cost grows with the list and changing it leaves
     * items untouched.
     */
    public List<Video> getVideos() {
        List<Video> videos = new ArrayList<>();
        for (Video item : items) {
            if (!item.isHeader()) videos.add(item);
        }
        return videos;
    }

    public void toggleVideo(Video video) {
        // remove returns false when the video was not selected, so one call flips its membership
        // and never adds it twice.
        if (!selectedVideos.remove(video)) {
            selectedVideos.add(video);
        }
        notifyDataSetChanged();
    }

    public List<Video> getSelectedVideos() {
        // Returns the live list, so later toggles show through it.
        return selectedVideos;
    }

    /**
     * Selects every video, or deselects them all when all are selected already.
     */
    public void selectAll() {
        // E.g. with 2 of 3 videos selected, isAllSelected is false and all 3 get selected; a
        // second call then clears them.
        setAllSelected(!isAllSelected());
    }

    public boolean isAllSelected() {
        // Compares counts only: 3 videos with 3 selected is all, and an empty list is never all
        // selected.
        return !isEmpty() && selectedVideos.size() == getVideos().size();
    }

    public void setAllSelected(boolean allSelected) {
        // Clearing first makes the result exact whatever was selected before.
        selectedVideos.clear();
        if (allSelected) {
            selectedVideos.addAll(getVideos());
        }
        notifyDataSetChanged();
    }

    public void setSelectionActive(boolean selectionActive) {
        this.selectionActive = selectionActive;
        notifyDataSetChanged();
    }

    public void enableAds() {
        notifyDataSetChanged();
    }

    /**
     * Ads going off, or the view with them, also drops the selection.
     */
    public void disableAds() {
        setAllSelected(false);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type follows the item's header flag, so each position's holder class matches what
        // onBindViewHolder casts to.
        return isHeader(position) ? TYPE_HEADER : TYPE_VIDEO;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.item_video_header, parent, false));
        }
        return new VideoHolder(inflater.inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Video item = items.get(position);
        // Dispatching by holder class works because onCreateViewHolder makes a HeaderHolder
        // exactly for the header type.
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).tvHeader.setText(item.getName());
        } else {
            ((VideoHolder) holder).bind(item);
        }
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public final TextView tvHeader;

        public HeaderHolder(@NonNull View itemView) {
            super(itemView);
            tvHeader = itemView.findViewById(R.id.tv_header);
        }
    }

    /**
     * Inner rather than static because binding reads the adapter's selection, its selectionActive
     * flag and its item listener.
     */
    public class VideoHolder extends RecyclerView.ViewHolder {
        public final TextView tvName;
        public final TextView tvDuration;
        public final ImageView ivMenu;

        public VideoHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvDuration = itemView.findViewById(R.id.tv_duration);
            ivMenu = itemView.findViewById(R.id.iv_menu);
        }

        public void bind(Video video) {
            tvName.setText(video.getName());
            tvDuration.setText(VideoUtils.formatDuration(video.getDuration()));
            // A selected video's cell is drawn activated while the action mode is on.
            itemView.setActivated(selectionActive && selectedVideos.contains(video));
            // Listeners are set again on each bind with the video bound now, so a recycled cell
            // reports its current video; itemListener is read at tap time and must be set by then.
            itemView.setOnClickListener(v -> itemListener.onVideoClick(video));
            itemView.setOnLongClickListener(v -> itemListener.onVideoLongClick(video));
            ivMenu.setOnClickListener(v -> itemListener.onMenuClick(ivMenu, video));
        }
    }
}
