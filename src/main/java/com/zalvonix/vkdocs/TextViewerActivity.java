/*
 * Shows a downloaded document as plain text whose colours, size and encoding the user can change.
 * If the file is already stored it is loaded at once; otherwise a download starts and
 * onDownloadProgress calls setText when it finishes. LoadText reads the file off the main thread
 * in the saved encoding, cuts it into fixed-length parts and sets the first one. A layout listener
 * and a scroll listener then append further parts, one at a time, so the view only holds a few
 * screens of text ahead of the reader. Chosen size, colours and encoding are written to
 * App.preferences and read back on the next start.
 */
package com.zalvonix.vkdocs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TextViewerActivity extends BaseViewerActivity implements ActionMode.Callback {

    CoordinatorLayout rootLayout;
    ScrollView scrollView;
    TextView mainTextView;
    Menu menu;
    ProgressBar progressBar;
    TextView messageBottomTextView;

    /**
     * Text sizes in sp. The saved preference is an index into this array, not a size.
     */
    int[] textSizes = {10, 11, 12, 13, 14, 16, 18, 20};
    int textSizeIndex;
    int textColor;
    int backgroundColor;
    int textEncodingIndex;
    String[] encodings;
    boolean selectionMode;
    String filePath;

    /**
     * textParts is filled only by LoadText.onPostExecute. lastVisiblePartId is the index of the
     * next part to append, so every part below it is already in the view.
     */
    ArrayList<String> textParts;
    int lastVisiblePartId;
    LoadText loadText;

    /**
     * Number of screen heights of text kept ahead of the visible area: the look-ahead for the
     * scroll listener and the target height for the layout listener.
     */
    final int SCROLL_SCREENS_OFFSET_COUNT = 5;
    /**
     * Part length in chars. Small parts keep each append cheap on the main thread.
     */
    final int TEXT_PART_LENGTH = 4000;

    final String SP_TEXT_SIZE_INDEX = "text_size_index";
    final String SP_TEXT_COLOR = "text_color";
    final String SP_TEXT_BACKGROUND_COLOR = "text_background_color";
    final String SP_TEXT_ENCODING_INDEX = "text_encoding_index";

    final String TAG = "text_viewer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_viewer);

        // A missing extra gives -1, which is passed on to Data unchanged.
        subDocId = getIntent().getIntExtra("sub_doc_id", -1);
        absDocId = Data.getArrayPosition(subDocId);

        textParts = new ArrayList<>();

        rootLayout = (CoordinatorLayout) findViewById(R.id.textViewerRootLayout);
        scrollView = (ScrollView) findViewById(R.id.textViewerScrollView);
        mainTextView = (TextView) findViewById(R.id.textViewerMainTextView);
        messageBottomTextView = (TextView) findViewById(R.id.textViewerMessageBottomTextView);
        progressBar = (ProgressBar) findViewById(R.id.textViewerProgressBar);

        // The preferences are read and applied before any text loads, so the first part already
        // shows in the saved style.
        textSizeIndex = getTextSizeIndex();
        textColor = getTextColor();
        backgroundColor = getBackgroundColor();

        mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes[textSizeIndex]);
        mainTextView.setTextColor(textColor);
        rootLayout.setBackgroundColor(backgroundColor);
        // encodings must be loaded before getSavedEncoding, which checks the saved index against
        // its length.
        encodings = getResources().getStringArray(R.array.text_encodings);
        textEncodingIndex = getSavedEncoding();
        mainTextView.setCustomSelectionActionModeCallback(this);
        selectionMode = false;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        String title = (String) Data.getSubDocField(subDocId, Data.DOC_FIELD_TITLE);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Append the next text part when the user scrolls close to the end
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = scrollView.getScrollY();
                int scrollViewHeight = scrollView.getHeight();
                int mainTextViewHeight = mainTextView.getHeight();

                // Threshold example: text height 10000 and view height 1000 give 10000 - 5000 =
                // 5000, so scrollY 5200 appends one part. Each scroll event appends at most one
                // part. No part is appended during a selection, so the text does not change under
                // the selected range.
                if (!selectionMode && scrollY > mainTextViewHeight - scrollViewHeight * SCROLL_SCREENS_OFFSET_COUNT
                        && lastVisiblePartId < textParts.size()) {
                    mainTextView.append(textParts.get(lastVisiblePartId++));
                }
            }
        });

        // Either branch ends in setText: directly here, or from onDownloadProgress once the
        // download has finished.
        if (Data.checkFileExists(absDocId, subDocId)) {
            progressBar.setVisibility(View.GONE);
            setText();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            messageBottomTextView.setVisibility(View.VISIBLE);

            downloadFile();
        }
    }

    @Override
    protected void onDestroy() {
        if (absDocId < 0)
            cancelDownload();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_text_viewer, menu);
        this.menu = menu;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuAdd = menu.findItem(R.id.action_add);
        // The add action is offered only while the document is not yet added and absDocId is
        // negative.
        menuAdd.setVisible(!addedToMyDocs && absDocId < 0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add:
                addFileToMyDocs();
                break;
            case R.id.action_open:
                openExternal();
                break;
            case R.id.action_share:
                shareDoc();
                break;
            case R.id.action_copy_url:
                copyURL();
                break;
            case R.id.action_format_size:
                showTextSizeSelection();
                break;
            case R.id.action_format_color:
                showTextColorSelection();
                break;
            case R.id.action_background_color:
                showBackgroundColorSelection();
                break;
            case R.id.action_encoding:
                showEncodingSelection();
                break;
        }

        // The superclass still sees every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true lets the selection action mode start. The flag pauses the scroll listener
        // until onDestroyActionMode clears it.
        selectionMode = true;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Nothing in the menu changes, so false tells the framework no update is needed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // No item is handled here, so the framework's default handling of the selection actions
        // applies.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mainTextView.clearFocus();
        selectionMode = false;
    }

    @Override
    public void onDownloadProgress(float progress, boolean finished) {
        if (finished) {
            progressBar.setVisibility(View.GONE);
            messageBottomTextView.setVisibility(View.GONE);
            setText();
        } else {
            // progress is a fraction from 0 to 1. At exactly 0 the bar is indeterminate; for
            // example 0.37 shows 37 on both the bar and the message.
            progressBar.setIndeterminate(progress == 0);
            progressBar.setProgress((int) (progress * 100));

            messageBottomTextView.setText(String.format(getString(R.string.book_downloading_message),
                    (int) (progress * 100)));
        }
    }

    private int getTextSizeIndex() {
        // Default index 4 gives 14 sp. An index past the end of textSizes falls back to 0.
        int index = App.preferences.getInt(SP_TEXT_SIZE_INDEX, 4);

        if (index >= textSizes.length)
            index = 0;

        return index;
    }

    /**
     * Only the index is saved. The caller applies the size to the view itself.
     */
    private void setTextSizeIndex(int index) {
        textSizeIndex = index;

        App.editor.putInt(SP_TEXT_SIZE_INDEX, index);
        App.editor.apply();
    }

    private int getTextColor() {
        return App.preferences.getInt(SP_TEXT_COLOR, ContextCompat.getColor(this, android.R.color.black));
    }

    private void setTextColor(int color) {
        textColor = color;

        App.editor.putInt(SP_TEXT_COLOR, color);
        App.editor.apply();
    }

    private int getBackgroundColor() {
        return App.preferences.getInt(SP_TEXT_BACKGROUND_COLOR, ContextCompat.getColor(this, R.color.background_drawer));
    }

    private void setBackgroundColor(int color) {
        backgroundColor = color;

        App.editor.putInt(SP_TEXT_BACKGROUND_COLOR, color);
        App.editor.apply();
    }

    private int getSavedEncoding() {
        // The default index is 1. A stored index past the end of encodings falls back to 0.
        int index = App.preferences.getInt(SP_TEXT_ENCODING_INDEX, 1);
        if (index >= encodings.length)
            index = 0;

        return index;
    }

    /**
     * This must run before a reload, because LoadText reads textEncodingIndex on its background
     * thread.
     */
    private void setSavedEncoding(int position) {
        textEncodingIndex = position;

        App.editor.putInt(SP_TEXT_ENCODING_INDEX, position);
        App.editor.apply();
    }

    private void setText() {
        // filePath is kept so an encoding change can reload the same file. The load starts only if
        // the file is on disk.
        filePath = (String) Data.getSubDocField(subDocId, Data.DOC_FIELD_LOCAL_PATH);
        File file = new File(filePath);
        if (file.exists()) {
            // loadText always points at the newest task. onPostExecute compares against it to drop
            // results from older loads. The thread pool lets this task run alongside other
            // AsyncTasks instead of waiting behind them.
            loadText = (LoadText) new LoadText().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
        }
    }

    //-------------------- Dialogs --------------------

    private void showTextSizeSelection() {
        String[] itemsStr = new String[textSizes.length];
        for (int i = 0; i < textSizes.length; i++)
            itemsStr[i] = String.valueOf(textSizes[i]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title shows the current size. A tap saves and applies the new size at once, for
        // example which = 2 gives 12 sp.
        builder.setTitle(String.format(getString(R.string.dialog_text_size),  textSizes[textSizeIndex]));

        builder.setItems(itemsStr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setTextSizeIndex(which);
                mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes[which]);
            }
        });

        builder.show();
    }

    private void showTextColorSelection() {
        // Cancel has no listener, so it closes the picker and keeps the old colour. OK saves the
        // colour and applies it to the text.
        ColorPickerDialogBuilder
                .with(this)
                .setTitle(getString(R.string.menu_title_format_color))
                .initialColor(textColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(8)
                .setPositiveButton(getString(R.string.action_ok), new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        setTextColor(selectedColor);
                        mainTextView.setTextColor(selectedColor);
                    }
                })
                .setNegativeButton(getString(R.string.action_cancel), null)
                .build()
                .show();
    }

    private void showBackgroundColorSelection() {
        // OK saves the colour and applies it to the root layout. Cancel leaves both unchanged.
        ColorPickerDialogBuilder
                .with(this)
                .setTitle(getString(R.string.menu_title_background_color))
                .initialColor(backgroundColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(8)
                .setPositiveButton(getString(R.string.action_ok), new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        setBackgroundColor(selectedColor);
                        rootLayout.setBackgroundColor(selectedColor);
                    }
                })
                .setNegativeButton(getString(R.string.action_cancel), null)
                .build()
                .show();
    }

    private void showEncodingSelection() {
        // The titles are matched to encodings by position, so the chosen index is saved and later
        // used to look up the encoding name.
        String[] itemsStr = getResources().getStringArray(R.array.text_encoding_titles);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(String.format(getString(R.string.dialog_text_encoding),  itemsStr[textEncodingIndex]));

        builder.setItems(itemsStr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setSavedEncoding(which);
                // filePath is set only once setText has run, so before the file exists a choice is
                // saved without reloading.
                if (filePath != null && !filePath.isEmpty()) {
                    // The view is emptied before reloading in the new encoding. The text then starts
                    // again from the first part.
                    mainTextView.setText("");
                    loadText = (LoadText) new LoadText().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
                }

            }
        });

        builder.show();
    }

    //-------------------- Async tasks --------------------

    private class LoadText extends AsyncTask<String, Void, Void> {

        /**
         * This field shadows the activity's download bar and refers to the separate text-load bar.
         */
        ProgressBar progressBar;

        /**
         * Filled on the background thread and handed to textParts only in onPostExecute, so the
         * list the scroll and layout listeners read is never changed under them.
         */
        ArrayList<String> parts = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Runs on the main thread, so the bar shows before the file is read.
            progressBar = (ProgressBar) findViewById(R.id.textViewerTextLoadProgressBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... strings) {
            String filePath = strings[0];

            try {
                // An encoding name the platform does not support, or an I/O failure, is caught
                // below. parts is then left empty or only partly filled.
                String encoding = encodings[textEncodingIndex];

                BufferedReader bReader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(filePath), encoding));

                StringBuilder sBuilder = new StringBuilder();
                // readLine strips line terminators, and each line gets "\n" back. The result uses
                // one line ending throughout and always ends with "\n".
                String nextLine = bReader.readLine();

                while (nextLine != null) {
                    sBuilder.append(nextLine).append("\n");
                    nextLine = bReader.readLine();
                }
                bReader.close();

                String text = sBuilder.toString();
                int textLength = text.length();

                // Split the text into parts that are appended lazily
                for (int i = 0; i < textLength; i += TEXT_PART_LENGTH) {
                    String newPart = text.substring(i, Math.min(i + TEXT_PART_LENGTH, text.length()));
                    parts.add(newPart);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            Log.i(TAG, "onPostExecute: " + parts.size());

            // A load overtaken by a later one, such as for another encoding, shows nothing.
            if (loadText != this)
                return;
            // Only here, on the main thread, does the new list replace textParts, and the next
            // part to append is reset to the start.
            textParts = parts;

            lastVisiblePartId = 0;

            // With no parts (an empty file or a failed read) the view keeps its current text.
            // After an encoding change that text is empty, because the dialog cleared it.
            if (textParts.size() == 0) {
                progressBar.setVisibility(View.GONE);
                return;
            }

            // The first part replaces whatever the listeners appended while this load ran.
            mainTextView.setText(textParts.get(lastVisiblePartId++));

            scrollView.removeOnLayoutChangeListener(null);
            // Keep appending parts until the text fills several screens
            scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Log.i(TAG, "onLayoutChange: " + mainTextView.getHeight() + " " + scrollView.getHeight());

                    // Each append changes the layout and calls this listener again, so parts keep
                    // coming one per layout pass. The listener removes itself once the text is
                    // five screens tall or no parts are left; from then on only the scroll
                    // listener appends.
                    if (lastVisiblePartId < textParts.size() &&
                            mainTextView.getHeight() < scrollView.getHeight() * SCROLL_SCREENS_OFFSET_COUNT)
                        mainTextView.append(textParts.get(lastVisiblePartId++));
                    else
                        scrollView.removeOnLayoutChangeListener(this);
                }
            });

            // The bar is hidden as soon as the first part is set, while the layout listener may
            // still be adding parts.
            progressBar.setVisibility(View.GONE);
        }
    }
}
