/*
 * Binds the document list held in Data to a RecyclerView. Each row is drawn as a document, a
 * search separator, a search message or the one native ad, and the adapter handles taps, long
 * presses and each row's action icon. A tap on a row either selects it or, outside selection mode,
 * opens the document in a viewer activity, starts a download or opens the downloaded file.
 * Selection is kept in Data.selectedIds and reported to the hosting activity through
 * ActivityCallback. Downloads are tracked in three index-aligned lists in Docs (doc ids,
 * DownloadManager references, progress fractions), and a static polling loop reads progress every
 * 200 ms and rebinds affected rows. Context, callback and adapter are static so the static holders
 * and the loop can reach them.
 */
package com.zalvonix.vkdocs;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKDocsArray;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RecyclerView positions index Data's subset array. Data.getArrayPosition maps them to the full
 * docs array and can return a negative value, which the code checks before looking a doc up by it.
 */
public class DocsListRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag shared by the adapter, its holders and the polling loop.
     */
    private static String TAG = "vkapi";

    /**
     * Implemented by the hosting activity. The constructor casts the passed context to this
     * interface, so any other context throws ClassCastException.
     */
    public interface ActivityCallback {
        void showSnackBarMessage(int messageResId);
        /**
         * Receives the adapter position. Viewers open and downloads start only when this returns
         * true.
         */
        boolean checkWritePermission(int adapterPosition);
        void updateToolbarTitle(int selectedSize);
        void animateToolbar(boolean open);
        void changeToolbarIcons(boolean selectionMode);
        void updateToolbarIconsInSelection();
    }

    /**
     * Only the constructor assigns context, activity and adapter, so they refer to the most
     * recently created adapter and its activity.
     */
    static Context context;
    private static ActivityCallback activity;
    static RecyclerView.Adapter adapter;
    /**
     * Subset positions whose next bind plays the green highlight. markDocDownloaded fills it and
     * onBindViewHolder removes each entry as it animates.
     */
    private HashSet<Integer> justDownloaded;

    // ad stuff
    private NativeExpressAdView nativeExpressAdView;
    /**
     * Set true in the constructor just before createAdView, which builds the ad view only when it
     * is true.
     */
    private boolean showAds;


    /**
     * Data.docsArray is stored first because checkDocsLocalPath reads it and clears missing local
     * paths before the subset array is built. The monitoring flag is cleared so the call below
     * starts a new polling pass. That first pass runs synchronously here, before adapter is set to
     * this, so any row updates from it go to the previously stored adapter, or nowhere on first
     * creation.
     */
    public DocsListRVAdapter(Context activityContext, VKDocsArray docs) {
        context = activityContext;
        activity = (ActivityCallback) context;
        Data.docsArray = docs;

        checkDocsLocalPath();
        Data.setSubsetArray();
        Data.docsAdded = new HashSet<>();
        Data.searchSeparatorId = -1;
        Data.searchMessageId = -1;
        Data.searchMessageText = "";
        // A value of -1 matches no position, so no row gets the ad view type until another value
        // is stored.
        Data.adUnitId = -1;
        justDownloaded = new HashSet<>();
        monitoringDownloadProgress = false;
        startMonitoringDownloadProgress();

        adapter = this;

        showAds = true;
        createAdView();
    }

    /**
     * View type 0 inflates a document row and any other type inflates the ad row. getItemViewType
     * returns 1 only at Data.adUnitId.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(viewType == 0 ? R.layout.docs_list_item : R.layout.docs_list_item_ad, parent, false);

        return viewType == 0 ? new ViewHolder(view) : new ViewHolderAds(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderOrig, int position) {

        // Holder is null for ad rows and is used only in the else branch below.
        ViewHolder holder = (holderOrig instanceof ViewHolder ? (ViewHolder) holderOrig : null);


        if (!(holderOrig instanceof ViewHolder)) {

            // One ad view is moved between ad holders. A View can have only one parent, so it is
            // detached from its previous holder before addView, which would otherwise throw.
            ViewGroup parentView = (ViewGroup) nativeExpressAdView.getParent();
            if (parentView != null) {
                parentView.removeView(nativeExpressAdView);
            }
            ((ViewHolderAds) holderOrig).itemView.addView(nativeExpressAdView);
        }

        else {


            // Negative when the row has no entry in the full docs array. The pending-delete, image
            // and selection checks below handle that case.
            final int absPosition = Data.getArrayPosition(position);

            // A recycled row can still carry a swipe offset and swipe backgrounds from its
            // previous item, so those are cleared before drawing.
            holder.itemView.findViewById(R.id.docsListItemMainLayout).setTranslationX(0);
            holder.itemView.findViewById(R.id.docsListItemSwipeShareLayout).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.docsListItemSwipeDeleteLayout).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.docsListItemWhiteLayout).setVisibility(View.GONE);
            // Separator and document rows share one layout, so the row height is set explicitly
            // each time for whichever kind is drawn.
            if (position == Data.searchSeparatorId) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                params.height = (int) context.getResources().getDimension(R.dimen.docs_list_search_separator_height);
                holder.searchSeparatorLayout.setVisibility(View.VISIBLE);
                holder.mainLayout.setVisibility(View.GONE);
                holder.searchMessageLayout.setVisibility(View.GONE);
            }
            else {
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                params.height = (int) context.getResources().getDimension(R.dimen.docs_list_item_height);
                holder.searchSeparatorLayout.setVisibility(View.GONE);
                if (position == Data.searchMessageId) {
                    holder.searchMessageLayout.setVisibility(View.VISIBLE);
                    holder.mainLayout.setVisibility(View.GONE);
                    holder.searchMessage.setText(Data.searchMessageText);
                }
                else {
                    holder.searchMessageLayout.setVisibility(View.GONE);
                    holder.mainLayout.setVisibility(View.VISIBLE);

                    // Action icon choice: a check for search results already added through
                    // cancelClick, a plus for other rows below the separator, otherwise the cancel
                    // icon, hidden until a download shows it.
                    if (Data.docsAdded.contains(position)) {
                        holder.actionImage.setImageResource(R.drawable.ic_check_grey600_32dp);
                        holder.actionImage.setVisibility(View.VISIBLE);
                    }
                    else if (Data.searchSeparatorId > -1 && position > Data.searchSeparatorId) {
                        holder.actionImage.setImageResource(R.drawable.ic_plus_grey600_32dp);
                        holder.actionImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.actionImage.setImageResource(R.drawable.ic_action_cancel);
                        holder.actionImage.setVisibility(View.INVISIBLE);
                    }


                    // The description is built from the size field and then the date field, in
                    // that order.
                    Long dateAddedLong = (Long)Data.getSubDocField(position, Data.DOC_FIELD_SIZE);
                    final String description = Docs.getDocInListDescription(dateAddedLong, (Long)Data.getSubDocField(position, Data.DOC_FIELD_DATE));

                    holder.docTitle.setText((String)Data.getSubDocField(position, Data.DOC_FIELD_TITLE));
                    holder.docDescription.setText(description);

                    // A non-empty local path marks a downloaded file. The downloaded mark is still
                    // hidden while the doc waits to be deleted and for rows below the search
                    // separator.
                    boolean isDownloaded = !((String)Data.getSubDocField(position, Data.DOC_FIELD_LOCAL_PATH)).isEmpty();

                    boolean isPendingDelete = false;

                    // Matches by document id. A row with a negative absPosition is never treated
                    // as pending delete.
                    for (Pair<Integer, VKApiDocument> pair : Data.pendingDeletedFromDocs) {
                        if (absPosition > -1 && pair.second.id == Data.getDoc(absPosition).id) {
                            isPendingDelete = true;
                            break;
                        }
                    }

                    isDownloaded = isDownloaded && !isPendingDelete;

                    if (Data.searchSeparatorId > -1 && position > Data.searchSeparatorId) {
                        isDownloaded = false;
                    }

                    holder.docDownloadedImage.setVisibility(isDownloaded ? View.VISIBLE : View.GONE);

                    boolean starred = (boolean)Data.getSubDocField(position, Data.DOC_FIELD_STARRED);
                    holder.docStarredImage.setVisibility(starred ? View.VISIBLE : View.GONE);

                    // The extension icon is loaded first so a recycled image view drops the
                    // previous row's picture. The thumbnail below replaces it when one exists.
                    int extImageId = Data.getDocIconResId((String) Data.getSubDocField(position, Data.DOC_FIELD_EXT));

                    Glide.with(context)
                            .load(extImageId)
                            .into(holder.docImage);


                    final String photo_130 = (String)Data.getSubDocField(position, Data.DOC_FIELD_PHOTO_130);

                    // An empty value means no thumbnail. The value "-" is what the upload branch
                    // further down looks for, so it is not fetched either.
                    if (!photo_130.isEmpty() && !photo_130.equals("-")) {

                        Glide.with(context).load(photo_130)
                                .asBitmap()
                                .centerCrop()
                                .placeholder(R.drawable.ic_image_black_48dp)
                                .into(new BitmapImageViewTarget(holder.docImage) {

                                    @Override
                                    protected void setResource(Bitmap resource) {
                                        // Corners are rounded to one twelfth of the thumbnail
                                        // side; for example, a 144 px side gives a 12 px radius.
                                        RoundedBitmapDrawable circularBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                        circularBitmapDrawable.setCornerRadius(context.getResources().getDimension(R.dimen.docs_list_image_side) / 12);
                                        holder.docImage.setImageDrawable(circularBitmapDrawable);
                                    }
                                });
                    }

                    // The position is removed when the animation starts, so the green highlight
                    // plays once. Its 1400 + 700 = 2100 ms duration replaces the helper's 1500 ms
                    // default.
                    if (justDownloaded.contains(position) && SettingsFragment.getHighlightDownload()) {
                        Log.i(TAG, "onBindViewHolder: just downloaded");
                        justDownloaded.remove(position);
                        ObjectAnimator animator = getHighlightAnimation(holder.docLayout, R.color.highlight_green);
                        animator.setDuration(1400 + 700);
                        animator.start();
                    }

                    // markSelected stores either the absolute position or, for rows without one,
                    // the negated adapter position, so both forms are checked here.
                    boolean selected = (Data.selectedIds.contains(absPosition) || Data.selectedIds.contains(-position));
                    holder.docBackground.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

                    // Images that open in the image viewer get no progress display in the row,
                    // even while their id is in the download list.
                    boolean imageNotShowProgress = absPosition > -1 && Docs.checkType(Docs.TYPE_IMAGE, Data.getDoc(absPosition)) && SettingsFragment.getFileOpenImages();

                    // downloadDocIds and downloadProgress share indexes, so the doc's index finds
                    // its fraction; for example, 0.37 becomes 37. The bar stays indeterminate
                    // while the value rounds down to 0, that is, below 1 %.
                    if (Docs.downloadDocIds.contains(absPosition) && !imageNotShowProgress) {
                        int id = Docs.downloadDocIds.indexOf(absPosition);
                        int percentage = (int)(Docs.downloadProgress.get(id) * 100);

                        if (holder.docDescription.getVisibility() == View.VISIBLE) {
                            holder.docDescription.setVisibility(View.GONE);
                        }

                        // While a download runs, the action icon is shown as the cancel button and
                        // the star is hidden.
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.actionImage.setVisibility(View.VISIBLE);
                        holder.docStarredImage.setVisibility(View.INVISIBLE);

                        holder.progressBar.setIndeterminate(percentage == 0);
                        holder.progressBar.setProgress(percentage);
                        holder.progressBar.show();
                    }

                    else if (holder.progressBar.getVisibility() == View.VISIBLE) {
                        holder.progressBar.hide();
                        holder.progressBar.setVisibility(View.GONE);
                        holder.actionImage.setVisibility(View.INVISIBLE);
                        holder.docDescription.setVisibility(View.VISIBLE);
                    }

                    // While an upload runs, the row whose thumbnail field is "-" shows the upload
                    // icon and an indeterminate bar instead of its description.
                    if (Docs.uploadingDoc && Data.getSubDoc(position).photo_130.equals("-")) {
                        if (holder.docDescription.getVisibility() == View.VISIBLE) {
                            holder.docDescription.setVisibility(View.GONE);
                            holder.actionImage.setVisibility(View.GONE);
                        }
                        Glide.with(context).load(R.drawable.ic_upload_grey600_48dp)
                                .into(holder.docImage);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setIndeterminate(true);
                        holder.progressBar.show();
                    }
                }
            }
        }
    }

    /**
     * As a side effect of RecyclerView asking for the count, this also toggles the fragment's
     * centered text, which is visible only when the list is empty.
     */
    @Override
    public int getItemCount() {
        int itemCount = Data.getItemCount();

        int centerTextViewVisibility = itemCount == 0 ? View.VISIBLE : View.GONE;
        DocsListFragment.centerTextView.setVisibility(centerTextViewVisibility);

        return itemCount;
    }

    /**
     * The ad occupies the single position Data.adUnitId; every other position is a normal row.
     */
    @Override
    public int getItemViewType(int position) {
        return position == Data.adUnitId ? 1 : 0;
    }

    /*   view holder with cancel image    */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Holds the same view as the base class field of this name and is assigned in the
         * constructor.
         */
        View itemView;
        RelativeLayout docLayout;
        RelativeLayout mainLayout;
        RelativeLayout searchSeparatorLayout;
        RelativeLayout searchMessageLayout;

        ImageView docImage;
        ImageView docStarredImage;
        ImageView docDownloadedImage;
        ImageView actionImage;

        ContentLoadingProgressBar progressBar;

        View docBackground;

        TextView docTitle;
        TextView docDescription;
        TextView searchMessage;

        /**
         * Duration in milliseconds of the selection background fade, used in both directions.
         */
        final int SELECT_DURATION = 250;

        /**
         * True while a selection fade runs. markSelected and markUnselected do nothing during that
         * time, so taps mid-fade change neither the list nor the background.
         */
        boolean animationInProgress = false;

        /**
         * Looks up every child view once. The action icon gets cancelClick, which either adds a
         * search result or cancels a download.
         */
        ViewHolder(View view) {
            super(view);

            itemView = view;

            docLayout = (RelativeLayout)view.findViewById(R.id.docsListItemLayout);
            mainLayout = (RelativeLayout)view.findViewById(R.id.docsListItemMainLayout);
            searchSeparatorLayout = (RelativeLayout)view.findViewById(R.id.docsListItemSearchSeparator);
            searchMessageLayout = (RelativeLayout)view.findViewById(R.id.docsListItemSearchMessageLayout);

            docImage = (ImageView)view.findViewById(R.id.docsListItemImage);
            docStarredImage = (ImageView)view.findViewById(R.id.docsListItemImageStarred);
            docDownloadedImage = (ImageView)view.findViewById(R.id.docsListItemImageDownloaded);
            actionImage = (ImageView)view.findViewById(R.id.docsListItemImageAction);

            progressBar = (ContentLoadingProgressBar)view.findViewById(R.id.docsListItemProgressBar);

            docBackground = view.findViewById(R.id.docsListItemBackground);

            docTitle = (TextView)view.findViewById(R.id.docsListItemTitle);
            docDescription = (TextView)view.findViewById(R.id.docsListItemDescription);
            searchMessage = (TextView)view.findViewById(R.id.docsListItemSearchMessageTextView);

            view.setOnClickListener(this);

            view.setOnLongClickListener(this);

            actionImage.setOnClickListener(cancelClick);
        }

        /**
         * Outside selection mode a tap opens, downloads or views the doc. Inside selection mode a
         * tap toggles the row, with the background's visibility as the current state.
         */
        @Override
        public void onClick(View view) {

            int position = getAdapterPosition();

            /*   selection/unselection   */
            if (!Data.selectionMode || !isSelected(view)) {

                if (Data.selectionMode) {
                    markSelected(view);
                    return;
                }

                int absPosition = Data.getArrayPosition(position);

                // Each viewer needs its matching setting turned on and starts only after the
                // activity grants permission. Each receives the subset position, not the
                // full-array one.
                if (Docs.checkType(Docs.TYPE_IMAGE, Data.getSubDoc(position)) && SettingsFragment.getFileOpenImages()) {
                    if (activity.checkWritePermission(position)) {
                        Intent intentImageViewer = new Intent(context, ImageViewerActivity.class);
                        intentImageViewer.putExtra("start_doc_id", position);
                        context.startActivity(intentImageViewer);
                    }
                }

                else if (((String)Data.getSubDocField(position, Data.DOC_FIELD_EXT)).equals("txt") && SettingsFragment.getFileOpenText()) {
                    if (activity.checkWritePermission(position)) {
                        Intent intentTextViewer = new Intent(context, TextViewerActivity.class);
                        intentTextViewer.putExtra("sub_doc_id", position);
                        context.startActivity(intentTextViewer);
                    }
                }

                else if (((String)Data.getSubDocField(position, Data.DOC_FIELD_EXT)).equals("epub") && SettingsFragment.getFileOpenBooks()) {
                    if (activity.checkWritePermission(position)) {
                        Intent intentBookReader = new Intent(context, BookReaderActivity.class);
                        intentBookReader.putExtra("sub_doc_id", position);
                        context.startActivity(intentBookReader);
                    }
                }

                else if (Data.searchSeparatorId > -1 && position >= Data.searchSeparatorId) {
                    // search separator and search results: nothing to open
                }

                else {
                    // Reached only when no viewer branch above matched and the row is not the
                    // separator or a search result.
                    String localFilePath = (String) Data.getSubDocField(position, Data.DOC_FIELD_LOCAL_PATH);


                    // file not downloaded, download it

                    if (localFilePath.isEmpty() && !Docs.downloadDocIds.contains(absPosition)) {
                        // Reached when the file is not local and not already in the download list.
                        // startMonitoringDownloadProgress returns at once if polling is already
                        // running.
                        if (activity.checkWritePermission(position)) {
                            Docs.downloadFile(absPosition, true, true, false);
                            startMonitoringDownloadProgress();
                        }
                    }

                    // open downloaded file for viewing

                    else if (!Docs.downloadDocIds.contains(absPosition)) {

                        String path = (String) Data.getSubDocField(position, Data.DOC_FIELD_LOCAL_PATH);
                        String extension = (String) Data.getSubDocField(position, Data.DOC_FIELD_EXT);

                        File localFile = new File(path);

                        // openFile returns null when the file is missing and false when it cannot
                        // be opened. A missing file has its path cleared in memory and in the
                        // stored data, so the next tap downloads it again, and the row flashes
                        // red.
                        Boolean result = App.openFile(context, localFile, extension);

                        if (result == null) {
                            Log.i(TAG, "onClick: local file not exist");
                            Data.setDocField("", absPosition, Data.DOC_FIELD_LOCAL_PATH);
                            Docs.updateLocalVKDocFilePath(absPosition, "");
                            docDownloadedImage.setVisibility(View.INVISIBLE);
                            Toast.makeText(context, R.string.file_not_found, Toast.LENGTH_SHORT).show();

                            ObjectAnimator animator = getHighlightAnimation(docLayout, R.color.highlight_red);
                            animator.start();
                        } else if (!result) {
                            Toast.makeText(context, R.string.file_cannot_open, Toast.LENGTH_SHORT).show();
                        }

                    }

                }
            }
            else {
                markUnselected(view);
            }
        }


        /**
         * The separator, the search message and the upload placeholder at position 0 cannot start
         * selection. Once selection mode is on, a long press changes nothing and rows are added by
         * tapping. Returning true consumes the press.
         */
        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            if (position != Data.searchSeparatorId && position != Data.searchMessageId && !(Docs.uploadingDoc && position == 0)) {
                if (!Data.selectionMode) {
                    Data.selectionMode = true;
                    markSelected(view);
                    // Opens the toolbar in selection form and refreshes its icons for the new
                    // selection.
                    activity.animateToolbar(true);
                    activity.changeToolbarIcons(true);
                    activity.updateToolbarIconsInSelection();
                }
            }
            return true;
        }

        /**
         * The background's visibility is the toggle state. The two mark methods keep it in step
         * with Data.selectedIds.
         */
        private boolean isSelected(View view) {
            return view.findViewById(R.id.docsListItemBackground).getVisibility() == View.VISIBLE;
        }

        /**
         * Rows without an absolute position are stored as the negated adapter position; for
         * example, a search row at position 7 is stored as -7. An id already in the list is not
         * added again, and the upload placeholder at position 0 is skipped. The background is made
         * visible at once and fades in from alpha 0.
         */
        private void markSelected(View view) {
            if (!isSelected(view)) {
                if (!animationInProgress) {
                    int position = getAdapterPosition();
                    if (!(position == 0 && Docs.uploadingDoc)) {
                        int absPosition = Data.getArrayPosition(position);
                        absPosition = absPosition >= 0 ? absPosition : -position;
                        if (!Data.selectedIds.contains(absPosition)) {
                            Data.selectedIds.add(absPosition);
                        }
                        activity.updateToolbarTitle(Data.selectedIds.size());
                        activity.updateToolbarIconsInSelection();

                        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(docBackground, "alpha", 0, 1);
                        alphaAnimation.setDuration(SELECT_DURATION);
                        alphaAnimation.setInterpolator(new LinearInterpolator());
                        alphaAnimation.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                animationInProgress = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                animator.cancel();
                                animationInProgress = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        alphaAnimation.start();

                        view.findViewById(R.id.docsListItemBackground).setVisibility(View.VISIBLE);

                    }
                }
            }
        }

        /**
         * Removes the row's id from the selection and updates the toolbar. When the last id is
         * gone, selection mode ends and the toolbar closes. The background is hidden only after
         * the fade-out ends.
         */
        private void markUnselected(final View view) {

            if (isSelected(view)) {
                if (!animationInProgress) {
                    int position = getAdapterPosition();
                    int absPosition = Data.getArrayPosition(position);
                    int index = Data.selectedIds.indexOf(absPosition);
                    if (index >= 0) {
                        Data.selectedIds.remove(Data.selectedIds.indexOf(absPosition));
                    }
                    else {
                        // Boxing selects List.remove(Object). A plain int would be taken as an
                        // index.
                        Data.selectedIds.remove(Integer.valueOf(-position));
                    }
                    activity.updateToolbarTitle(Data.selectedIds.size());
                    activity.updateToolbarIconsInSelection();

                    if (Data.selectedIds.size() == 0) {
                        Data.selectionMode = false;
                        activity.animateToolbar(false);
                        activity.changeToolbarIcons(false);
                    }

                    ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(docBackground, "alpha", 1, 0);
                    alphaAnimation.setDuration(SELECT_DURATION);
                    alphaAnimation.setInterpolator(new LinearInterpolator());
                    alphaAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            animationInProgress = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            view.findViewById(R.id.docsListItemBackground).setVisibility(View.INVISIBLE);
                            animator.cancel();
                            animationInProgress = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    alphaAnimation.start();
                }
            }

        }

        /**
         * For search results below the separator, adds the doc and records its position so the row
         * rebinds with a check icon. Otherwise, if the row's doc is downloading, it removes the
         * job from DownloadManager and drops the same index from all three parallel lists, keeping
         * them aligned. It then rebinds the row, shows a toast and flashes the row red.
         */
        View.OnClickListener cancelClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int arrayId = getAdapterPosition();

                if (Data.searchSeparatorId > -1 && arrayId > Data.searchSeparatorId) {
                    Docs.addVKDoc(arrayId);
                    Data.docsAdded.add(arrayId);

                    adapter.notifyItemChanged(arrayId);

                    activity.showSnackBarMessage(R.string.search_doc_added);
                }

                else {
                    int absArrayId = Data.getArrayPosition(arrayId);

                    int index = Docs.downloadDocIds.indexOf(absArrayId);

                    if (index != -1) {

                        App.downloadManager.remove(Docs.downloadReferences.get(index));
                        Docs.downloadDocIds.remove(index);
                        Docs.downloadReferences.remove(index);
                        Docs.downloadProgress.remove(index);

                        adapter.notifyItemChanged(arrayId);
                        Toast.makeText(context, R.string.download_cancelled, Toast.LENGTH_SHORT).show();

                        ObjectAnimator animator = getHighlightAnimation(docLayout, R.color.highlight_red);
                        animator.start();
                    }

                }
            }
        };
    }

    /**
     * True while the polling loop is scheduled. startMonitoringDownloadProgress checks it so a
     * second loop does not start.
     */
    static boolean monitoringDownloadProgress;
    /**
     * Counts, per DownloadManager reference, how many passes saw a finished download with a
     * negative doc id. Created when polling starts and dropped when it stops.
     */
    static HashMap<Long, Integer> downloadCompletedCheckTimes;

    /**
     * Thread.run executes the Runnable directly, so the first pass runs on the calling thread.
     * Each later pass is posted 200 ms later through a Handler bound to that thread's Looper.
     * Polling continues while the download list is non-empty.
     */
    public static void startMonitoringDownloadProgress() {

        Log.i(TAG, "startMonitoringDownloadProgress: " + monitoringDownloadProgress);

        if (!monitoringDownloadProgress) {

            monitoringDownloadProgress = true;
            downloadCompletedCheckTimes = new HashMap<>();

            Runnable r = new Runnable() {
                @Override
                public void run() {

                    Handler handler = new Handler();

                    if (Docs.downloadDocIds.size() > 0) {

                        for (int i = 0; i < Docs.downloadDocIds.size(); i ++) {
                            Log.i(TAG, "run reference doc id: " + String.valueOf(Docs.downloadDocIds.get(i)));
                        }


                        for (int i = 0; i < Docs.downloadDocIds.size(); i ++) {

                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(Docs.downloadReferences.get(i));
                            Cursor c = App.downloadManager.query(query);

                            // A reference that DownloadManager returns no row for is dropped from
                            // all three lists. The pass stops there because later indexes have
                            // shifted, and it resumes on the next tick.
                            if(c.getCount()==0) {
                                Log.i("image_fragment", "run: DOWNLOAD REMOVED: " + String.valueOf(Docs.downloadDocIds.get(i)));
                                Docs.downloadReferences.remove(i);
                                Docs.downloadDocIds.remove(i);
                                Docs.downloadProgress.remove(i);
                                c.close();
                                break;
                            }

                            c.moveToFirst();

                            int downloadedBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int totalBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                            c.close();

                            // Fraction of bytes received; for example, 512000 of 2048000 gives
                            // 0.25, shown as 25 on the next bind.
                            Docs.downloadProgress.set(i, (float)downloadedBytes / totalBytes);

                            Log.i(TAG, "run: monitoring id = " + Docs.downloadReferences.get(i) + " " + downloadedBytes + " " + totalBytes);

                            // Finished downloads with a negative doc id have no row. Passes one to
                            // five record counts 1 to 5, and the sixth finished pass removes the
                            // download from all three lists.
                            if (downloadedBytes == totalBytes && Docs.downloadDocIds.get(i) < 0) {

                                long reference = Docs.downloadReferences.get(i);

                                if (downloadCompletedCheckTimes.containsKey(reference)) {
                                    if (downloadCompletedCheckTimes.get(reference) >= 5) {
                                        Log.i(TAG, "run: monitoring REMOVING reference" + reference);
                                        Docs.downloadReferences.remove(i);
                                        Docs.downloadDocIds.remove(i);
                                        Docs.downloadProgress.remove(i);
                                        break;
                                    }
                                }

                                int checkTimes = downloadCompletedCheckTimes.containsKey(reference) ? downloadCompletedCheckTimes.get(reference) : 0;
                                downloadCompletedCheckTimes.put(reference, checkTimes + 1);
                            }

                            // A negative doc id maps to -1, so no row is rebound for it. Other ids
                            // are rebound at their subset position when it is greater than -1.
                            int adapterPos = Docs.downloadDocIds.get(i) > -1 ? Data.getSubsetArrayPosition(Docs.downloadDocIds.get(i)) : -1;
                            if (adapter != null && adapterPos > -1) {
                                adapter.notifyItemChanged(adapterPos);
                            }

                        }



                        // The repost happens after the loop, including after a break, so polling
                        // continues until the lists are empty.
                        handler.postDelayed(this, 200);
                    }
                    else {
                        // Nothing is left to track, so the counts are dropped and the flag is
                        // cleared, letting a later call start polling again.
                        if (downloadCompletedCheckTimes != null) {
                            downloadCompletedCheckTimes.clear();
                            downloadCompletedCheckTimes = null;
                        }
                        monitoringDownloadProgress = false;
                    }
                }
            };

            Thread progress = new Thread(r);
            progress.run();
        }
    }


    /**
     * Clears local_path for docs whose file no longer exists, then writes the same change into the
     * stored JSON. JSON items are addressed by docs array index, so both must be in the same
     * order. On a JSONException the stored JSON is not rewritten, although the in-memory paths are
     * already cleared.
     */
    private void checkDocsLocalPath() {
        Set<Integer> deletedIds = new HashSet<>();

        if (Data.docsArray != null) {
            for (int i = 0, size = Data.docsArray.size(); i < size; i ++) {

                // see if files that marked as downloaded actually exist
                if (!Data.docsArray.get(i).local_path.isEmpty()) {
                    File file = new File(Data.docsArray.get(i).local_path);
                    if (!file.exists()) {
                        Data.docsArray.get(i).local_path = "";
                        deletedIds.add(i);
                    }
                }
            }

            // if some files really don't exist, rewrite local json
            if (deletedIds.size() > 0) {
                JSONObject jsonObject = Docs.getLocalVKDocsJSON();
                if (jsonObject != null) {
                    try {
                        JSONArray arrayJSON = jsonObject.getJSONArray("items");
                        if (arrayJSON != null) {
                            for (int deletedId : deletedIds) {
                                arrayJSON.getJSONObject(deletedId).put("local_path", "");
                            }
                            Docs.rewriteLocalVKDocs(jsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Takes the full-array position of a finished download; a negative position is ignored on
     * success. Failure shows a toast and rebinds every row. Success rebinds the doc's row when it
     * is in the current subset. Types that a tap opens in a viewer (the same type and setting
     * checks as onClick) get neither snackbar nor highlight; other types get both through
     * justDownloaded.
     */
    public void markDocDownloaded(int arrayPos, boolean success) {

        if (!success) {
            Toast.makeText(context, R.string.download_error, Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();

        }
        else {

            int subsetArrayPosition = arrayPos >= 0 ? Data.getSubsetArrayPosition(arrayPos) : -1;

            if (subsetArrayPosition >= 0)       {

                boolean hlOpenImages = Docs.checkType(Docs.TYPE_IMAGE, Data.getDoc(arrayPos)) && SettingsFragment.getFileOpenImages();
                boolean hlOpenBooks = Data.getDoc(arrayPos).ext.toLowerCase().equals("epub") && SettingsFragment.getFileOpenBooks();
                boolean hlOpenText = Data.getDoc(arrayPos).ext.toLowerCase().equals("txt") && SettingsFragment.getFileOpenText();

                if (hlOpenImages || hlOpenBooks || hlOpenText) {
                    notifyItemChanged(subsetArrayPosition);
                }
                else {
                    activity.showSnackBarMessage(R.string.download_complete);
                    justDownloaded.add(subsetArrayPosition);
                    notifyItemChanged(subsetArrayPosition);
                }
            }
        }
    }

    /**
     * Builds, without starting, a 1500 ms background color fade from the given color resource.
     * Callers start it and may change the duration first. The color is resolved through the static
     * context, so an adapter must have been constructed. Red marks a missing file or a cancelled
     * download, and green marks a finished one.
     */
    public static ObjectAnimator getHighlightAnimation(View animatedView, int initialColor) {

            // fades from the given color to opaque white
            ObjectAnimator animator = ObjectAnimator.ofObject(animatedView, "backgroundColor", new ArgbEvaluator(), ContextCompat.getColor(context, initialColor), 0xFFFFFFFF).setDuration(1500);
            animator.setInterpolator(new FastOutSlowInInterpolator());
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animator.cancel();

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });


            return animator;


    }


    /**
     * Holds an ad row. Its root is kept as a ViewGroup so onBindViewHolder can add the shared ad
     * view to it.
     */
    public static class ViewHolderAds extends RecyclerView.ViewHolder {

        ViewGroup itemView;
        NativeExpressAdView adView;

        public ViewHolderAds(View v) {
            super(v);

            itemView = (ViewGroup)v;
            adView = (NativeExpressAdView)v.findViewById(R.id.adView);
        }
    }


    /**
     * Builds the one ad view that is moved between ad rows and starts loading it. With ads off,
     * the field is set to null.
     */
    private void createAdView() {


        if (showAds) {

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The screen width in dp, for example 1080 px at density 3 gives 360 dp. The ad is that
            // wide and 80 dp tall.
            float widthDp = displayMetrics.widthPixels / displayMetrics.density;
            nativeExpressAdView = new NativeExpressAdView(context);
            // Full screen width in dp by 80 dp, matching the ad row.
            nativeExpressAdView.setAdSize(new AdSize((int) widthDp, 80));
            nativeExpressAdView.setAdUnitId(context.getString(R.string.ad_unit_id));

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();

            // Data.hideAds becomes true after a failed load and false after a successful one.
            AdListener adListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                    Log.i(TAG, "onAdFailedToLoad: ");

                    Data.hideAds = true;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.i(TAG, "onAdLoaded: ");

                    Data.hideAds = false;
                }
            };

            nativeExpressAdView.setAdListener(adListener);
            nativeExpressAdView.loadAd(adRequest);

        }
        else {
            nativeExpressAdView = null;
        }

    }

}
