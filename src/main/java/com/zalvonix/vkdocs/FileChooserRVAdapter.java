/*
 * Shows a directory's entries as rows with an icon, a name and a size or type line, and forwards
 * taps and long presses to the hosting activity through Callback. The entry array and the callback
 * are static, so the activity reads the same array by index when turning selected positions into
 * files. Size lines are computed once per directory in setFileDescriptions, both at construction
 * and in updateFilesList. Each ViewHolder fades its own highlight in or out, and onBindViewHolder
 * reads the activity's selection list back when rows are rebound.
 */
package com.zalvonix.vkdocs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

public class FileChooserRVAdapter extends RecyclerView.Adapter<FileChooserRVAdapter.ViewHolder> {

    /**
     * Shared with the activity, which indexes it with selected list positions; it is replaced
     * whenever the directory changes.
     */
    public static File[] files;
    /**
     * The context passed to the constructor, cast to Callback; a context that does not implement
     * it fails with ClassCastException in the constructor.
     */
    private static Callback activity;
    Context context;
    /**
     * Holds only the most recently created holder.
     */
    ViewHolder viewHolder;
    /**
     * One line per entry, at the same index as in files, rebuilt together with it.
     */
    private String[] fileDescriptions;

    public FileChooserRVAdapter(Context context, File[] files) {
        this.context = context;
        activity = (Callback) context;
        FileChooserRVAdapter.files = files;
        setFileDescriptions();
    }

    public void updateFilesList(File[] files) {
        FileChooserRVAdapter.files = files;
        setFileDescriptions();
        notifyDataSetChanged();
    }

    /**
     * Must run after files is set, since both the array length and each line come from it.
     */
    private void setFileDescriptions() {
        fileDescriptions = new String[files.length];
        for(int i=0; i<files.length; i++) {
            fileDescriptions[i] = getFileDescription(i);
        }
    }

    /**
     * Files show their size, while directories and other entries get a fixed label. Example:
     * 3,145,728 bytes is 3072 KB by integer division, which is 3.0 MB, so the MB format is used;
     * 512,000 bytes is 500 KB, about 0.49 MB, so the KB format with 500 is used.
     */
    private String getFileDescription(int position) {
        String description;
        if(files[position].isFile()) {
            long size_kb = files[position].length() / 1024;
            float size_mb = size_kb / 1024f;
            description = size_mb >= 1 ?
                    String.format(context.getString(R.string.doc_size_mb), size_mb) :
                    String.format(context.getString(R.string.doc_size_kb), size_kb);
        } else {
            // Entries that are neither a file nor a directory fall back to the file label.
            description =
                    files[position].isDirectory() ?
                            context.getString(R.string.file_directory) : context.getString(R.string.file_file);
        }
        return description;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.file_chooser_item, parent, false);
        viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int iconId;
        if(files[position].isFile()) {
            String path = files[position].getAbsolutePath();
            // Example: for /sdcard/docs/report.pdf the last dot comes before pdf, so the icon is
            // looked up for "pdf"; a path with no dot gets the generic file icon.
            int dot = path.lastIndexOf(".");
            if(dot > -1) {
                iconId = Data.getDocIconResId(path.substring(dot + 1, path.length()));
            } else {
                iconId = R.drawable.ic_file_black_48dp;
            }
        } else if(files[position].isDirectory()) {
            iconId = R.drawable.ic_folder_grey600_48dp;
        } else {
            iconId = R.drawable.ic_file_black_48dp;
        }
        Glide.with(context).load(iconId).into(holder.fileImage);
        holder.fileName.setText(files[position].getName());
        holder.fileDescription.setText(fileDescriptions[position]);
        // On a rebind after a selection change, the highlight state is read back from the
        // activity, so cleared selections disappear here.
        holder.fileBackground.setVisibility(activity.isFileSelected(position) ? View.VISIBLE : View.GONE);
        // A recycled row may keep the alpha of an earlier fade-out.
        holder.fileBackground.setAlpha(1f);
    }

    @Override
    public int getItemCount() {
        // A null array counts as an empty list.
        return files == null ? 0 : files.length;
    }

    /**
     * Implemented by the activity: taps and long presses go in, and the selection state comes back
     * so rows can draw their highlight.
     */
    public interface Callback {
        void onFileClick(File file, int listPosition, int scrollPosition, boolean goingBack);
        boolean onFileLongClick(File file, int position);
        boolean isInSelectionMode();
        boolean isFileSelected(int position);
    }

    public static class ViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        ImageView fileImage;
        View fileBackground;
        TextView fileName;
        TextView fileDescription;
        /**
         * True while a highlight fade runs; markSelected, markUnselected and the selection branch
         * of onClick do nothing while it is set.
         */
        boolean animationInProgress = false;

        /**
         * Fade length in milliseconds.
         */
        static final int SELECT_DURATION = 250;

        ViewHolder(View itemView) {
            super(itemView);
            fileBackground = itemView.findViewById(R.id.fileChooserItemBackground);
            fileImage = (ImageView) itemView.findViewById(R.id.fileChooserItemImage);
            fileName = (TextView) itemView.findViewById(R.id.fileChooserItemName);
            fileDescription = (TextView) itemView.findViewById(R.id.fileChooserItemDescription);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row whose position is not yet known, while the list is refreshed, takes no tap.
            if(getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // The highlight is toggled here and the selection list is toggled by the activity in
            // the call below. Both must flip on the same click to stay in step, so a tap during
            // the highlight's fade is ignored as a whole.
            if(activity.isInSelectionMode() && !files[getAdapterPosition()].isDirectory()) {
                if(animationInProgress)
                    return;
                if(isSelected(v)) {
                    markUnselected(v);
                } else {
                    markSelected(v);
                }
            }
            // A tap that gets this far is forwarded with scroll position 0 and goingBack false;
            // the activity decides whether it toggles a selection, opens a directory or returns a
            // file.
            activity.onFileClick(files[getAdapterPosition()], getAdapterPosition(), 0, false);
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press that cannot be mapped to an entry is still consumed.
            if(getAdapterPosition() == RecyclerView.NO_POSITION)
                return true;
            boolean accept = activity.onFileLongClick(files[getAdapterPosition()], getAdapterPosition());
            // Only accepted long presses, which are on files outside selection mode, get a
            // highlight.
            if(accept) {
                markSelected(v);
            }
            // Consuming event, so regular onClick event will NOT be triggered
            return true;
        }

        /**
         * The highlight's visibility is what counts as selected for this row.
         */
        private boolean isSelected(View v) {
            return (v.findViewById(R.id.fileChooserItemBackground)).getVisibility() == View.VISIBLE;
        }

        /**
         * The highlight is made visible right after the fade starts from alpha 0, so it appears
         * gradually rather than at full strength.
         */
        private void markSelected(final View v) {
            if(!isSelected(v) && !animationInProgress) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(fileBackground, "alpha", 0f, 1f);
                animator.setDuration(SELECT_DURATION);
                animator.setInterpolator(new LinearInterpolator());
                animator.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) { animationInProgress = true; }
                    @Override public void onAnimationEnd(Animator animation) { animation.cancel(); animationInProgress = false; }
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationCancel(Animator animation) {}
                });
                animator.start();
                v.findViewById(R.id.fileChooserItemBackground).setVisibility(View.VISIBLE);
            }
        }

        /**
         * The row stays visible, and so still counts as selected, until the fade from 1 to 0 ends
         * and the listener hides it.
         */
        private void markUnselected(final View v) {
            if(isSelected(v) && !animationInProgress) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(fileBackground, "alpha", 1f, 0f);
                animator.setDuration(SELECT_DURATION);
                animator.setInterpolator(new LinearInterpolator());
                animator.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) { animationInProgress = true; }
                    @Override public void onAnimationEnd(Animator animation) {
                        v.findViewById(R.id.fileChooserItemBackground).setVisibility(View.INVISIBLE);
                        animation.cancel();
                        animationInProgress = false;
                    }
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                });
                animator.start();
            }
        }
    }
}
