/*
 * Lets the user pick one or more files from external storage and returns their absolute paths to
 * the caller as a string list under RESULT_FILE_PATHS. Browsing starts at the external storage
 * root. Each opened directory, and the scroll position left behind, is pushed onto two parallel
 * stacks, which the back button pops to return step by step. A plain tap on a file returns it at
 * once, while a long press enters a selection mode in which taps toggle list positions and the
 * toolbar action returns all of them. The adapter reports taps through the Callback methods and
 * reads the selection state back from them.
 */
package com.zalvonix.vkdocs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

public class FileChooserActivity extends AppCompatActivity implements FileChooserRVAdapter.Callback {

    static final String TAG = "file_chooser";
    static final String RESULT_FILE_PATHS = "file_paths";

    Toolbar toolbar;
    RecyclerView recyclerView;
    FileChooserRVAdapter adapter;
    /**
     * Directory whose entries are shown; once a directory has been opened, its name becomes the
     * toolbar title.
     */
    File currentDirectory;
    /**
     * Directories opened by tapping, newest on top; the storage root is not on it, and an empty
     * stack means the root is shown.
     */
    Stack<File> selectPath;
    /**
     * Parallel to selectPath: each entry is the first visible list position in the directory that
     * was left when the matching directory was pushed, so popping both together restores where the
     * user was.
     */
    Stack<Integer> selectPathScroll;
    boolean selectionMode;
    /**
     * List positions, not files, of the chosen entries in the order they were chosen; they index
     * into the adapter's shared files array.
     */
    ArrayList<Integer> selectedIds;
    /**
     * Kept from onCreateOptionsMenu so switchSelectionMode can show or hide the select action;
     * that method needs the menu to have been created first.
     */
    Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        selectPath = new Stack<>();
        selectPathScroll = new Stack<>();
        selectionMode = false;
        selectedIds = new ArrayList<>();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!= null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onBackPressed(); }
        });

        recyclerView = (RecyclerView) findViewById(R.id.fileChooserRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The listing starts at the external storage root.
        currentDirectory = Environment.getExternalStorageDirectory();
        File[] files = getFilesArray(currentDirectory);
        adapter = new FileChooserRVAdapter(this, files);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Example: from the root, open A and then B, leaving selectPath [A, B] and the scroll stack
     * [s0, s1]. Back pops B and reopens A scrolled to s1. Back again pops A, finds the stack empty
     * and reopens the root at s0. A third back finishes.
     */
    @Override
    public void onBackPressed() {
        // In selection mode back button goes to normal mode
        if (selectionMode) {
            switchSelectionMode(false);
        }
        // If there's no more directories in the stack close activity without result
        else if (selectPath.empty()) {
            finish();
        }
        // Otherwise go back to last visited directory
        else {
            selectPath.pop();
            // goingBack true keeps the reopened directory from being pushed a second time.
            onFileClick(selectPath.empty() ? Environment.getExternalStorageDirectory() : selectPath.peek(),
                        -1, selectPathScroll.pop(), true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_chooser, menu);
        this.menu = menu;
        // Hidden until a long press enters selection mode.
        menu.findItem(R.id.action_select).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            // Turns the chosen positions into files in the order they were chosen; this relies on
            // the shared array still holding the directory in which they were chosen.
            File[] files = new File[selectedIds.size()];
            for (int i = 0; i < selectedIds.size(); i++) {
                files[i] = FileChooserRVAdapter.files[selectedIds.get(i)];
            }
            finishWithResult(files);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In selection mode only files are toggled, and taps on directories are ignored. Otherwise a
     * directory replaces the listing and a file ends the activity with that single path.
     */
    @Override
    public void onFileClick(File file, int listPosition, int scrollPosition, boolean goingBack) {
        if(selectionMode) {
            if(!file.isDirectory()) {
                if (!selectedIds.contains(listPosition)) {
                    selectedIds.add(listPosition);
                } else {
                    // The Integer cast makes this remove by value; an int argument would call
                    // remove(int index) and drop whatever sits at that index.
                    selectedIds.remove((Integer) listPosition);
                }
                updateToolbarTitle(selectedIds.size());
                // Deselecting the last file leaves selection mode, which restores the normal title
                // and hides the action.
                if(selectedIds.size() == 0) {
                    switchSelectionMode(false);
                }
            }
        } else {
            if (file.isDirectory()) {
                currentDirectory = file;
                File[] newFiles = getFilesArray(file);
                adapter.updateFilesList(newFiles);
                if (!goingBack) {
                    selectPath.push(file);
                    // Saves the position in the directory being left; it is read before the scroll
                    // below moves the list.
                    selectPathScroll.push(((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
                }
                ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollPosition, 0);
                // Outside selection mode nothing is selected, so this shows the directory name, or
                // the activity title at the root.
                updateToolbarTitle(selectedIds.size());
            } else if (file.isFile()) {
                finishWithResult(new File[]{file});
            }
        }
    }

    /**
     * Returning true tells the adapter to fade in the row's highlight; directories, and long
     * presses made while already selecting, return false.
     */
    @Override
    public boolean onFileLongClick(File file, int position) {
        // Action bar will be changed only if not already in selection mode and only files can be selected
        if(!selectionMode && !file.isDirectory()) {
            selectionMode = true;
            selectedIds.clear();
            selectedIds.add(position);
            switchSelectionMode(true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isInSelectionMode() {
        return selectionMode;
    }

    @Override
    public boolean isFileSelected(int position) {
        return selectedIds.contains(position);
    }

    private void finishWithResult(File[] files) {
        ArrayList<String> filePaths = new ArrayList<>();
        for(File file : files) {
            filePaths.add(file.getAbsolutePath());
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra(RESULT_FILE_PATHS, filePaths);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Lists the non-hidden subdirectories and files of the directory, each group sorted by
     * pathname, with directories first. Names starting with a dot are left out. Example:
     * directories b and a plus the file z.txt give [a, b, z.txt].
     */
    private File[] getFilesArray(File directory) {
        File[] dirs = directory.listFiles(new FilenameFilter() {
            @Override public boolean accept(File dir, String filename) {
                return (new File(dir,filename).isDirectory() && filename.length() > 0 && !filename.startsWith("."));
            }
        });
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override public boolean accept(File dir, String filename) {
                return new File(dir,filename).isFile() && filename.length() > 0 && !filename.startsWith(".");
            }
        });
        // Unreadable directories are shown as empty
        if (dirs == null) dirs = new File[0];
        if (files == null) files = new File[0];
        // File's natural ordering compares pathnames lexicographically, with case sensitivity
        // following the platform.
        Arrays.sort(dirs);
        Arrays.sort(files);
        File[] showFiles = new File[dirs.length + files.length];
        System.arraycopy(dirs, 0, showFiles, 0, dirs.length);
        System.arraycopy(files, 0, showFiles, dirs.length, files.length);
        return showFiles;
    }

    /**
     * Leaving the mode clears the selection and rebinds every row so the highlights disappear; the
     * rebind is skipped when nothing was selected.
     */
    private void switchSelectionMode(boolean enterSelectionMode) {
        if(enterSelectionMode) {
            animateToolbar(true);
        } else {
            animateToolbar(false);
            if(selectedIds.size() > 0) {
                selectedIds.clear();
                adapter.notifyDataSetChanged();
            }
        }
        updateToolbarTitle(selectedIds.size());
        menu.findItem(R.id.action_select).setVisible(enterSelectionMode);
        selectionMode = enterSelectionMode;
    }

    // enterSelectMode == true activate selection mode >> change to gray colors
    public void animateToolbar(boolean enterSelectMode) {
        int colorIdFrom, colorIdTo, colorStatusFrom, colorStatusTo;
        if(enterSelectMode) {
            colorStatusFrom = R.color.colorPrimaryDarkTransparent;
            colorIdFrom = R.color.colorPrimary;
            colorStatusTo = R.color.status_bar_gray;
            colorIdTo = R.color.toolbar_gray;
        } else {
            colorStatusFrom = R.color.status_bar_gray;
            colorIdFrom = R.color.toolbar_gray;
            colorStatusTo = R.color.colorPrimaryDarkTransparent;
            colorIdTo = R.color.colorPrimary;
        }
        App.getStatusBarAnimation(this, colorStatusFrom, colorStatusTo).start();
        App.getToolbarAnimation(this, toolbar, colorIdFrom, colorIdTo).start();
    }

    /**
     * A zero count shows the activity title at the root and the current directory's name below it;
     * any other count is shown as the number itself, e.g. 3 gives "3".
     */
    public void updateToolbarTitle(int selectedCount) {
        toolbar.setTitle(selectedCount == 0 ?
                        selectPath.isEmpty() ? getString(R.string.title_activity_file_chooser) : currentDirectory.getName()
                        :
                        String.valueOf(selectedCount));
    }
}
