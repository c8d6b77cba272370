/*
 * A full-screen, swipeable viewer for the image docs in Data.docsSubsetArray, opening at the
 * sub-doc index passed as "start_doc_id". onCreate builds docIds, which maps each pager position
 * to a sub-doc index. The adapter, the page listener and every menu action read docIds to find the
 * current doc. On each settled page change the listener updates the toolbar counter, the title and
 * the add/added menu items. Between onStart and onStop a receiver handles finished downloads and
 * refreshes the pager. The toolbar, pager, title view and overlay flag are static, so they hold
 * the views from the most recent onCreate.
 */
package com.zalvonix.vkdocs;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageViewerActivity extends AppCompatActivity {

    static Toolbar toolbar;
    static ViewPager viewPager;
    /**
     * Holds indices into Data.docsSubsetArray, one per pager position; getCount returns its size.
     */
    List<Integer> docIds;
    ImageSlidePagerAdapter pagerAdapter;
    BroadcastReceiver receiverDownloadComplete;
    static TextView imageTitle;
    static boolean overlayVisible;
    MenuItem menuAdd, menuAdded, menuShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        overlayVisible = true;

        // LAYOUT_FULLSCREEN lets the content draw behind the status bar; the block at the end of
        // onCreate pushes the toolbar below it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        imageTitle = findViewById(R.id.imageDocTitleTextView);
        viewPager = findViewById(R.id.imageViewPager);
        pagerAdapter = new ImageSlidePagerAdapter(getSupportFragmentManager());
        // docIds is still null when the adapter is attached here, so getCount returns 0 until the
        // list is filled.
        viewPager.setAdapter(pagerAdapter);

        docIds = new ArrayList<>();
        // A missing extra yields -1, which opens the viewer at position 0.
        int startDocId = getIntent().getIntExtra("start_doc_id", -1);
        Log.i(App.TAG, "onCreate: " + startDocId);

        // docIds maps pager position to an index in docsSubsetArray, keeping only image docs and
        // skipping the search separator, ad and message rows.
        int len = Data.docsSubsetArray.size();
        for (int i = 0; i < len; i++) {
            if (i == Data.searchSeparatorId ||
                    i == Data.searchMessageId || i == Data.adUnitId) {
                continue;
            }
            if (Docs.checkType(Docs.TYPE_IMAGE, Data.docsSubsetArray.get(i))) {
                docIds.add(i);
            }
        }
        // Turns a sub-doc index into a pager position; e.g. if indices 0 and 2 are images and
        // index 1 is the separator, docIds is [0, 2] and start doc 2 maps to position 1.
        int startId = (startDocId == -1) ? 0 : docIds.indexOf(startDocId);
        // Without this the pager would keep the empty count it saw at setAdapter, and
        // setCurrentItem could not reach startId.
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(startId);
        imageTitle.setText(Data.getSubDoc(docIds.get(startId)).title);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The last page the pager came to rest on; it starts at the opened page.
            int activePage = startId;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Zero pixel offset means the pager sits exactly on a page, so only then is a move
                // treated as a page change.
                if (positionOffsetPixels == 0) {
                    if (activePage != position) {
                        // The fragment may be absent from items, e.g. when the pager restored it
                        // without calling getItem.
                        ImageViewerFragment fragment = pagerAdapter.getFragment(activePage);
                        if (fragment != null)
                            fragment.imageView.reset();
                        // Drops map entries two pages away. Settling on 5 removes 3 and 7, since
                        // with the default offscreen limit of one page the pager only keeps 4 to
                        // 6. Removing a missing key does nothing.
                        pagerAdapter.items.remove(position - 2);
                        pagerAdapter.items.remove(position + 2);
                        activePage = position;
                        // The counter is 1-based: position 0 of 12 pages shows "1/12".
                        toolbar.setTitle(String.format("%d/%d",
                                position + 1, pagerAdapter.getCount()));
                        imageTitle.setText(Data.getSubDoc(docIds.get(position)).title);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // With no search separator (-1) every doc is the user's own; otherwise indices
                // below the separator are own docs and the rest are search results. With the
                // separator at 10, doc 4 is own and doc 12 is not.
                boolean mine = Data.searchSeparatorId == -1 || docIds.get(position) < Data.searchSeparatorId;
                boolean added = Data.docsAdded.contains(docIds.get(position));
                // The menu fields stay null until onCreateOptionsMenu has run.
                if (menuAdd != null)
                    menuAdd.setVisible(!mine && !added);
                if (menuAdd != null)
                    menuAdded.setVisible(added);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        toolbar = findViewById(R.id.imageToolbar);
        toolbar.setTitle(String.format("%d/%d", startId + 1, pagerAdapter.getCount()));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppBarLayout.LayoutParams params =
                    (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setMargins(0, App.getStatusBarHeight(), 0, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filterDownloadComplete = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // A new receiver is made on each start and unregistered in onStop, so it only gets
        // broadcasts while the viewer is visible.
        receiverDownloadComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(Docs.TAG, "onReceive: ImageViewerActivity: download complete");
                long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Only downloads whose ids Docs recorded are handled. saveLocalFilePath gives the
                // doc position, or -1, and -1 marks the list row as not downloaded.
                if (Docs.downloadReferences.contains(downloadID)) {
                    int docIdPosition = Docs.saveLocalFilePath(downloadID);
                    if (DocsListFragment.adapter != null)
                        DocsListFragment.adapter.markDocDownloaded(docIdPosition, docIdPosition != -1);
                }
                // Runs for every download-complete broadcast, including ones not started by Docs.
                pagerAdapter.notifyDataSetChanged();
            }
        };
        registerReceiver(receiverDownloadComplete, filterDownloadComplete);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiverDownloadComplete);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_viewer, menu);
        menuAdd = menu.findItem(R.id.action_add);
        menuAdded = menu.findItem(R.id.action_added);
        menuShare = menu.findItem(R.id.action_share);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu state follows the doc on the current page; onPageSelected updates it on page
        // changes.
        int currentDocId = docIds.get(viewPager.getCurrentItem());
        // This is the same rule as in onPageSelected: add is offered only for a search result that
        // has not been added yet.
        boolean mine = Data.searchSeparatorId == -1 || currentDocId < Data.searchSeparatorId;
        boolean added = Data.docsAdded.contains(currentDocId);
        menuAdd.setVisible(!mine && !added);
        menuAdded.setVisible(added);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Open and add break out and then go on to the superclass; share and copy return true
        // directly.
        switch (id) {
            case R.id.action_open:
                openExternal();
                break;

            case R.id.action_share:
                shareCurrentImage();
                return true;

            case R.id.action_copy_url:
                copyURL();
                return true;

            case R.id.action_add:
                // add to my docs
                addToMyDocs();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void addToMyDocs() {
        int subDocId = docIds.get(viewPager.getCurrentItem());
        Docs.addVKDoc(subDocId);
        // Recording the index in docsAdded makes later page selections and menu preparation show
        // the added state for this doc.
        Data.docsAdded.add(subDocId);
        // The sub-doc index is passed straight through as the list adapter position.
        DocsListFragment.adapter.notifyItemChanged(subDocId);
        menuAdd.setVisible(false);
        menuAdded.setVisible(true);
        Toast.makeText(this, R.string.menu_title_added, Toast.LENGTH_SHORT).show();
    }

    private void openExternal() {
        int currentItem = viewPager.getCurrentItem();
        // After a rotation the pager restores its pages without getItem, so the map may not hold
        // the current one; docIds always does.
        int subDocId = docIds.get(currentItem);
        String path = (String) Data.getSubDocField(subDocId, Data.DOC_FIELD_LOCAL_PATH);
        String extension = (String) Data.getSubDocField(subDocId, Data.DOC_FIELD_EXT);
        File localFile = new File(path);
        // openFile returns a three-state result: null means the file has not been downloaded,
        // false means it could not be opened, and true needs no message.
        Boolean success = App.openFile(this, localFile, extension);
        if (success == null)
            Toast.makeText(this, R.string.file_not_downloaded_image, Toast.LENGTH_SHORT).show();
        else if (!success)
            Toast.makeText(this, R.string.file_cannot_open, Toast.LENGTH_SHORT).show();
    }

    private void shareCurrentImage() {
        // SendActivity takes an array of sub-doc indices; here the array holds only the current
        // one.
        int[] subDocIds = new int[] { docIds.get(viewPager.getCurrentItem()) };
        Intent intent = new Intent(this, SendActivity.class);
        intent.putExtra("sub_doc_ids", subDocIds);
        startActivity(intent);
    }

    private void copyURL() {
        int docId = docIds.get(viewPager.getCurrentItem());
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(CLIPBOARD_SERVICE);
        // Copies the doc's url as plain text with the label "VK doc URL".
        ClipData clip = ClipData.newPlainText("VK doc URL", Data.getSubDoc(docId).url);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.message_url_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * An inner class, so getItem and getCount read the activity's current docIds.
     */
    public class ImageSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps pager position to the fragment getItem created for it. Entries are added only in
         * getItem and dropped by the page listener.
         */
        HashMap<Integer, ImageViewerFragment> items = new HashMap<>();

        public ImageViewerFragment getFragment(int position) {
            return items.get(position);
        }

        public ImageSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a new fragment for its sub-doc index, and the previous map entry for
            // that position is replaced.
            ImageViewerFragment item =
                    ImageViewerFragment.newInstance(docIds.get(position));
            items.put(position, item);
            return item;
        }

        @Override
        public int getCount() {
            return (docIds == null) ? 0 : docIds.size();
        }
    }


}
