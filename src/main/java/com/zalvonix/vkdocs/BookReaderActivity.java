/*
 * Shows a downloaded EPUB as a swipeable reader, one pager page per spine item. If the file is not
 * local yet, a download is started and onDownloadProgress calls showBook once it reports
 * completion; otherwise showBook runs at once. On a fresh open, LoadBook reads the spine on a
 * background thread, unpacks the archive into a cache folder named after the book title and
 * records a file URI for each spine item, then builds the pager adapter on the UI thread.
 * Bookmarks and the last reading position are kept as JSON in shared preferences keyed by title,
 * with an in-memory list per spine item that decides whether the add or remove bookmark action is
 * offered. Fragments are registered by position in App.bookReaderItems, which getFragment reads.
 */
package com.zalvonix.vkdocs;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.epub.EpubReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookReaderActivity extends BaseViewerActivity implements BookReaderFragment.OnUrlLoadedListener {

    final static String TAG = "bookreader";

    Toolbar toolbar;
    TextView titleTextView;
    AppBarLayout toolbarLayout;
    /**
     * Tracks the toolbar's settled state; toggleToolbar flips it only when its fade reaches the
     * end value, not when the fade starts.
     */
    boolean toolbarVisible;
    ViewPager viewPager;
    ProgressBar downloadProgressBar;
    TextView messageBottomTextView;

    /**
     * Set in getBook to the folder this book is unpacked into, ending in "books_cache/<title>/".
     */
    String cacheDir;
    /**
     * Stays null until LoadBook finishes or state is restored, which is why onSaveInstanceState
     * and saveLastPosition check it before use.
     */
    BookReaderPagerAdapter pagerAdapter;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    LoadBook loadBook;
    /**
     * One entry per spine position holding the file URI of the unpacked item, or null when no
     * archive entry matched that spine href; its size is the page count.
     */
    ArrayList<String> bookContentAbsURLs;
    /**
     * Maps a spine href to its spine index so unzipBook can put each extracted file's URI at the
     * right position in bookContentAbsURLs.
     */
    HashMap<String, Integer> spineHrefListId;

    /**
     * Pager position to start at after a restore, 0 on a fresh load; getLoadedUrlId also starts
     * its search here.
     */
    int resId;

    /**
     * Makes sure only the first completed-download callback opens the book; later callbacks just
     * update the progress bar.
     */
    boolean downloadFinished;

    /**
     * Must hold one inner list per spine item before getBookmarks runs, because it indexes the
     * outer list by each stored bookmark's position.
     */
    List<List<Bookmark>> bookmarksList;   // position in Spine -> bookmark

    /**
     * The book title is appended to both prefixes, so all state for a book is found by title
     * alone, and books with the same title share it.
     */
    private final String SP_BOOKMARKS = "bookmarks_";
    private final String SP_LAST_POSITION = "book_last_position_";

    /**
     * Measured when the window gains focus; a third of it is the tolerance for matching a scroll
     * offset to a bookmark, and while it is 0 no bookmark can match.
     */
    private int viewPagerHeight;

    /**
     * Null until onCreateOptionsMenu runs; onBookFragmentScrollChanged keeps retrying every 100 ms
     * until it is set.
     */
    Menu menu;
    String bookTitle;

    /**
     * Runs the delayed menu retries and the delayed jump to the last position; onStart checks it
     * for pending work before starting a download.
     */
    final Handler handler = new Handler();

    /**
     * A saved spot in the book: spine position, user title, pixel scroll offset, scroll fraction
     * and the orientation it was taken in. Pixel offsets differ by orientation, so the fraction is
     * what lets a bookmark be moved to the other orientation.
     */
    public class Bookmark
    {
        int position;
        String title;
        int scrollY;
        double scrollPercent;
        boolean landscape;

        public Bookmark(int position, String title, int scrollY, double scrollPercent, boolean landscape)
        {
            this.position = position;
            this.title = title;
            this.scrollY = scrollY;
            this.scrollPercent = scrollPercent;
            this.landscape = landscape;
        }
        /**
         * Missing keys fall back to the opt defaults: 0, "", false, and NaN for scroll_percent.
         */
        public Bookmark(JSONObject jsonObject)
        {
            position = jsonObject.optInt("position");
            title = jsonObject.optString("title");
            scrollY = jsonObject.optInt("scroll_y");
            scrollPercent = jsonObject.optDouble("scroll_percent");
            landscape = jsonObject.optBoolean("landscape");
        }
        /**
         * Same fields as the JSONObject constructor, but text that does not parse leaves a
         * bookmark at position 0 with zero scroll instead of throwing.
         */
        public Bookmark(String jsonString)
        {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                position = jsonObject.optInt("position");
                title = jsonObject.optString("title");
                scrollY = jsonObject.optInt("scroll_y");
                scrollPercent = jsonObject.optDouble("scroll_percent");
                landscape = jsonObject.optBoolean("landscape");
            } catch (JSONException e) {
                e.printStackTrace();
                position = 0;
                title = "";
                scrollY = 0;
                scrollPercent = 0.0;
                landscape = false;
            }
        }
        /**
         * Returns null when a put fails; put rejects a NaN double, so a bookmark whose
         * scroll_percent was missing cannot be written back.
         */
        public JSONObject toJSON()
        {
            JSONObject item = new JSONObject();
            try {
                item.put("position", position);
                item.put("title", title);
                item.put("scroll_y", scrollY);
                item.put("scroll_percent", scrollPercent);
                item.put("landscape", landscape);
            } catch (JSONException e) {
                e.printStackTrace();
                item = null;
            }
            return item;
        }
        /**
         * Gives null instead of throwing when toJSON returns null, so callers get a null string
         * rather than an exception.
         */
        @Override
        public String toString()
        {
            String json = null;
            try {
                json = toJSON().toString();
            } catch (Exception e) {
            }
            return json;
        }
        /**
         * Returns this bookmark unchanged if it is already portrait; otherwise a copy whose offset
         * is recomputed from the fraction, e.g. height 4000 × 0.25 gives scrollY 1000. A NaN
         * fraction casts to 0.
         */
        public Bookmark toPortrait(int portraitContentHeight)
        {
            Bookmark bookmark = this;
            if (landscape) {
                int newScrollY = (int)(portraitContentHeight * scrollPercent);
                bookmark = new Bookmark(position, title, newScrollY, scrollPercent, false);
            }
            return bookmark;
        }
        /**
         * Mirror of toPortrait: a portrait bookmark with fraction 0.5 and landscape height 2400
         * becomes scrollY 1200, landscape true.
         */
        public Bookmark toLandscape(int landscapeContentHeight)
        {
            Bookmark bookmark = this;
            if (!landscape) {
                int newScrollY = (int)(landscapeContentHeight * scrollPercent);
                bookmark = new Bookmark(position, title, newScrollY, scrollPercent, true);
            }
            return bookmark;
        }
    }

    /**
     * Set when state is saved and cleared on restore; onDestroy keeps App.bookReaderItems only
     * while it is true, so the fragment registry survives a recreation but not a real finish.
     */
    private boolean instanceStateSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_reader);

        toolbarLayout = (AppBarLayout) findViewById(R.id.bookReaderToolbarLayout);
        toolbar = (Toolbar) findViewById(R.id.bookReaderToolbar);
        titleTextView = (TextView) findViewById(R.id.bookReaderTitleTextView);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The toolbar stays hidden until there is content; LoadBook or a restore shows it with the
        // page counter.
        toolbar.setVisibility(View.GONE);
        toolbarVisible = false;

        viewPager = (ViewPager) findViewById(R.id.bookReaderViewPager);
        downloadProgressBar = (ProgressBar) findViewById(R.id.bookReaderBookDownloadProgressBar);
        messageBottomTextView = (TextView) findViewById(R.id.bookReaderMessageBottomTextView);

        subDocId = getIntent().getExtras().getInt("sub_doc_id", -1);
        absDocId = Data.getArrayPosition(subDocId);

        // A file already on disk is opened at once, and the saved bundle is passed on so a
        // recreated activity can reuse its URL list instead of unpacking again.
        if (Data.checkFileExists(absDocId, subDocId))
        {
            downloadFinished = true;

            downloadProgressBar.setVisibility(View.GONE);
            showBook(savedInstanceState);
        }
        else
        {
            downloadProgressBar.setVisibility(View.VISIBLE);
            messageBottomTextView.setVisibility(View.VISIBLE);

            downloadFinished = false;
            // The book is shown later, from onDownloadProgress, once the download reports it has
            // finished.
            downloadFile();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the id again from the launching intent; an empty local path with no pending
        // delayed work on handler starts the download again.
        subDocId = getIntent().getIntExtra("sub_doc_id", -1);

        if (Data.getSubDoc(subDocId).local_path.isEmpty() && !handler.hasMessages(0)) {
            downloadProgressBar.setVisibility(View.VISIBLE);
            downloadFile();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs first so the current fragment is still registered and its scroll can be read.
        saveLastPosition();

        if (absDocId < 0)
            cancelDownload();
        // A book still being read is not shown in this destroyed activity.
        if (loadBook != null)
            loadBook.cancel(false);
        if (!instanceStateSaved)
            App.bookReaderItems = null;

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is written only after the book has been shown; the URL list is what lets showBook
        // and onRestoreInstanceState skip unpacking the archive again.
        if (pagerAdapter != null)
        {
            int position = viewPager.getCurrentItem();
            outState.putInt("position", position);
            BookReaderFragment fragment = pagerAdapter.getFragment(position);
            // A page that has no registered fragment is saved with scroll 0.
            outState.putInt("scroll_y", fragment == null ? 0 : fragment.getScrollY());
            outState.putStringArrayList("url_list", bookContentAbsURLs);
            outState.putString("book_title", bookTitle);
            instanceStateSaved = true;
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, where showBook has already read resId, the URL list and the title
        // from this same bundle; here the adapter and counter are rebuilt.
        super.onRestoreInstanceState(savedInstanceState);
        instanceStateSaved = false;
        if (!savedInstanceState.containsKey("url_list"))
            return;

        pagerAdapter = new BookReaderPagerAdapter(getSupportFragmentManager());
        // getCount is 0 when the URL list was never restored, and that case shows the no-content
        // message.
        if (pagerAdapter.getCount() > 0)
        {
            toolbar.setVisibility(View.VISIBLE);
            // Counter is 1-based, e.g. resId 2 of 10 pages shows "3/10".
            toolbar.setTitle(String.format("%d/%d", resId + 1, pagerAdapter.getCount()));
            toolbarVisible = true;
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(resId);
            titleTextView.setText(bookTitle);
        }
        else {
            showBookFailed(R.string.book_no_content);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            // Re-measured on each focus gain, so the bookmark tolerance follows the current layout
            // and orientation.
            viewPagerHeight = viewPager.getHeight();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_book_reader, menu);

        MenuItem menuItem = menu.findItem(R.id.action_book_bookmark_remove);
        // Starts hidden; onBookFragmentScrollChanged swaps the add and remove actions as the
        // reader scrolls near a bookmark.
        menuItem.setVisible(false);

        this.menu = menu;

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_book_add);
        // The add-to-my-docs action is offered only while addedToMyDocs is false and absDocId is
        // negative.
        menuItem.setVisible(!addedToMyDocs && absDocId < 0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        final int position = viewPager.getCurrentItem();

        switch (id)
        {
            case R.id.action_book_bookmark_add:
                addBookmark();
                break;
            case R.id.action_book_bookmark_remove:
                removeBookmark();
                break;
            case R.id.action_book_back:
                // Back and forward are clamped to the page range, so they do nothing on the first
                // or last page.
                if (position > 0)
                    viewPager.setCurrentItem(position - 1);
                break;
            case R.id.action_book_forward:
                if (position < pagerAdapter.getCount() - 1)
                    viewPager.setCurrentItem(position + 1);
                break;
            case R.id.action_book_bookmarks:
                showBookmarksList();
                break;
            case R.id.action_book_go_to:
                showGoToDialog();
                break;
            case R.id.action_open:
                openExternal();
                break;
            case R.id.action_book_add:
                addFileToMyDocs();
                // Returns at once instead of passing the item on to the superclass like the other
                // actions.
                return true;
            case R.id.action_share:
                shareDoc();
                break;
            case R.id.action_copy_url:
                copyURL();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDownloadProgress(float progress, boolean finished) {
        // Only the first finished report opens the book; a finished report after that falls
        // through and just updates the hidden bar.
        if (finished && !downloadFinished)
        {
            downloadProgressBar.setVisibility(View.GONE);
            messageBottomTextView.setVisibility(View.GONE);
            downloadFinished = true;

            showBook(null);
        }
        else
        {
            // A progress of exactly 0 shows an indeterminate bar; otherwise the fraction becomes a
            // percentage, e.g. 0.42 shows 42.
            downloadProgressBar.setIndeterminate(progress == 0.0f);
            downloadProgressBar.setProgress((int)(progress * 100.0f));
            messageBottomTextView.setText(String.format(getString(R.string.book_downloading_message),
                    (int)(progress * 100.0f)));
        }
    }

    /**
     * Wires the pager listeners, then either rebuilds lists from saved state or starts LoadBook to
     * read and unpack the file. The listeners are added on each call.
     */
    private void showBook(Bundle savedInstanceState)
    {
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolbar();
            }
        });

        // Each page change updates the "n/count" counter and rechecks whether the new page's
        // scroll is near a bookmark.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(final int position) {

                toolbar.setTitle(String.format("%d/%d", position + 1, pagerAdapter.getCount()));

                final BookReaderFragment fragment = pagerAdapter.getFragment(position);
                // getFragment returns null for a page whose fragment has not been registered yet,
                // so the menu check is skipped for it.
                if (fragment == null)
                {
                    Log.i(TAG, "onPageSelected: FRAGMENT NULL " + position);
                }
                else {
                    onBookFragmentScrollChanged(position, fragment.getScrollY());
                }
            }
        });

        // A restored instance reuses the saved URL list and title. spineHrefListId is not rebuilt,
        // and bookmarks are reloaded from preferences. State saved before a book was shown holds
        // no URL list, so the book is loaded afresh.
        if (savedInstanceState != null && savedInstanceState.containsKey("url_list"))
        {
            // Takes the page index saved by onSaveInstanceState; onRestoreInstanceState later
            // moves the pager to it.
            resId = savedInstanceState.getInt("position");
            bookContentAbsURLs = savedInstanceState.getStringArrayList("url_list");
            bookTitle = savedInstanceState.getString("book_title");

            // one bookmark list per content item, then filled from preferences
            bookmarksList = new ArrayList<>();
            int size = bookContentAbsURLs.size();
            for (int i = 0; i < size; ++i)
            {
                bookmarksList.add(new ArrayList<Bookmark>());
            }
            getBookmarks();
        }
        else
        {
            // A fresh registry for this load; getItem fills it as the pager creates fragments.
            App.bookReaderItems = new HashMap<>();

            bookContentAbsURLs = new ArrayList<>();
            bookmarksList = new ArrayList<>();
            spineHrefListId = new HashMap<>();

            resId = 0;

            String filePath = Data.getSubDoc(subDocId).local_path;

            if (filePath != null && !filePath.isEmpty())
            {
                // Runs on the thread pool so parsing and unpacking stay off the UI thread;
                // onPostExecute builds the adapter.
                loadBook = (LoadBook) new LoadBook().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
            }
            else
            {
                // No local path means nothing to open, so only the message is shown.
                showBookFailed(R.string.book_cannot_open);
            }
        }
    }

    /**
     * Shows the given message in the reader area; it does not hide the pager or close the
     * activity.
     */
    private void showBookFailed(int stringId)
    {
        TextView messageTextView = (TextView) findViewById(R.id.bookReaderMessageTextView);
        messageTextView.setText(stringId);
        messageTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the current page and scroll as a bookmark with an empty title under the last-position
     * key. Nothing is saved while the adapter or the current fragment is missing.
     */
    private void saveLastPosition()
    {
        int position = viewPager.getCurrentItem();
        if (pagerAdapter != null)
        {
            BookReaderFragment fragment = pagerAdapter.getFragment(position);
            if (fragment != null)
            {
                int scrollY = fragment.getScrollY();
                double scrollPercent = fragment.getScrollPercent();
                // The orientation is stored so the offset can be scaled with toPortrait or
                // toLandscape when it is read back.
                boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                Bookmark bookmark = new Bookmark(position, "", scrollY, scrollPercent, landscape);
                String json = bookmark.toString();
                Log.i(TAG, "saveLastPosition: " + position + " " + scrollY + " " + scrollPercent + " " + landscape);

                // If toString returned null because the fraction was NaN, putString with null
                // removes the key.
                App.editor.putString(SP_LAST_POSITION + bookTitle, json);
                App.editor.apply();
            }
        }
    }

    /**
     * Jumps to the stored last position, if any. It runs 500 ms after the adapter is set so the
     * fragment for that page has had time to be created and registered.
     */
    private void showLastPosition()
    {
        String bookmarkJsonString = App.preferences.getString(SP_LAST_POSITION + bookTitle, "");
        if (!bookmarkJsonString.isEmpty())
        {
            Bookmark bookmark = new Bookmark(bookmarkJsonString);
            viewPager.setCurrentItem(bookmark.position);
            pagerAdapter.getFragment(bookmark.position).setBookmark(bookmark);
            // The stored offset is passed as is, without orientation conversion, only to refresh
            // the bookmark actions.
            onBookFragmentScrollChanged(bookmark.position, bookmark.scrollY);
            Log.i(TAG, "showLastPosition: " + bookmark.position + " " + bookmark.scrollY + " " + bookmark.scrollPercent + " " + bookmark.landscape);
        }
    }

    private void showGoToDialog()
    {
        // Labels are 1-based while the chosen index is 0-based, so picking "3" moves the pager to
        // position 2.
        List<String> items = new ArrayList<>();
        int size = bookContentAbsURLs.size();
        for (int i = 0; i < size; ++i)
        {
            items.add(String.valueOf(i + 1));
        }

        String[] itemsStr = new String[items.size()];
        items.toArray(itemsStr);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_book_go_to);
        builder.setItems(itemsStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewPager.setCurrentItem(which);
            }
        });
        builder.show();
    }

    /**
     * Scroll state is captured when the action is tapped, so scrolling while the dialog is open
     * does not move the bookmark. OK adds it to memory and appends it to the stored JSON
     * {"items":[...]}.
     */
    private void addBookmark()
    {
        final int position = viewPager.getCurrentItem();
        final BookReaderFragment fragment = pagerAdapter.getFragment(position);
        final int scrollY = fragment.getScrollY();
        final double scrollPercent = fragment.getScrollPercent();
        final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.menu_title_bookmark_add);
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog ad = (AlertDialog)dialog;
                // The field comes from dialog_bookmark_add, set as the dialog view below; its text
                // becomes the bookmark title, possibly empty.
                EditText editText = (EditText)ad.findViewById(R.id.bookmarkAddDialogEditText);
                String text = editText.getText().toString();

                Bookmark bookmark = new Bookmark(position, text, scrollY, scrollPercent, landscape);
                bookmarksList.get(position).add(bookmark);

                // Refreshes the actions so remove is offered now that this spot is bookmarked.
                onBookFragmentScrollChanged(position, scrollY);

                String json = App.preferences.getString(SP_BOOKMARKS + bookTitle, "");
                JSONObject bookmarksJSON;
                try {
                    // With no stored bookmarks yet, an empty items array is created so the append
                    // below has something to add to.
                    if (json.isEmpty())
                    {
                        bookmarksJSON = new JSONObject();
                        bookmarksJSON.put("items", new JSONArray());
                    }
                    else
                    {
                        bookmarksJSON = new JSONObject(json);
                    }

                    JSONObject bookmarkJSON = bookmark.toJSON();
                    JSONArray jsonArray = bookmarksJSON.getJSONArray("items");
                    jsonArray.put(bookmarkJSON);

                    App.editor.putString(SP_BOOKMARKS + bookTitle, bookmarksJSON.toString());
                    App.editor.apply();
                } catch (JSONException e) {
                    Log.i(TAG, "onClick: cannot save bookmarks");
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(R.string.action_cancel, null);

        builder.setView(getLayoutInflater().inflate(R.layout.dialog_bookmark_add, null));

        AlertDialog dialog = builder.create();
        // Asks for the keyboard to be shown so the title can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        Log.i(TAG, "addBookmark: " + position + " " + scrollY + " " + scrollPercent);
    }

    /**
     * Finds the first bookmark on this page within a third of the pager height of the live scroll
     * and asks before removing it. Nothing happens when none is that close.
     */
    private void removeBookmark()
    {
        final int position = viewPager.getCurrentItem();
        final int scrollY = pagerAdapter.getFragment(position).getScrollY();
        final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        int contentHeight = pagerAdapter.getFragment(position).getContentHeight();
        Bookmark bookmark = null;

        final List<Bookmark> bookmarks = bookmarksList.get(position);
        for (Bookmark b : bookmarks)
        {
            // Stored offsets are converted to the current orientation before comparing against the
            // live scroll; the stored bookmark itself is the one removed.
            Bookmark converted = landscape ? b.toLandscape(contentHeight) : b.toPortrait(contentHeight);
            // Example: pager 1500 gives tolerance 500; a portrait bookmark at fraction 0.25 seen
            // in landscape with content height 3000 becomes 750, and a live scroll of 900 is 150
            // away, so it matches.
            if (Math.abs(converted.scrollY - scrollY) < viewPagerHeight / 3)
            {
                bookmark = b;
                break;
            }
        }

        if (bookmark != null)
        {
            final Bookmark bookmarkFinal = bookmark;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(bookmark.title);
            builder.setMessage(R.string.book_bookmark_remove_dialog_message);
            builder.setPositiveButton(R.string.action_remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removes this exact object from the page's list, then refreshes the actions
                    // for the current scroll.
                    bookmarks.remove(bookmarkFinal);
                    onBookFragmentScrollChanged(bookmarkFinal.position, scrollY);

                    String json = App.preferences.getString(SP_BOOKMARKS + bookTitle, "");
                    try {
                        JSONObject jsonBookmarks = new JSONObject(json);
                        JSONArray jsonArray = jsonBookmarks.getJSONArray("items");

                        JSONArray newJsonArray = new JSONArray();
                        int size = jsonArray.length();
                        // Rebuilds the stored array without entries equal to the removed one in
                        // both position and scroll_y; every stored entry with that same pair is
                        // dropped.
                        for (int i = 0; i < size; ++i)
                        {
                            JSONObject jsonItem = jsonArray.getJSONObject(i);
                            int _pos = jsonItem.getInt("position");
                            int _scrY = jsonItem.getInt("scroll_y");
                            if (_pos != bookmarkFinal.position || _scrY != bookmarkFinal.scrollY)
                            {
                                newJsonArray.put(jsonItem);
                            }
                        }

                        jsonBookmarks.put("items", newJsonArray);
                        App.editor.putString(SP_BOOKMARKS + bookTitle, jsonBookmarks.toString());
                        App.editor.apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            builder.show();
        }
    }

    /**
     * Reads the stored bookmarks into the per-page lists by their position. It is called from
     * LoadBook's background thread and from showBook on restore, after the lists have been sized
     * to the spine.
     */
    private void getBookmarks()
    {
        String json = App.preferences.getString(SP_BOOKMARKS + bookTitle, "");
        JSONObject bookmarksJSON;
        try {
            if (json.isEmpty())
            {
                bookmarksJSON = new JSONObject();
                bookmarksJSON.put("items", new JSONArray());
            }
            else
            {
                bookmarksJSON = new JSONObject(json);
            }

            JSONArray jsonArray = bookmarksJSON.getJSONArray("items");
            int size = jsonArray.length();
            Log.i(TAG, "getBookmarks: count = " + size);
            for (int i = 0; i < size; ++i)
            {
                JSONObject jsonBookmark = jsonArray.getJSONObject(i);
                Log.i(TAG, "getBookmarks: " + jsonBookmark.toString());
                Bookmark bookmark = new Bookmark(jsonBookmark);
                bookmarksList.get(bookmark.position).add(bookmark);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens all bookmarks in page order into one dialog list, with map turning the clicked
     * index back into a bookmark. With two on page 0 and one on page 3, index 2 opens page 3.
     */
    private void showBookmarksList()
    {
        List<String> items = new ArrayList<>();
        final HashMap<Integer, Bookmark> map = new HashMap<>();

        int i = 0;
        for (List<Bookmark> list : bookmarksList)
        {
            for (Bookmark bookmark : list)
            {
                map.put(i++, bookmark);
                items.add(bookmark.title);
            }
        }

        String[] itemsStr = new String[items.size()];
        items.toArray(itemsStr);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_title_bookmarks);
        builder.setItems(itemsStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bookmark bookmark = map.get(which);
                viewPager.setCurrentItem(bookmark.position);
                // Moves the pager first, then hands the bookmark to that page's fragment to apply
                // the scroll.
                pagerAdapter.getFragment(bookmark.position).setBookmark(bookmark);
                onBookFragmentScrollChanged(bookmark.position, bookmark.scrollY);
            }
        });
        builder.show();
    }

    /**
     * Finds the item whose file URI is contained in the loaded url, checking currentId first, then
     * the next, then the previous item, then all items. Containment lets a url with a trailing
     * fragment still match. Returns -1 when no item matches; currentId must lie within the list.
     */
    private int getLoadedUrlId(int currentId, String url)
    {
        int size = bookContentAbsURLs.size();

        if (bookContentAbsURLs.get(currentId) == null || !url.contains(bookContentAbsURLs.get(currentId)))
        {
            // The next item is tried before the previous one, so moving forward through the book
            // is found without a full scan, e.g. currentId 4 with a match at 5 returns 5.
            if (currentId + 1 < size && bookContentAbsURLs.get(currentId + 1) != null && url.contains(bookContentAbsURLs.get(currentId + 1)))
            {
                currentId++;
            }
            else if (currentId > 0 && bookContentAbsURLs.get(currentId - 1) != null && url.contains(bookContentAbsURLs.get(currentId - 1)))
            {
                currentId--;
            }
            else
            {
                currentId = -1;
                for (int i = 0; i < size; ++i)
                {
                    if (bookContentAbsURLs.get(i) != null && url.contains(bookContentAbsURLs.get(i)))
                    {
                        currentId = i;
                        break;
                    }
                }
            }
        }

        return currentId;
    }

    /**
     * Returns true only when the pager was moved to a different item than the calling fragment's.
     * A URL outside the book's items moves nothing.
     */
    @Override
    public boolean onUrlLoaded(int callingFragmentPosition, String url) {
        // The search starts from resId, not from the caller's position.
        int id = getLoadedUrlId(resId, url);
        Log.i(TAG, "onUrlLoaded: " + callingFragmentPosition + " " + id + " " + url);

        boolean changed = false;
        if (id != -1 && id != callingFragmentPosition)
        {
            viewPager.setCurrentItem(id);
            changed = true;
        }
        return changed;
    }

    /**
     * Fades the toolbar layout in or out over 300 ms. It is made visible before a fade-in so the
     * fade can be seen, and set to GONE only when a fade-out ends.
     */
    @Override
    public void toggleToolbar() {
        float fromA = toolbarVisible ? 1.0f : 0.0f;
        final float toA = toolbarVisible ? 0.0f : 1.0f;
        ValueAnimator animator = ValueAnimator.ofFloat(fromA, toA);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float)animation.getAnimatedValue();
                toolbarLayout.setAlpha(val);

                // Compares with the end value, which the animator reaches on its final frame; that
                // frame is where the state flag flips.
                if (toolbarVisible && val == toA)   // toolbar hid
                {
                    toolbarLayout.setVisibility(View.GONE);
                    toolbarVisible = false;
                }
                else if (!toolbarVisible && val == toA) // toolbar appeared
                {
                    toolbarVisible = true;
                }
            }
        });

        if (!toolbarVisible)
            toolbarLayout.setVisibility(View.VISIBLE);

        animator.start();
    }

    /**
     * Shows the remove action when the current page's scroll is within a third of the pager height
     * of a bookmark on that page, and the add action otherwise. Calls for pages other than the
     * current one are ignored.
     */
    @Override
    public void onBookFragmentScrollChanged(final int position, final int scrollY)
    {
        if (position == viewPager.getCurrentItem())
        {
            int size = bookmarksList.get(position).size();

            // The menu is built after the first page can report its scroll, so the check is
            // re-posted until the menu exists.
            if (menu == null)  // call again if the menu hasn't been created yet
            {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBookFragmentScrollChanged(position, scrollY);
                    }
                }, 100);
            }
            else
            {
                MenuItem itemAdd = menu.findItem(R.id.action_book_bookmark_add);
                MenuItem itemRemove = menu.findItem(R.id.action_book_bookmark_remove);

                int contentHeight = pagerAdapter.getFragment(position).getContentHeight();
                Bookmark bookmark = null;

                if (size != 0)
                {
                    // Stops at the first bookmark in range; if none is in range, the variable is
                    // left holding the last one checked, which the else branch below tests.
                    // Example: tolerance 500, bookmarks at 200 and 3000, scroll 2800 matches the
                    // second.
                    for (int i = 0; i < size; ++i)
                    {
                        bookmark = bookmarksList.get(position).get(i);

                        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                        bookmark = landscape ? bookmark.toLandscape(contentHeight) : bookmark.toPortrait(contentHeight);
                        if (Math.abs(bookmark.scrollY - scrollY) < viewPagerHeight / 3)
                        {
                            break;
                        }
                    }
                    if (bookmark != null && Math.abs(bookmark.scrollY - scrollY) < viewPagerHeight / 3)
                    {
                        // Swaps only when add is currently shown, so repeated calls at the same
                        // spot change nothing.
                        if (itemAdd.isVisible())
                        {
                            itemAdd.setVisible(false);
                            itemRemove.setVisible(true);
                        }
                    }
                    else
                    {
                        if (bookmark != null && Math.abs(bookmark.scrollY - scrollY) >= viewPagerHeight / 3) {
                            if (itemRemove.isVisible())
                            {
                                itemAdd.setVisible(true);
                                itemRemove.setVisible(false);
                            }
                        }
                    }
                }
                else
                {
                    // A page with no bookmarks always offers add.
                    itemAdd.setVisible(true);
                    itemRemove.setVisible(false);
                }
            }
        }
    }

    /**
     * Reads and unpacks the book off the UI thread, then builds the pager on the UI thread. It
     * writes spineHrefListId, bookContentAbsURLs and bookmarksList in the background; these are
     * read only after onPostExecute creates the adapter.
     */
    private class LoadBook extends AsyncTask<String, Void, Boolean>
    {
        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = (ProgressBar) findViewById(R.id.bookReaderBookLoadProgressBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return getBook(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result)
            {
                // A new adapter is made only now, after every URL slot exists, because getCount
                // and getItem read bookContentAbsURLs.
                pagerAdapter = new BookReaderPagerAdapter(getSupportFragmentManager());
                if (pagerAdapter.getCount() > 0)
                {
                    toolbar.setVisibility(View.VISIBLE);
                    // A fresh load always shows page 1 first; showLastPosition may move it 500 ms
                    // later.
                    toolbar.setTitle(String.format("%d/%d", 1, pagerAdapter.getCount()));
                    toolbarVisible = true;
                    viewPager.setAdapter(pagerAdapter);
                    titleTextView.setText(bookTitle);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showLastPosition();
                        }
                    }, 500);
                }
                else
                {
                    showBookFailed(R.string.book_no_content);
                }
            }
            else
            {
                showBookFailed(R.string.book_cannot_open);
                Log.i(TAG, "onPostExecute: cannot open book");
            }
            // The load spinner is hidden on success, on an empty book and on failure alike.
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Parses the EPUB with epublib, sizes the lists to the spine, picks the cache folder,
         * checks it, unpacks the archive and loads bookmarks. Returns false if parsing, the path
         * check or unpacking fails.
         */
        private boolean getBook(String filePath)
        {
            try (InputStream bookStream = new FileInputStream(filePath)) {
                Book book = (new EpubReader()).readEpub(bookStream);
                Spine spine = book.getSpine();
                bookTitle = book.getTitle();

                int size = spine.size();
                for (int i = 0; i < size; ++i)
                {
                    Resource res = spine.getResource(i);
                    String href = res.getHref();
                    Log.i(TAG, "getBook: href = " + href + " title = " + res.getTitle());

                    // Each spine slot starts with a null URL and an empty bookmark list; unzipBook
                    // fills in the URLs for hrefs it finds.
                    spineHrefListId.put(href, i);
                    bookContentAbsURLs.add(null);
                    bookmarksList.add(new ArrayList<Bookmark>());
                }

            } catch (IOException e) {
                Log.i(TAG, "getBook: fail parsing epub");
                Log.i(TAG, "getBook: " + e.getMessage());
                return false;
            }

            // External storage is the fallback; the app's external cache folder replaces it when
            // one is available.
            cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vk_docs/books_cache/";
            File dir = App.context.getExternalCacheDir();
            if (dir != null)
            {
                cacheDir = dir.getAbsolutePath();
                cacheDir += "/books_cache/";
            }
            String booksCacheDir = cacheDir;
            // The title becomes a folder name, so the same title reuses the same unpacked files.
            cacheDir += bookTitle + "/";

            try {
                String booksCacheRoot = new File(booksCacheDir).getCanonicalPath() + File.separator;
                String bookCachePath = new File(cacheDir).getCanonicalPath() + File.separator;
                // Rejects a title whose folder would resolve outside books_cache, for example one
                // made of ".." segments.
                if (!bookCachePath.startsWith(booksCacheRoot)) {
                    Log.i(TAG, "getBook: cache path outside books cache: " + cacheDir);
                    return false;
                }
            } catch (IOException e) {
                Log.i(TAG, "getBook: " + e.getMessage());
                return false;
            }

            Log.i(TAG, "getBook: " + cacheDir);

            if (unzipBook(filePath, cacheDir))
            {
                // Bookmarks are loaded only after the lists are sized to the spine, since
                // getBookmarks indexes them by position.
                getBookmarks();
                return true;
            }
            else
            {
                return false;
            }
        }

        /**
         * Extracts every entry that stays inside unzipPath, creating folders as needed, and
         * matches each file's URI to a spine href. Entries that would resolve outside unzipPath
         * are skipped. Returns false on any read or write error.
         */
        private boolean unzipBook(String filePath, String unzipPath)
        {
            try (InputStream inputStream = new FileInputStream(filePath);
                 ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream))) {
                ZipEntry ze;
                int size;
                byte[] buffer = new byte[1024];
                String unzipRoot = new File(unzipPath).getCanonicalPath() + File.separator;

                int i = 0;
                while ((ze = zis.getNextEntry()) != null) {
                    String filename = ze.getName();

                    // skip entries that would end up outside the unzip directory
                    if (!new File(unzipPath, filename).getCanonicalPath().startsWith(unzipRoot)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        File fmd = new File(unzipPath, filename);
                        fmd.mkdirs();
                        continue;
                    }
                    else
                    {
                        File file = new File(unzipPath, filename);
                        Log.i(TAG, "unzip: i = " + i + " " +  filename + " : " + file.getAbsolutePath());

                        String path = file.getParentFile().getPath();
                        new File(path).mkdirs();

                        // The URI is what fragments load, and its tail is compared with spine
                        // hrefs below.
                        String uri = Uri.fromFile(new File(file.getAbsolutePath())).toString();

                        String shortName;
                        // The href is taken as the path after the last "OEBPS/" when there is one,
                        // e.g. ".../OEBPS/Text/ch1.xhtml" gives "Text/ch1.xhtml"; otherwise it is
                        // only the file name.
                        if (uri.contains("OEBPS/")) {
                            shortName = uri.substring(uri.lastIndexOf("OEBPS/") + "OEBPS/".length(), uri.length());
                        } else {
                            shortName = uri.substring(uri.lastIndexOf("/") + 1, uri.length());
                        }
                        Log.i(TAG, "unzipBook: i = " + i + " " + filename + " " + shortName);

                        if (spineHrefListId.containsKey(shortName)) {
                            int listId = spineHrefListId.get(shortName);
                            bookContentAbsURLs.set(listId, uri);
                        }

                        // Files already on disk are left as they are, so opening the same title
                        // again skips rewriting them; the entry is still closed below either way.
                        if (!(new File(unzipPath, filename)).exists()) {
                            // unzipPath ends with "/", so this concatenation names the same file
                            // as new File(unzipPath, filename).
                            try (FileOutputStream fout = new FileOutputStream(unzipPath + filename)) {
                                while ((size = zis.read(buffer)) != -1) {
                                    fout.write(buffer, 0, size);
                                }
                            }
                        }
                        zis.closeEntry();
                    }
                    // Counts only file entries; it is used for logging alone.
                    i++;
                }
                zis.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
                return false;
            }

            return true;
        }
    }

    /**
     * Creates a fragment per page from its URL and records it in App.bookReaderItems, which
     * getFragment reads back.
     */
    private class BookReaderPagerAdapter extends FragmentStatePagerAdapter
    {
        public BookReaderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public BookReaderFragment getFragment(int position)
        {
            // Returns null for a position whose fragment getItem has not created yet.
            return App.bookReaderItems.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // The URL may be null when unzipBook found no file for that spine href.
            BookReaderFragment fragment = BookReaderFragment.newInstance(position, bookContentAbsURLs.get(position));
            App.bookReaderItems.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // 0 before any list exists, which the callers treat as a book with no content.
            return bookContentAbsURLs == null ? 0 : bookContentAbsURLs.size();
        }
    }
}
