/*
 * Shows the user's VK documents in a swipeable RecyclerView and handles refreshing, uploading,
 * sharing and deleting them, keeping list state in the static fields of Data and Docs. LoadVkDocs
 * first builds the adapter from the locally cached docs and can then replace them with a fresh
 * list from VK. UploadVkDoc puts placeholder rows at the top of the list, uploads each chosen file
 * through the VK upload server and fills the placeholder in when the upload succeeds. Deletion
 * goes through deleteSelectedDocsDelayed: the rows disappear at once, the docs wait in
 * Data.pendingDeletion and pendingDeletedFromDocs while an undo snackbar shows, and
 * deleteSelectedDocs only removes the files or VK copies once the snackbar is dismissed without
 * undo. Only one such batch is pending at a time, because deletePendingDocs commits the earlier
 * batch before a new one starts.
 */
package com.zalvonix.vkdocs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.httpClient.VKHttpClient;
import com.vk.sdk.api.httpClient.VKHttpOperation;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKDocsArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocsListFragment extends Fragment {
    private String TAG = "docs_list";
    private Context context;
    private ItemTouchHelper.Callback recyclerViewCallback;
    /**
     * Either 1 or -1 (-1 for right-to-left layouts). onChildDraw multiplies the swipe offset by it
     * so that share and delete keep the same side relative to the reading direction.
     */
    private int layoutDirection;
    public FloatingActionButton fab;
    private UploadVkDoc uploadVkDoc;
    private Snackbar snackbar;
    /**
     * Created on the main thread in onCreate, so Runnables that background tasks post to it touch
     * the adapter and the Data lists on the UI thread.
     */
    private Handler handler;
    private final int REQUEST_DOC_GET = 1;

    /**
     * Host activity that receives toolbar updates. It is set in onAttach and cleared in onDetach,
     * so exitSelectionMode needs the fragment to be attached.
     */
    private OnFragmentInteractionListener activity;

    public interface OnFragmentInteractionListener {
        void updateToolbarTitle(int mode);
        void animateToolbar(boolean selection);
        void changeToolbarIcons(boolean selection);
    }

    public View rootView;
    /**
     * Static, so the upload and load tasks and other classes reach the same adapter instance.
     * LoadVkDocs replaces it whenever a load that was not started by a swipe begins.
     */
    public static DocsListRVAdapter adapter;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView docsListView;
    public static TextView centerTextView;

    public DocsListFragment() {
    }

    public static DocsListFragment newInstance() {
        DocsListFragment fragment = new DocsListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // reset selection and pending deletion state
        Data.selectionMode = false;
        Data.selectedIds = new ArrayList<>();
        Data.pendingDeletion = new LinkedList<>();
        Data.pendingDeletedFromDocs = new LinkedList<>();
        Data.pendingDeletionLocal = false;
        Data.pendingDeletionVK = false;
        handler = new Handler();

        // Must run here rather than in onCreateView, because onCreateView passes
        // recyclerViewCallback to the ItemTouchHelper and onCreate always runs first.
        setRecyclerViewCallback();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is static and its data may change while the fragment is stopped, so every
        // row is rebound when the fragment becomes visible again.
        if(adapter != null)
            adapter.notifyDataSetChanged();
        if(docsListView != null) {
            // Read on each start so a change of layout direction is picked up; with no list yet it
            // falls back to left-to-right.
            layoutDirection = ViewCompat.getLayoutDirection(docsListView) == ViewCompat.LAYOUT_DIRECTION_RTL ? -1 : 1;
        } else {
            layoutDirection = 1;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Snackbar.dismiss() reports DISMISS_EVENT_MANUAL, so leaving the screen makes the
        // onDismissed callback in deleteSelectedDocsDelayed commit any deletion still waiting for
        // undo.
        if(snackbar != null){
            snackbar.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_docs_list, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.docsListSwipeRefresh);
        docsListView = (RecyclerView) rootView.findViewById(R.id.docsListRecycler);
        centerTextView = (TextView) rootView.findViewById(R.id.docsListCenterTextView);
        centerTextView.setVisibility(View.GONE);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        docsListView.setLayoutManager(mLayoutManager);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(recyclerViewCallback);
        itemTouchHelper.attachToRecyclerView(docsListView);

        docsListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The last fully visible position tells Data how far the user has scrolled, for
                // use by the search results.
                int lastVisible = mLayoutManager.findLastCompletelyVisibleItemPosition();
                Data.updateSearchVisibleContent(lastVisible);
            }
        });

        // remove flickering of view on update
        RecyclerView.ItemAnimator animator = docsListView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick");
                // While Docs.uploadingDoc is set, only one upload batch may run, so the chooser is
                // not opened.
                if(Docs.uploadingDoc) {
                    Snackbar.make(rootView, R.string.upload_wait, Snackbar.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, FileChooserActivity.class);
                    startActivityForResult(intent, REQUEST_DOC_GET);

                    // The upload will insert rows at the top, so any selection is cleared before
                    // the chooser result arrives.
                    if (Data.selectionMode)
                        exitSelectionMode();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                vkLoadDocs(true, true);
            }
        });

        // SP_EXIT_SETTINGS is true only when coming back from the settings screen; then the cached
        // docs are shown without a network load and the flag is reset so the next launch takes the
        // normal path.
        if(!App.preferences.getBoolean(MainActivity.SP_EXIT_SETTINGS, false)){
            // launched app
            vkLoadDocs(false, SettingsFragment.getUpdateOnStart());
        } else {
            // turning back from settings
            vkLoadDocs(false, false);
            App.editor.putBoolean(MainActivity.SP_EXIT_SETTINGS, false);
            App.editor.apply();
        }
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the host implements the listener, since the selection and toolbar code
        // calls it without checks.
        if (context instanceof OnFragmentInteractionListener) {
            activity = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Overload for the older attach callback. It performs the same check and assignment, so
        // running both on newer platforms just sets the same listener twice.
        if (context instanceof OnFragmentInteractionListener) {
            activity = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_DOC_GET:
                if (resultCode == Activity.RESULT_OK) {
                    // Each path in this list becomes one upload and one placeholder row.
                    ArrayList<String> filePaths = data.getStringArrayListExtra(FileChooserActivity.RESULT_FILE_PATHS);
                    if(uploadVkDoc == null){
                        uploadVkDoc = new UploadVkDoc();
                    }
                    UploadVkDoc uploadVkDoc = new UploadVkDoc();
                    uploadVkDoc.execute(filePaths);
                }
                break;
        }
    }

    private void setRecyclerViewCallback(){
        recyclerViewCallback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int MOVE_FLAG = 0;
                int SWIPE_FLAG = 0;

                boolean own;
                boolean search;

                // Positions below searchSeparatorId are the user's own docs; the separator row and
                // the search results follow it. A value of -1 means no search is shown.
                int position = viewHolder.getAdapterPosition();

                if(Data.searchSeparatorId == -1 || position < Data.searchSeparatorId) {
                    own = true;
                } else {
                    own = false;
                }

                if(Data.searchSeparatorId > -1 &&
                        position > Data.searchSeparatorId &&
                        Data.getSubDoc(viewHolder.getAdapterPosition()) != null) {
                    search = true;
                } else {
                    search = false;
                }

                // Own docs can be swiped both ways, except while Docs.downloadDocIds holds their
                // position, when only share (END) is allowed. Search results with a doc get END
                // only, and the separator gets no swipe at all. Example with searchSeparatorId =
                // 5: position 3 swipes both ways, position 5 cannot swipe, and position 7 with a
                // sub doc swipes END only.
                if(own && !Docs.downloadDocIds.contains(position)) {
                    SWIPE_FLAG = ItemTouchHelper.START | ItemTouchHelper.END;
                } else if(search || own && Docs.downloadDocIds.contains(position)){
                    SWIPE_FLAG = ItemTouchHelper.END;
                }



                return makeMovementFlags(MOVE_FLAG, SWIPE_FLAG);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // super is not called, so ItemTouchHelper's default translation of the whole item
                // view does not happen. Only the main layout (and the white layout below) slides,
                // which uncovers the share or delete background that stays in place.
                viewHolder.itemView.findViewById(R.id.docsListItemMainLayout).setTranslationX(dX);

                // A positive product means a drag toward END, which is share. Example in RTL: dX =
                // -40 gives -1 * -40 = 40 > 0, so the share layout shows.
                if(layoutDirection * dX > 0){
                    // share layout
                    viewHolder.itemView.findViewById(R.id.docsListItemSwipeShareLayout).setVisibility(View.VISIBLE);
                    viewHolder.itemView.findViewById(R.id.docsListItemSwipeDeleteLayout).setVisibility(View.GONE);
                    viewHolder.itemView.findViewById(R.id.docsListItemWhiteLayout).setVisibility(View.VISIBLE);
                    viewHolder.itemView.findViewById(R.id.docsListItemWhiteLayout).setTranslationX(dX);
                } else if(layoutDirection * dX < 0) {
                    // delete layout
                    viewHolder.itemView.findViewById(R.id.docsListItemSwipeShareLayout).setVisibility(View.GONE);
                    viewHolder.itemView.findViewById(R.id.docsListItemSwipeDeleteLayout).setVisibility(View.VISIBLE);
                    viewHolder.itemView.findViewById(R.id.docsListItemWhiteLayout).setVisibility(View.VISIBLE);
                    viewHolder.itemView.findViewById(R.id.docsListItemWhiteLayout).setTranslationX(dX);
                } else {
                    // Zero offset, as when the row is settled or redrawn after a swipe: every
                    // swipe background is hidden so a recycled view shows no leftover.
                    viewHolder.itemView.findViewById(R.id.docsListItemSwipeShareLayout).setVisibility(View.GONE);
                    viewHolder.itemView.findViewById(R.id.docsListItemSwipeDeleteLayout).setVisibility(View.GONE);
                    viewHolder.itemView.findViewById(R.id.docsListItemWhiteLayout).setVisibility(View.GONE);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                if (direction == ItemTouchHelper.END) { // share
                    // The adapter position is passed as a one-element array because SendActivity
                    // takes a list of sub-doc ids.
                    int[] docs = {viewHolder.getAdapterPosition()};
                    Intent intent = new Intent(App.context, SendActivity.class);
                    intent.putExtra("sub_doc_ids", docs);
                    startActivity(intent);

                    // The swiped row was left off screen by ItemTouchHelper, so rebinding it puts
                    // it back in place after sharing.
                    adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                } else if(direction == ItemTouchHelper.START) { // delete
                    int subDocId = viewHolder.getAdapterPosition();
                    // The adapter position is a subset position; deleteDocSwipe converts it to a
                    // docsArray position itself.
                    deleteDocSwipe(subDocId);
                }
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                // Swiping is off in selection mode, so taps and swipes cannot both change the
                // selection.
                if(Data.selectionMode)
                    return false;
                else
                    return true;
            }
        };
    }

    public void vkLoadDocs(boolean refreshSwiped, boolean loadFromVK){
        // Without a VK token no load is started, not even of the cached docs, and the adapter
        // stays as it is.
        if(App.vkToken != null)
            new LoadVkDocs(refreshSwiped, loadFromVK).execute();
    }

    public void updateSelectedDocsStarred(boolean star){
        // The starred flag is changed both in memory and in the local store; selectedIds holds
        // docsArray positions, which is what both calls take.
        for(int id: Data.selectedIds){
            Data.setDocField(star, id, Data.DOC_FIELD_STARRED);
            Docs.updateLocalVKDocStarred(id, star);
        }
        exitSelectionMode();
    }

    public void exitSelectionMode(){
        // Ids are taken from the front one by one until none are left, and each row is redrawn so
        // its selected look is cleared.
        while(Data.selectedIds.size() > 0){
            int id = Data.selectedIds.get(0);

            // Non-negative ids are docsArray positions and are mapped to their subset row.
            // Negative ids stand for search-result rows and are negated to get the adapter
            // position directly; for example -12 redraws row 12.
            if(id >= 0) {
                int subId = Data.getSubsetArrayPosition(id);
                adapter.notifyItemChanged(subId);
            } else {
                // it is inSearch ID
                id = -id;
                adapter.notifyItemChanged(id);
            }

            Data.selectedIds.remove(0);
        }
        Data.selectionMode = false;
        // Mode 0 and selectionMode, now false, return the toolbar to its normal title, animation
        // state and icons.
        activity.updateToolbarTitle(0);
        activity.animateToolbar(Data.selectionMode);
        activity.changeToolbarIcons(Data.selectionMode);
    }

    public static void shiftSelectedDocs(int shift){
        // used while uploading
        int size = Data.selectedIds.size();
        // Selected ids are list positions, so each row inserted at index 0 moves them down by one;
        // for example shift 1 turns [2, 5] into [3, 6], and -1 undoes it when an upload fails.
        for(int i=0; i < size; ++i){
            Data.selectedIds.set(i, Data.selectedIds.get(i) + shift);
        }
    }

    public void deleteDocSwipe(final int subDocId){
        Log.i(TAG, "deleteDocSwipe: " + subDocId + " " + Data.getSubDoc(subDocId).title);
        Log.i(TAG, "deleteDocSwipe: sub: " + Data.getArrayPosition(subDocId) + " " +
                Data.getDoc(Data.getArrayPosition(subDocId)).title);

        // A non-empty local_path means the file is on the phone, so the user has to choose what to
        // delete; otherwise only the VK copy can be deleted.
        boolean downloaded = !Data.getSubDoc(subDocId).local_path.isEmpty();
        if(downloaded) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.delete_files_title);

            int arrayId = R.array.delete_choose_docs_single;

            builder.setItems(arrayId,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    // delete just from phone
                                    deletePendingDocs();
                                    // Each choice first commits any earlier pending batch, then
                                    // selects just this doc by its docsArray position and starts a
                                    // delayed delete without selection-mode handling, since the
                                    // swipe has already hidden the row.
                                    Data.selectedIds.add(Data.getArrayPosition(subDocId));
                                    deleteSelectedDocsDelayed(true, false, false);
                                    // For a phone-only delete the doc stays in the list, so
                                    // removing and re-inserting the row brings the swiped view
                                    // back, redrawn.
                                    adapter.notifyItemRemoved(subDocId);

                                    // doc stays in VK, put the item back
                                    adapter.notifyItemInserted(subDocId);

                                    break;
                                case 1:
                                    // delete just from VK
                                    deletePendingDocs();
                                    Data.selectedIds.add(Data.getArrayPosition(subDocId));
                                    deleteSelectedDocsDelayed(false, true, false);
                                    // Here the doc leaves the list, so the removal is the only
                                    // notification.
                                    adapter.notifyItemRemoved(subDocId);
                                    break;
                                case 2:
                                    // delete from VK & phone
                                    deletePendingDocs();
                                    Data.selectedIds.add(Data.getArrayPosition(subDocId));
                                    deleteSelectedDocsDelayed(true, true, false);
                                    adapter.notifyItemRemoved(subDocId);

                                    break;
                            }
                        }
                    });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // restore item to it's place
                    Data.selectedIds.clear();
                    // Canceling deletes nothing. Removing and re-inserting the row slides the
                    // swiped view back into its place.
                    adapter.notifyItemRemoved(subDocId);
                    adapter.notifyItemInserted(subDocId);
                }
            });

            builder.create();
            builder.show();
        } else {
            // Not downloaded: the doc is deleted from VK at once, with the same undo snackbar as
            // the dialog choices.
            deletePendingDocs();
            Data.selectedIds.add(Data.getArrayPosition(subDocId));
            deleteSelectedDocsDelayed(false, true, false);
            adapter.notifyItemRemoved(subDocId);
        }
    }

    public void deleteDocs(){
        boolean local = false;
        // selectedIds hold docsArray positions; one downloaded doc among them is enough to ask the
        // user.
        for (int id : Data.selectedIds) {
            if (!Data.getDoc(id).local_path.isEmpty()) {
                local = true;
                break;
            }
        }

        if(local) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.delete_files_title);

            // Chooses plural or singular wording for the same three choices: phone only, VK only,
            // or both.
            int arrayId = Data.selectedIds.size() > 1 ?
                    R.array.delete_choose_docs_multiple :
                    R.array.delete_choose_docs_single;

            builder.setItems(arrayId,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    // delete just from phone
                                    deleteSelectedDocsDelayed(true, false, true);
                                    break;
                                case 1:
                                    // delete just from VK
                                    deleteSelectedDocsDelayed(false, true, true);
                                    break;
                                case 2:
                                    // delete from VK & phone
                                    deleteSelectedDocsDelayed(true, true, true);
                                    break;
                            }
                        }
                    });

            builder.create();
            builder.show();
        } else {
            // None of the selected docs is stored locally, so the deletion goes straight to VK.
            deleteSelectedDocsDelayed(false, true, true);
        }
    }

    private void deletePendingDocs(){
        // check if previous doc deleting process is going
        Log.i(TAG, "deletePendingDocs: not deleted size: " + Data.pendingDeletion.size());
        // An earlier batch is still waiting on its snackbar: it is committed with the flags stored
        // for it, and both lists are emptied so the new batch starts clean.
        if (Data.pendingDeletedFromDocs.size() > 0) {
            deleteSelectedDocs(Data.pendingDeletionLocal, Data.pendingDeletionVK);
            Data.pendingDeletion.clear();
            Data.pendingDeletedFromDocs.clear();
        }
    }

    private void deleteSelectedDocsDelayed(final boolean local,
                                           final boolean vk,
                                           boolean fromSelectionMode){
        Log.i(TAG, "deleteSelectedDocsDelayed: 'saved' size " + Data.pendingDeletedFromDocs.size());
        // Ascending order makes the position offsets below work, since each removal only shifts
        // the ids after it.
        Collections.sort(Data.selectedIds);
        if(fromSelectionMode) {
            deletePendingDocs();
            int subtract = 0;
            for (Integer itemId : Data.selectedIds) {
                int itemPosition = Data.getSubsetArrayPosition(itemId);
                if (vk) {
                    // For VK removal each earlier notifyItemRemoved moves the later rows up one,
                    // so the index is reduced by the number already removed. Example: subset
                    // positions 2, 5, 7 give removals at 2, 4 and 5. For a phone-only delete the
                    // rows stay and are just redrawn.
                    adapter.notifyItemRemoved(itemPosition - subtract++);
                } else {
                    adapter.notifyItemChanged(itemPosition);
                }
            }
        }

        // correct doc positions for correct indexes order
        Collections.sort(Data.selectedIds);

        // delete from docsArray and add to pendingDeletion
        int subtract = 0;
        // Each docId is recorded in pendingDeletion, which deleteSelectedDocs later uses as an
        // index into the stored items array.
        for(Integer docId: Data.selectedIds){
            Data.pendingDeletion.add(docId);
            // With VK removal each doc taken earlier is already gone from docsArray, so the read
            // index moves back by the count removed. Example: ids 1 and 4 read get(1) and then
            // get(3), the doc that was at 4.
            VKApiDocument doc = Data.docsArray.get(vk ? docId - subtract++ : docId);
            // The original docId is kept with the doc so undo can put it back at that index;
            // reinserting in ascending order restores every doc to its old slot.
            Data.pendingDeletedFromDocs.add(new Pair<Integer, VKApiDocument>(docId, doc));
            Log.i(TAG, "deleteSelectedDocsDelayed: added to pending " + docId + " " + doc.title);

            if(vk)
                Data.removeDoc(doc);
        }

        // exit selection mode. The selected rows were removed or redrawn above, and their ids may
        // now lie past the end of docsArray, so they are cleared first and not redrawn again.
        Data.selectedIds.clear();
        if(fromSelectionMode) {
            exitSelectionMode();
        }

        // Stored with the batch so deletePendingDocs can commit it later with the same choice if a
        // new deletion starts before this snackbar closes.
        Data.pendingDeletionLocal = local;
        Data.pendingDeletionVK = vk;

        for(Pair<Integer, VKApiDocument> doc: Data.pendingDeletedFromDocs){
            Log.i(TAG, "deleteSelectedDocsDelayed: " + doc.first + " " + doc.second.title);
        }

        // The batch can hold several docs when the deletion came from selection mode.
        int message = Data.pendingDeletion.size() > 1 ? R.string.delete_files_deleted_multiple :
                R.string.delete_files_deleted_single;

        snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.highlight_red))
                .setAction(R.string.delete_files_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After a phone-only delete nothing left docsArray, so only VK deletions are
                // reinserted.
                for (Pair<Integer, VKApiDocument> doc : Data.pendingDeletedFromDocs) {
                    if(vk)
                        Data.docsArray.add(doc.first, doc.second);
                }

                Data.pendingDeletedFromDocs.clear();
                // While a search shows, it is run again over the restored list, as typing does.
                if (Data.searchSeparatorId > -1) {
                    // The search branch returns early, so pendingDeletion is emptied here because
                    // the row loop below is skipped.
                    Data.pendingDeletion.clear();
                    Data.startSearch(((MainActivity) context).searchView.getQuery().toString());
                    return;
                }
                // The visible subset is rebuilt from the restored docsArray before subset
                // positions are looked up.
                Data.setSubsetArray();

                // pendingDeletion is in ascending docId order, so inserting rows in that order
                // gives each its final position.
                while(Data.pendingDeletion.size() > 0) {
                    int id = Data.pendingDeletion.removeFirst();
                    int subId = Data.getSubsetArrayPosition(id);
                    Log.i(TAG, "onClick: " + subId);
                    if(vk) {
                        adapter.notifyItemInserted(subId);
                        // A doc restored at the very top would otherwise appear above the visible
                        // area.
                        if (subId == 0)
                            docsListView.scrollToPosition(0);
                    } else {
                        adapter.notifyItemChanged(subId);
                    }
                }
            }
        })
            .setCallback(new Snackbar.Callback(){
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    DocsListFragment.this.snackbar = null;
                    // The batch is committed on timeout, swipe-away or manual dismiss, but not
                    // after undo (ACTION) or when another snackbar replaced this one
                    // (CONSECUTIVE); the code that shows a new snackbar has already committed the
                    // batch through deletePendingDocs.
                    if (event != DISMISS_EVENT_CONSECUTIVE &&
                            event != DISMISS_EVENT_ACTION){
                        // Must run before the lists are cleared, since deleteSelectedDocs reads
                        // both pendingDeletedFromDocs and pendingDeletion.
                        deleteSelectedDocs(local, vk);
                        Data.pendingDeletion.clear();
                        Data.pendingDeletedFromDocs.clear();
                    }
                }
            });
        snackbar.show();
    }

    private void deleteSelectedDocs(boolean local, boolean vk) {

        Log.i(TAG, "deleteSelectedDocs: 'saved' for deletion size " + Data.pendingDeletedFromDocs.size());

        if(local) {
            // delete doc from local storage
            for (Pair<Integer, VKApiDocument> doc : Data.pendingDeletedFromDocs) {
                // The local path is cleared in memory and in the store even if File.delete returns
                // false, so the row then shows as not downloaded either way.
                File deleteFile = new File(doc.second.local_path);

                if (deleteFile.delete()) {
                    Log.i(TAG, "deleteSelectedDocs: file deleted " +
                            doc.second.local_path);
                } else {
                    Log.i(TAG, "deleteSelectedDocs: cannot delete file. id = " + doc.first);
                }
                // The doc is still in the list for a phone-only delete, so its row is redrawn to
                // drop the downloaded look.
                adapter.notifyItemChanged(Data.getSubsetArrayPosition(doc.first));
                Docs.updateLocalVKDocFilePath(doc.first, "");
                doc.second.local_path = "";
            }
        }

        if(vk) {
            // delete doc from vk

            LinkedList<VKApiDocument> docsToDelete = new LinkedList<>();
            for (Pair<Integer, VKApiDocument> temp : Data.pendingDeletedFromDocs) {
                docsToDelete.addLast(temp.second);
            }
            // The docs are handed over in the ascending order in which they were recorded.
            Docs.deleteVKDocs(docsToDelete);
        }

        // === debug ===
        for (Pair<Integer, VKApiDocument> doc : Data.pendingDeletedFromDocs) {
            Log.i(TAG, "deleteSelectedDocs: " + doc.first + " " + doc.second.title);
        }

        if(vk) {
            JSONObject localDocsJSON = Docs.getLocalVKDocsJSON();
            try {
                // A missing cache goes through the catch below, so the stored list is left
                // unchanged and only a stack trace is printed.
                if (localDocsJSON == null)
                    throw new JSONException("Docs.getLocalVKDocsJSON returned null");

                JSONArray localDocsArray = localDocsJSON.getJSONArray("items");
                JSONArray newArray = new JSONArray();
                int count = localDocsArray.length();
                // check each doc is in pending
                for (int i = 0; i < count; ++i) {
                    // An entry is kept only if its index is not among the pending docIds; for
                    // example items 0 to 4 with pending [1, 3] keep items 0, 2 and 4.
                    if (!Data.pendingDeletion.contains(i))
                        newArray.put(localDocsArray.get(i));
                }

                localDocsJSON.put("items", newArray);
                Docs.rewriteLocalVKDocs(localDocsJSON);
            } catch (JSONException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * An AsyncTask that takes a single list of file paths and uploads the files one after another
     * on its background thread. Every list change goes through handler, and the upload lock
     * Docs.uploadingDoc is released in onPostExecute.
     */
    public class UploadVkDoc extends AsyncTask<ArrayList<String>, Void, Void> {

        ArrayList<String> filePaths;
        /**
         * Filled by the docs.getUploadServer listener and read right after that call for the same
         * file, so each file uses the URL requested for it.
         */
        String url = "";
        HashMap<File, VKApiDocument> fileDocs;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Pull-to-refresh is disabled during the upload, because a refresh would replace the
            // list while placeholder rows are in it.
            swipeRefreshLayout.setEnabled(false);

            // The placeholder rows go in at index 0, so selected positions are shifted down to
            // keep pointing at the same docs.
            if(Data.selectionMode)
                shiftSelectedDocs(1);
        }

        @Override
        protected Void doInBackground(ArrayList<String> ... filePathsList) {

            // Without a connection nothing is added or uploaded; onPostExecute still runs and
            // restores the refresh control.
            if(!App.isInternetAvailable()) {
                return null;
            }

            this.filePaths = filePathsList[0];
            final File[] files = new File[filePaths.size()];

            // create files from the chosen paths
            for(int i=0; i < files.length; ++i){
                files[i] = new File(filePaths.get(i));
            }

            Docs.uploadingDoc = true;

            // fill new Doc with default data for offline. used as "-" photo and with progress bar
            fileDocs = new HashMap<>();
            for(File file: files){
                VKApiDocument temp = new VKApiDocument();
                fileDocs.put(file, temp);

                temp.title = file.getName();
                // The extension is the text after the last dot, for example "report.pdf" gives
                // "pdf". With no dot lastIndexOf gives -1, so the whole name becomes the
                // extension.
                temp.ext = temp.title.substring(temp.title.lastIndexOf('.') + 1, temp.title.length());
                Log.i(TAG, "doInBackground: " + temp.ext);
                temp.local_path = "";
                // "-" is the marker the code uses for an upload not yet finished; a finished doc
                // gets real data from parse.
                temp.photo_130 = "-"; // use this as marker that doc is offline
            }

            // The lists the adapter reads, and the adapter calls, are changed only on the main
            // thread. handler was created in onCreate, so posts run there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each file is inserted at index 0 in turn, so the last chosen file ends up at
                    // the top.
                    for (File file : files)
                        Data.addDoc(0, fileDocs.get(file));
                    adapter.notifyDataSetChanged();
                }
            });

            for(final File file: files) {

                // get url from vk docs.getUploadServer
                final VKRequest request = new VKRequest("docs.getUploadServer");
                // Asks VK for an upload URL for this file before sending it.
                request.executeSyncWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        try {
                            url = response.json.getJSONObject("response").getString("upload_url");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                try {
                    // Any failure from here on, including a missing "file" field, ends in the
                    // catch below, which drops this file's placeholder and continues with the next
                    // file.
                    VKHttpClient.VKHTTPRequest docUploadRequest = VKHttpClient.docUploadRequest(url, file);

                    VKHttpOperation docUploadOperation = new VKHttpOperation<>(docUploadRequest);
                    // A new single-thread executor runs each upload; shutdown lets it end once
                    // that upload's task is done.
                    ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
                    docUploadOperation.start(uploadExecutor);
                    uploadExecutor.shutdown();
                    String responseString = docUploadOperation.getResponseString();
                    Log.i(TAG, "doInBackground: " +responseString);

                    // get file code
                    JSONObject fileJSON = new JSONObject(responseString);
                    if (fileJSON.has("file")) {
                        final String fileJSONString = fileJSON.getString("file");
                        // docs.save turns the upload server's file code into a doc saved in the
                        // user's VK docs, named after the file.
                        String requestString = String.format("docs.save?file=%s&title=%s", fileJSONString, file.getName());
                        VKRequest saveDocRequest = new VKRequest(requestString);
                        saveDocRequest.executeSyncWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                super.onComplete(response);
                                Log.i(TAG, "onComplete: " + response.responseString);
                                try {
                                    // The saved doc is parsed into the placeholder object itself,
                                    // so the row already in the list shows the real data without a
                                    // new insert.
                                    JSONObject vkDocJSON = response.json.getJSONArray("response").getJSONObject(0);
                                    VKApiDocument doc = fileDocs.get(file);
                                    doc.parse(vkDocJSON);
                                    // The uploaded file is already on the phone, so the doc counts
                                    // as downloaded and its path is written into the cached JSON
                                    // too.
                                    doc.local_path = file.getAbsolutePath();
                                    vkDocJSON.put("local_path", doc.local_path);
                                    // doc is ready to be used here doc.photo_130 != "-" && doc.local_path != ""

                                    JSONObject localDocs = Docs.getLocalVKDocsJSON();

                                    if (localDocs != null) {
                                        JSONArray newArray = new JSONArray();
                                        JSONArray localDocsArray = localDocs.getJSONArray("items");
                                        // Putting the new entry first matches the index 0 where
                                        // the placeholder row was added.
                                        newArray.put(vkDocJSON);
                                        int count = localDocsArray.length();
                                        for (int i = 0; i < count; ++i)
                                            newArray.put(localDocsArray.get(i));
                                        localDocs.put("items", newArray);

                                        Docs.rewriteLocalVKDocs(localDocs);
                                        Docs.updateFastCheckData();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        throw new Exception("file json does not contain file field");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // remove from arrays
                            int position = Data.docsSubsetArray.indexOf(fileDocs.get(file));
                            Data.removeDoc(fileDocs.get(file));
                            Toast.makeText(App.context, R.string.doc_upload_failed, Toast.LENGTH_SHORT).show();
                            if(position >= 0) {
                                adapter.notifyItemRemoved(position);
                                shiftSelectedDocs(-1);
                            }
                        }
                    });
                    continue;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The row's position is looked up again, since inserts and removals may
                        // have moved it since it was added.
                        int position = Data.docsSubsetArray.indexOf(fileDocs.get(file));
                        if(position >= 0)
                            adapter.notifyItemChanged(position);

                        Snackbar.make(docsListView, R.string.doc_upload_complete, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Cleared here rather than in doInBackground so the flag lasts until the whole batch
            // is over and the fab can start a new upload.
            Docs.uploadingDoc = false;

            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * Loads the doc list in two stages. onPreExecute shows the locally cached docs at once (unless
     * the load came from a swipe), doInBackground fetches from VK only when loadFromVK is set, and
     * onPostExecute swaps the result in and stops the refresh spinner.
     */
    private class LoadVkDocs extends AsyncTask<Void, Void, VKDocsArray> {

        boolean calledFromSwipe;
        boolean loadFromVK;
        String newFilePath;
        int newDocId = 0;
        boolean refreshComplete;

        /**
         * Milliseconds to wait before showing the spinner, so a load that finishes quickly never
         * shows it.
         */
        final long showProgressDelayTime = 50;

        public LoadVkDocs(boolean swipe, boolean loadFromVK){
            super();
            calledFromSwipe = swipe;
            this.loadFromVK = loadFromVK;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            refreshComplete = false;

            // set old docs on onCreate
            if(adapter != null && (Data.showDocType == Docs.TYPE_DOWNLOADED ||
                                    Data.showDocType == Docs.TYPE_STARRED)){
                // The downloaded and starred views are filtered from the current data, so the
                // subset is rebuilt before the refresh.
                Data.setSubsetArray();
                adapter.notifyDataSetChanged();
            }

            if(!calledFromSwipe) {
                // set local docs
                VKDocsArray tempArray = Docs.getLocalVKDocs();
                // Falls back to the adapter's static context when the fragment is no longer
                // attached and getActivity returns null.
                Context context = DocsListFragment.this.getActivity();
                if(context == null)
                    context = DocsListRVAdapter.context;
                // A new adapter over the cached docs replaces any earlier one, so the list shows
                // content before any network reply.
                adapter = new DocsListRVAdapter(context, tempArray);
                docsListView.setAdapter(adapter);

                if(loadFromVK) {
                    Handler handler = new Handler();
                    // refreshComplete is set in onPostExecute; if the load ends within the delay,
                    // the spinner is never started.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!refreshComplete)
                                swipeRefreshLayout.setRefreshing(true);
                        }
                    }, showProgressDelayTime);
                }
            }
        }

        @Override
        protected VKDocsArray doInBackground(Void... params) {

            // With no VK load the task returns null, so onPostExecute keeps the cached list and
            // only ends the refresh.
            if(!loadFromVK){
                // show local docs
                return null;
            }

            boolean conOK = App.isInternetAvailable();
            if(!conOK) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a refresh the user started with a swipe reports the missing
                        // connection; loads started automatically fail silently.
                        if(calledFromSwipe)
                            Toast.makeText(getActivity(), R.string.error_no_connection, Toast.LENGTH_SHORT).show();
                    }
                });

                return null;
            }

            VKDocsArray docsArray = Docs.getVkDocs();

            if(docsArray != null && docsArray.size() > 0 &&
                    docsArray.get(0).id == newDocId) {
                Docs.updateLocalVKDocFilePath(0, newFilePath);
                docsArray.get(0).local_path = newFilePath;
            }

            return docsArray;
        }

        @Override
        protected void onPostExecute(VKDocsArray list) {
            if(list != null) {
                // A null result (no VK load, no connection, or nothing returned by Docs.getVkDocs)
                // leaves the current data unchanged.
                Data.setDocs(list);
                adapter.notifyDataSetChanged();
            }

            // Marks the load as finished so the delayed runnable does not start the spinner
            // afterwards; setRefreshing(false) stops a spinner already started by a swipe or the
            // delay.
            refreshComplete = true;
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
