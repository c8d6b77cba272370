/*
 * Lets the user send a set of documents, given as sub-document positions in the "sub_doc_ids"
 * extra, to a VK user or chat. Two SendFragment pages, friends at 0 and messages at 1, sit in a
 * ViewPager tied to a TabLayout. The toolbar title for each page is cached from
 * onToolbarTitleChange and applied on page changes, and the search box feeds only the friends
 * page. Picking a user opens a dialog that lists the titles and takes an optional message;
 * confirming sends one messages.send request and closes the activity at once.
 */
package com.zalvonix.vkdocs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;

public class SendActivity extends AppCompatActivity implements SendListRVAdapter.OnUserSelectedListener,
        SendFragment.Callback {

    static final String TAG = "send_activity";

    SendFragment friendsFragment;
    SendFragment messagesFragment;
    ViewPager viewPager;
    TabLayout tabLayout;

    /**
     * Assigned in onCreateOptionsMenu; onPageSelected hides the search item on the messages page.
     */
    SearchView searchView;
    MenuItem menuSearch;

    /**
     * Positions passed to Data.getSubDoc, for titles in the dialog and ids in the attachment
     * string.
     */
    int[] subDocIds;

    /**
     * Last title each page reported, applied when that page is selected; both start as the loading
     * string.
     */
    int friendsTitleResId;
    int messagesTitleResId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send);

        // Set the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        friendsTitleResId = R.string.search_loading;
        messagesTitleResId = R.string.search_loading;

        // The launching intent must carry extras, otherwise getExtras returns null here.
        subDocIds = getIntent().getExtras().getIntArray("sub_doc_ids");

        setupToolbar();

        // Runs after setupToolbar; the toolbar click listener reads tabLayout and the fragments,
        // which are assigned here.
        setupFragments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);

        menuSearch = menu.findItem(R.id.action_search);
        searchView = (SearchView) menuSearch.getActionView();

        final Activity activity = this;
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only closes the keyboard, since results already follow each
                // keystroke. A blank View is used when nothing has focus, so there is always a
                // view to ask for a window token.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                View view = activity.getCurrentFocus();
                if (view == null) {
                    view = new View(activity);
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Returning true tells SearchView the submit has been handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box shows the fragment's stored friends list again; otherwise the
                // text is kept in searchString and a search runs. The messages page is never
                // searched.
                if (newText.isEmpty()) {
                    friendsFragment.showList(friendsFragment.friends);
                } else {
                    friendsFragment.searchString = newText;
                    friendsFragment.getSearchFriends(newText);
                }
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserSelected(VKApiUser user) {
        // The name is shown as "first last" in the dialog title; user.id becomes the peer id, and
        // ids from 2000000000 up are later sent as chats.
        String userName = String.format("%s %s", user.first_name, user.last_name);
        sendMessageDialog(userName, user.id);
    }

    @Override
    public void onToolbarTitleChange(int tabPosition, int stringResId) {
        // Save the title, in order to not change it if current tab is not equal to tabPosition
        if (tabPosition == 0) {
            friendsTitleResId = stringResId;
        } else {
            messagesTitleResId = stringResId;
        }
        // Check if current tab is equal to tabPosition
        if (tabLayout.getSelectedTabPosition() == tabPosition) {
            // Update toolbar title
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(stringResId);
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.search_loading);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scroll to the top of the recycler view
                RecyclerView recyclerView;
                // Tab 0 is the friends page and any other is the messages page; the recycler view
                // is null until the fragment has built its view.
                if (tabLayout.getSelectedTabPosition() == 0) {
                    recyclerView = friendsFragment.recyclerView;
                } else {
                    recyclerView = messagesFragment.recyclerView;
                }
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
            }
        });

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set the back button in the toolbar
        View.OnClickListener toolbarBackClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendActivity.this.finish();
            }
        };
        // The back arrow closes the activity.
        toolbar.setNavigationOnClickListener(toolbarBackClick);
    }

    private void setupFragments() {
        // Instantiate friendsFragment and messagesFragment
        friendsFragment = SendFragment.newInstance(false);
        messagesFragment = SendFragment.newInstance(true);

        // Set the ViewPager with it's adapter
        viewPager = (ViewPager) findViewById(R.id.sendViewPager);
        SendActivity.SendViewPagerAdapter adapter =
                new SendActivity.SendViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Event listener to change the toolbar title
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Set toolbar title
                if (getSupportActionBar() != null) {
                    // Shows the cached title of the new page; the search item is then shown only
                    // on page 0.
                    getSupportActionBar().setTitle((position == 0) ?
                            friendsTitleResId : messagesTitleResId);
                }
                // Toggle the search button
                menuSearch.setVisible(position == 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Setup the TabLayout, connect with ViewPager
        tabLayout = (TabLayout) findViewById(R.id.sendTabLayout);
        // setupWithViewPager creates one tab per adapter page, named by getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // Set the color to white
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, android.R.color.white));
    }

    //  PAGER ADAPTER
    private class SendViewPagerAdapter extends FragmentPagerAdapter {

        public SendViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the two pre-built fragments instead of new ones, so the activity's fields
            // point at the instances on screen.
            return (position == 0) ? friendsFragment : messagesFragment;
        }

        @Override
        public int getCount() {
            // Only 2 tabs
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString((position == 0) ? R.string.send_friends : R.string.send_messages);
        }

    }

    private void sendMessageDialog(String userName, final int peerId) {

        // Inflate dialog_message_send.xml
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_message_send, null);

        // Set file list TextView
        String listString = "";
        // Example: the titles a.pdf and b.png give two lines, each made of the bullet string, the
        // title and a newline.
        String bulletWithSpace = getString(R.string.symbol_bullet);
        for (int subDocId : subDocIds) {
            listString += bulletWithSpace + Data.getSubDoc(subDocId).title + "\n";
        }
        TextView textView = (TextView) dialogView.findViewById(R.id.sendMessageDialogTextView);
        textView.setText(listString);

        // Instantiate AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set title, list of files, input editText, and Send/Cancel buttons
        builder.setTitle(userName);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.action_send,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Read when Send is pressed; the EditText lives in dialogView, which the
                        // dialog hosts.
                        EditText editText = (EditText) ((AlertDialog) dialogInterface)
                                .findViewById(R.id.sendMessageDialogEditText);
                        String message = editText.getText().toString();
                        sendMessageVK(peerId, message);
                    }
                });
        // A null listener on Cancel just dismisses the dialog.
        builder.setNegativeButton(R.string.action_cancel, null);
        // Show the dialog
        builder.show();
    }

    /**
     * Builds and sends one messages.send request. Peer ids from 2000000000 up are sent as chat_id
     * minus that offset, e.g. 2000000005 becomes chat_id=5; smaller ids are sent as user_id.
     */
    private void sendMessageVK(int peerId, String message) {
        // Form vk api attachments string "doc<owner_id>_<id>_<access_key>"
        String attachments = "";
        for (int i : subDocIds) {
            int ownerId = Data.getSubDoc(i).owner_id;
            int id = Data.getSubDoc(i).id;
            String accessKey = Data.getSubDoc(i).access_key;
            String attachmentItem = String.format("doc%d_%d", ownerId, id);
            if (!accessKey.isEmpty()) {
                attachmentItem += "_" + accessKey;
            }
            // Example: docs (owner 10, id 20, key k) and (owner 10, id 21, empty key) build
            // ",doc10_20_k,doc10_21", and the replaceFirst below drops the leading comma.
            attachments += "," + attachmentItem;
        }
        // Delete extra comma sign
        attachments = attachments.replaceFirst(",", "");

        // Prepare query string
        String reqStr = String.format("messages.send?%s&attachment=%s",
                (peerId >= 2000000000) ?
                        String.format("chat_id=%d", peerId - 2000000000) :
                        String.format("user_id=%d", peerId),
                attachments);
        // Add message if it is present
        if (!message.isEmpty()) {
            // Uri.encode percent-escapes the text so spaces, & and = cannot break the query
            // string; an empty message adds no parameter.
            reqStr += String.format("&message=%s", Uri.encode(message));
        }

        // Show toast with "sending" message
        Toast.makeText(this, R.string.send_toast_sending, Toast.LENGTH_SHORT).show();

        // Send request and await for response
        VKRequest vkRequest = new VKRequest(reqStr);
        // The request runs asynchronously, and finish() follows right after it is dispatched, so
        // the callbacks use the application context for their toasts.
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Toast.makeText(getApplicationContext(), R.string.send_toast_sent,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Log.i(TAG, "onError: " + error.toString());
                Toast.makeText(getApplicationContext(), R.string.send_toast_error,
                        Toast.LENGTH_SHORT).show();
            }
        });
        // Close SendActivity
        finish();
    }
}
