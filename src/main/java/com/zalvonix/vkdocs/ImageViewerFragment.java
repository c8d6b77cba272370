/*
 * Displays one document as an image on a ViewPager page of ImageViewerActivity. When the document
 * has no usable local path, onCreateView reuses or starts a download and hands its DownloadManager
 * reference to DownloadProgressTask. That task polls every 250 ms on a pool thread and posts
 * progress through a main-looper Handler to onDownloadProgress. Docs.downloadDocIds,
 * Docs.downloadReferences and Docs.downloadProgress are kept as parallel lists, so each removal
 * here takes the same index from all three. Once the file is on disk, Glide loads it and
 * glideListener hides the progress ring. Taps toggle the activity's shared overlay state.
 */
package com.zalvonix.vkdocs;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.polites.android.GestureImageView;
import com.vk.sdk.api.model.VKApiDocument;

import java.io.File;

public class ImageViewerFragment extends Fragment implements View.OnClickListener {
    static final String TAG = "image_fragment";

    /**
     * Receives every non-gif file; its scaled width and image centre drive the pager touch
     * handling set up in onCreateView.
     */
    public GestureImageView imageView;
    /**
     * First shows the document's photo_130 thumbnail while the file loads, then receives gif
     * files; glideListener hides it after a non-gif load.
     */
    private ImageView imageViewGif;
    /**
     * Circular ring fed whole percentages by onDownloadProgress and hidden by glideListener once
     * an image is ready.
     */
    private DonutProgress progressBar;

    /**
     * Position read from the "doc_id" argument; used in every Data.getSubDoc and getSubDocField
     * call, and as the docsSubsetArray index for child documents.
     */
    public int subDocId;
    /**
     * Result of Data.getArrayPosition(subDocId); a value above -1 marks a parent document, and any
     * other value sends the code down the child branches.
     */
    public int absDocId;

    /**
     * Stores subDocId under "doc_id" in the fragment arguments, which onCreateView reads back;
     * arguments survive fragment re-creation, while constructor fields would not.
     */
    public static ImageViewerFragment newInstance(int subDocId) {
        // Instantiate a new fragment
        ImageViewerFragment fragment = new ImageViewerFragment();

        // Save the parameters
        Bundle args = new Bundle();
        args.putInt("doc_id", subDocId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Cancels this document's pending download when the fragment is destroyed. downloadDocIds keys
     * a parent by absDocId and a child by its negated id, e.g. a parent at 5 gives key 5 and a
     * child with id 123 gives -123. The index found is shared by all three parallel lists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove the download reference for this document
        int refListPosition = Docs.downloadDocIds.indexOf(
                (absDocId > -1) ? absDocId : -Data.docsSubsetArray.get(subDocId).id);
        // A result of -1 means no download is registered for this document, so nothing is
        // cancelled.
        if (refListPosition != -1) {
            long downloadReference = Docs.downloadReferences.get(refListPosition);
            App.downloadManager.remove(downloadReference);
            // The same index is removed from all three lists so they stay aligned; removing it
            // from only one would pair later entries with the wrong document.
            Docs.downloadReferences.remove(refListPosition);
            Docs.downloadDocIds.remove(refListPosition);
            Docs.downloadProgress.remove(refListPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_viewer, container, false);
        view.setOnClickListener(this);

        // Get layout views
        subDocId = getArguments().getInt("doc_id");
        // Must be set before the branches below, which all choose between the parent path
        // (absDocId > -1) and the child path.
        absDocId = Data.getArrayPosition(subDocId);
        imageView = (GestureImageView) view.findViewById(R.id.imageViewerFragmentImage);
        imageViewGif = (ImageView) view.findViewById(R.id.imageViewerFragmentImageGif);
        progressBar = (DonutProgress) view.findViewById(R.id.imageViewerProgressBar);
        // Uses the same click handler as the root view, so taps on the image also toggle the
        // overlay.
        imageView.setOnClickListener(this);

        // Prevent parent ViewPager from intercepting touch events while the image
        // is scaled and not resting against its left or right edge
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // Counts as zoomed only above 1.25 times the view width, e.g. a 1000 px view
                    // needs a scaled width over 1250 px.
                    boolean scaled = (imageView.getScaledWidth() >
                            (int) (1.25f * imageView.getWidth()));
                    int scaledWidth = imageView.getScaledWidth();
                    int emptySpace = imageView.getWidth() - scaledWidth;
                    // imageX is the image centre, and these two values are where an edge rests on
                    // the view border. For a 1000 px view and a 1300 px scaled image, emptySpace
                    // is -300, so 650 means the left edge sits at 0 and 350 means the right edge
                    // sits at 1000. The comparison is exact.
                    boolean dragged = (imageView.getImageX() == scaledWidth / 2.0f + emptySpace)
                            || (imageView.getImageX() == scaledWidth / 2.0f);

                    // While the image is zoomed and away from both edges, the pager may not take
                    // the drag, so panning stays inside the image; at an edge the pager can swipe
                    // to the neighbouring page.
                    ImageViewerActivity.viewPager.requestDisallowInterceptTouchEvent(scaled && !dragged);
                }
                // Returning false leaves the event unconsumed, so GestureImageView still handles
                // it for panning and zooming.
                return false;
            }
        });

        // Set progressBar attributes
        progressBar.setUnfinishedStrokeWidth(getResources().getDimension(
                R.dimen.image_viewer_progress_bar_stroke_width));
        progressBar.setFinishedStrokeWidth(getResources().getDimension(
                R.dimen.image_viewer_progress_bar_stroke_width));
        progressBar.setUnfinishedStrokeColor(ContextCompat.getColor(getContext(),
                R.color.transparent_white));
        progressBar.setFinishedStrokeColor(ContextCompat.getColor(getContext(),
                android.R.color.white));
        progressBar.setTextColor(ContextCompat.getColor(getContext(),
                android.R.color.white));
        progressBar.setInnerBackgroundColor(ContextCompat.getColor(getContext(),
                R.color.transparent_gray));
        progressBar.setTextSize(getResources().getDimension(
                R.dimen.image_viewer_progress_bar_text_size));
        // Starts empty; onDownloadProgress advances it.
        progressBar.setProgress(0);

        // Shows the small thumbnail at once in the gif view as a placeholder while the full file
        // is fetched.
        Glide.with(getContext())
                .load(Data.getSubDoc(subDocId).photo_130)
                .into(imageViewGif);

        // If path of the document on the disk is set, but the file itself is not
        // available for whatever reason, reset the local path to an empty string
        String localPath = (String) Data.getSubDocField(subDocId, Data.DOC_FIELD_LOCAL_PATH);
        File localFile = new File(localPath);
        // Only a non-empty path that no longer points at an existing file is cleared; an empty
        // path is left for the download branch.
        if (!localPath.isEmpty() && !localFile.exists()) {
            // Parents are updated through Data.setDocField by absDocId, and children directly in
            // their docsSubsetArray entry. The field is read again right below, so the cleared
            // value leads into the download branch.
            if (absDocId > -1) {
                // It's a parent document
                Data.setDocField("", absDocId, Data.DOC_FIELD_LOCAL_PATH);
            } else {
                // Its a child, need to set a parent's docsSubsetArray element
                Data.docsSubsetArray.get(subDocId).local_path = "";
            }
        }

        // If local path is not set, start downloading the file and subscribe for the progress
        if (((String) Data.getSubDocField(subDocId, Data.DOC_FIELD_LOCAL_PATH)).isEmpty()) {
            // If already downloading a file of this doc, then use it's reference id
            int refListPosition = Docs.downloadDocIds.indexOf(
                    (absDocId > -1) ? absDocId : -Data.docsSubsetArray.get(subDocId).id);
            // Either reused from an earlier download of the same document or freshly created; it
            // is the DownloadManager id the poll task filters on.
            long downloadReference;
            // A hit means a download for this document is already registered, so no second one is
            // started.
            if (refListPosition > -1) {
                // Reference id exists
                downloadReference = Docs.downloadReferences.get(refListPosition);
            } else {
                // Start downloading the file, get the reference id
                if (absDocId > -1) {
                    downloadReference = Docs.downloadFile(absDocId, true, false, true);
                } else {
                    downloadReference = Docs.downloadFile(subDocId, false, false, true);
                }
            }
            // Start a separate thread which will return download progress
            startUpdatingDownloadProgress(downloadReference);

        } else {
            // The file is already on disk, so it is loaded directly without starting the poll
            // task.
            Log.i(App.TAG, "onCreateView: local_path = " + Data.getSubDoc(subDocId).local_path);

            // Load the file into imageView (or imageViewGif) using Glide
            ImageView viewToLoad = (Data.getSubDocField(subDocId, Data.DOC_FIELD_EXT)
                    .equals("gif")) ? imageViewGif : imageView;
            // GlideDrawableImageViewTarget starts animated drawables, which lets gifs play in
            // imageViewGif.
            GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(viewToLoad);
            // glideListener hides the progress ring, and for non-gif files the thumbnail view,
            // once the file is decoded.
            Glide.with(getContext())
                    .load(Data.getSubDocField(subDocId, Data.DOC_FIELD_LOCAL_PATH))
                    .listener(glideListener)
                    .into(target);
        }

        return view;
    }

    /**
     * Toggles the activity's overlay over 250 ms with deceleration. When overlayVisible is true,
     * the toolbar and title fade from alpha 1 to 0 and the status bar goes from transparent_gray
     * to transparent; otherwise the reverse happens.
     */
    @Override
    public void onClick(View view) {
        // Start overlay show/hide animation
        final float startAlpha = ImageViewerActivity.overlayVisible ? 1f : 0f;
        final float endAlpha = ImageViewerActivity.overlayVisible ? 0f : 1f;
        final int startColorId = ImageViewerActivity.overlayVisible ?
                R.color.transparent_gray : android.R.color.transparent;
        final int endColorId = ImageViewerActivity.overlayVisible ?
                android.R.color.transparent : R.color.transparent_gray;

        ValueAnimator animationToolbar = ValueAnimator.ofFloat(startAlpha, endAlpha);
        ValueAnimator animationStatusBar = ValueAnimator.ofObject(
                new ArgbEvaluator(),
                ContextCompat.getColor(getContext(), startColorId),
                ContextCompat.getColor(getContext(), endColorId));

        animationToolbar.setDuration(250);
        animationStatusBar.setDuration(250);
        animationToolbar.setInterpolator(new DecelerateInterpolator());
        animationStatusBar.setInterpolator(new DecelerateInterpolator());
        animationToolbar.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                ImageViewerActivity.toolbar.setAlpha(alpha);
                ImageViewerActivity.imageTitle.setAlpha(alpha);
            }
        });
        animationStatusBar.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // setStatusBarColor exists only from Lollipop on; on older versions only the
                // toolbar and title fade.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().getWindow().setStatusBarColor(
                            (Integer) valueAnimator.getAnimatedValue());
                }
            }
        });
        animationToolbar.start();
        animationStatusBar.start();

        // The flag flips right after the animators start, not when they end, so the next tap
        // already reads the new state.
        ImageViewerActivity.overlayVisible = !ImageViewerActivity.overlayVisible;
    }

    /**
     * THREAD_POOL_EXECUTOR lets several poll loops run at once; the default serial executor runs
     * one task at a time, so one long loop would hold up the others.
     */
    private void startUpdatingDownloadProgress(long downloadReference) {
        new DownloadProgressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                downloadReference);
    }

    /**
     * Polls DownloadManager for one reference until the file is finished, and reports each sample
     * to the main thread.
     */
    private class DownloadProgressTask extends AsyncTask<Long, Void, Void> {
        final int MESSAGE_DOWNLOAD_PROGRESS = 1;
        Handler uiHandler;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created in onPreExecute, which runs on the main thread, and bound to the main
            // looper, so handleMessage and onDownloadProgress can touch views.
            uiHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    switch (message.what) {
                        case MESSAGE_DOWNLOAD_PROGRESS:
                            Bundle data = message.getData();
                            int refArrayId = data.getInt("download_reference_id");
                            float progress = data.getFloat("progress");
                            boolean finished = data.getBoolean("finished");
                            // The keys match those written by sendDownloadProgress.
                            onDownloadProgress(refArrayId, progress, finished);
                    }
                }
            };
        }

        @Override
        protected Void doInBackground(Long... longs) {
            long downloadReference = longs[0];

            boolean finished = false;
            while (!finished) {
                // Find the index of the reference id in the downloadReferences list
                int i = Docs.downloadReferences.indexOf(downloadReference);
                // Index -1 makes onDownloadProgress skip the list updates but still fill the ring
                // and load the file.
                if (i < 0) {
                    Log.i(TAG, "run: no reference. subDocId = " + subDocId + " filePath = " +
                            Data.getSubDocField(subDocId, Data.DOC_FIELD_LOCAL_PATH));
                    // No reference id. Either it is a document on a disk, or the download
                    // has finished. Send index -1 and finished = true
                    sendDownloadProgress(-1, 1f, true);
                    break;
                }
                // Query for download progress
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadReference);
                Cursor cursor = App.downloadManager.query(query);
                // An unknown reference ends the loop without any message, so nothing is loaded
                // from this path.
                if (cursor.getCount() == 0) {
                    // The download is no longer known to the download manager
                    cursor.close();
                    break;
                }
                cursor.moveToFirst();
                int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int bytesTotal = cursor.getInt(cursor.getColumnIndex(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // Fraction from 0 to 1, e.g. 512000 of 1024000 bytes gives 0.5.
                float progress = (float) bytesDownloaded / bytesTotal;
                cursor.close();

                String localPath = (String) Data.getSubDocField(subDocId, Data.DOC_FIELD_LOCAL_PATH);
                // The loop ends only when the path read here is non-empty and all bytes are in. On
                // the pass where the bytes first match but the path is still empty, finished stays
                // false and Docs.saveLocalFilePath is called below. A later pass that reads a
                // non-empty path then reports finished.
                finished = (!localPath.isEmpty() && bytesDownloaded == bytesTotal);

                // Send back the progress and whether the download has finished or not
                sendDownloadProgress(i, progress, finished);

                // Once the file is fully downloaded but its path is not yet known, save it
                if (localPath.isEmpty() && bytesDownloaded == bytesTotal) {
                    Docs.saveLocalFilePath(downloadReference);
                }
                try {
                    // Waits 250 ms between queries; an interrupt is only logged and the loop goes
                    // on.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Packs one sample into a Bundle and posts it; the handler delivers messages on the main
         * thread in the order sent.
         */
        private void sendDownloadProgress(int refArrayId, float progress, boolean finished) {
            Bundle data = new Bundle();
            data.putInt("download_reference_id", refArrayId);
            data.putFloat("progress", progress);
            data.putBoolean("finished", finished);

            Message message = new Message();
            message.what = MESSAGE_DOWNLOAD_PROGRESS;
            message.setData(data);

            uiHandler.sendMessage(message);
        }
    }

    /**
     * Runs on the main thread. The index bound is checked again because the lists may have shrunk
     * since the background thread read it, and -1 from the no-reference case skips the list
     * updates.
     */
    private void onDownloadProgress(int referenceArrayId, float progress, boolean finished) {
        if (referenceArrayId > -1 && referenceArrayId < Docs.downloadProgress.size()) {
            Docs.downloadProgress.set(referenceArrayId, progress);
        }
        // Fraction to whole percent, e.g. 0.734 becomes 73.
        progressBar.setProgress((int)(100f * progress));

        if (finished) {
            Log.i(TAG, "onDownloadProgress: finished " + subDocId);

            // getActivity returns null once the fragment is detached, so App.context is used for
            // Glide instead.
            Context context = getActivity();
            if (referenceArrayId > -1 && referenceArrayId < Docs.downloadProgress.size()) {
                // Remove corresponding download id and download progress value
                Docs.downloadReferences.remove(referenceArrayId);
                Docs.downloadDocIds.remove(referenceArrayId);
                Docs.downloadProgress.remove(referenceArrayId);
            }

            if (context == null) {
                Log.i(App.TAG, "run: activity == null");
                context = App.context;
            }

            // Same gif-or-not choice as the on-disk branch in onCreateView.
            ImageView viewToLoad =
                    (Data.getSubDocField(subDocId, Data.DOC_FIELD_EXT).equals("gif")) ?
                    imageViewGif : imageView;
            GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(viewToLoad);
            Glide.with(context)
                    .load(Data.getSubDocField(subDocId, Data.DOC_FIELD_LOCAL_PATH))
                    .listener(glideListener)
                    .into(target);
        }
    }

    /**
     * Shared by both load paths. Both callbacks return false, so Glide still sets the resource, or
     * reports the failure, on the target itself.
     */
    RequestListener<Object, GlideDrawable> glideListener = new RequestListener<Object, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
            Log.i(TAG, "onException: LOAD FAIL");
            return false;
        }
        @Override
        public boolean onResourceReady(GlideDrawable resource, Object model,
                                       Target<GlideDrawable> target, boolean isFromMemoryCache,
                                       boolean isFirstResource) {
            // The thumbnail in imageViewGif sits over the gesture view; hiding it reveals a loaded
            // still image, while gifs keep it because the gif was loaded into it.
            progressBar.setVisibility(View.GONE);

            // Hide imageViewGif if the loaded image is not a gif
            if (!Data.getSubDocField(subDocId, Data.DOC_FIELD_EXT).equals("gif")) {
                imageViewGif.setVisibility(View.GONE);
            }
            return false;
        }
    };
}
