/*
 * Tests sharing documents selected in the main list through SendActivity. A long click starts
 * selection, further clicks extend it, and the share menu item opens the send screen, whose
 * friends and dialogs pages are checked for order, descriptions and avatar layouts. Sending goes
 * through a confirmation dialog, and the test then reads the newest dialog back through Host.api
 * to check the recipient, body and attachments. Other tests cover a send that fails after the
 * server stops, leaving while the server port never answers, and the refusal of an eleven-document
 * selection.
 */
package com.zalvonix.vkdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sharing documents to friends and dialogs (J12) from the list's selection. */
@RunWith(RobolectricTestRunner.class)
public class SendTest extends SignedInCase {

    /**
     * Position 0 of the varargs is long-clicked to enter selection mode and the rest are plain
     * clicks that add to it, so at least one position is required or positions[0] throws. The
     * result is whatever host.open yields for the activity the share item started.
     */
    SendActivity share(int... positions) {
        Host.row(activity, positions[0]).performLongClick();
        for (int i = 1; i < positions.length; i++) {
            Host.click(Host.row(activity, positions[i]));
        }
        shadowOf(activity).clickMenuItem(R.id.action_share);
        return host.open(activity);
    }

    static View row(RecyclerView list, int position) {
        // Scrolling first lets the RecyclerView bind a holder for an off-screen position;
        // findViewHolderForAdapterPosition returns null for an unbound row, and the itemView
        // access would then throw.
        list.scrollToPosition(position);
        Host.pass(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        // Throws a ClassCastException when id is not a TextView, and a NullPointerException when
        // the row has no such view.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Every adapter position is read, not only the rows on screen, because row scrolls to each
        // one in turn; the list follows adapter order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(text(row(list, i), R.id.sendListItemName));
        }
        return names;
    }

    static String title(SendActivity send) {
        // String.valueOf turns a missing title into "null", so polling against "Send to" keeps
        // waiting instead of throwing.
        return String.valueOf(send.getSupportActionBar().getTitle());
    }

    @Test
    public void friendsAndDialogsListThenSendingAttachesTheDocuments() throws Exception {
        // Rows 0 and 3 are selected; the confirmation dialog below lists exactly these two titles.
        SendActivity send = share(0, 3);
        Host.waitFor("the friends", () -> "Send to".equals(title(send)));
        RecyclerView friends = send.friendsFragment.recyclerView;
        // Five friends in the screen's default order; SettingsTest checks that the by-name switch
        // sorts the same five alphabetically.
        assertEquals(Arrays.asList("Vera Smirnova", "Egor Petrov", "Boris Ivanov", "Daria Kuznetsova", "Gleb Orlov"), names(friends));
        assertEquals("online", text(row(friends, 1), R.id.sendListItemDescription));
        assertTrue(text(row(friends, 0), R.id.sendListItemDescription).startsWith("last seen "));

        send.menuSearch.expandActionView();
        // The lower-case query matches one friend, so filtering ignores case; clearing the query
        // must bring all five back.
        send.searchView.setQuery("egor", false);
        Host.waitFor("the search", () -> friends.getAdapter().getItemCount() == 1);
        assertEquals("Egor Petrov", text(row(friends, 0), R.id.sendListItemName));
        send.searchView.setQuery("", false);
        Host.idle();
        assertEquals(5, friends.getAdapter().getItemCount());

        // The dialogs page fills its adapter only after it is shown, so the wait checks for a null
        // adapter before counting six rows.
        send.viewPager.setCurrentItem(1, false);
        RecyclerView dialogs = send.messagesFragment.recyclerView;
        Host.waitFor("the dialogs", () -> dialogs.getAdapter() != null && dialogs.getAdapter().getItemCount() == 6);
        assertEquals("Send to", title(send));
        // Chat titles are compared with the trailing space the rows show.
        assertEquals(Arrays.asList("Boris Ivanov", "Book club ", "Family ", "Trip ", "Vera Smirnova", "Old crew "), names(dialogs));
        assertEquals("Photo", text(row(dialogs, 1), R.id.sendListItemDescription));
        assertEquals("Attachments", text(row(dialogs, 3), R.id.sendListItemDescription));
        // Row 3's "Attachments" description is drawn bold, which sets it apart from the plain
        // "Photo" in row 1.
        assertEquals(Typeface.BOLD, ((TextView) row(dialogs, 3).findViewById(R.id.sendListItemDescription)).getTypeface().getStyle());
        // Each chat row shows the avatar layout for its member count: the four-photo layout for
        // row 1 and the six-photo layout for row 3, with the single-photo slot of row 3 left
        // invisible.
        assertEquals(View.VISIBLE, row(dialogs, 1).findViewById(R.id.sendListItemImageChat4).getVisibility());
        assertEquals(View.VISIBLE, row(dialogs, 3).findViewById(R.id.sendListItemImageChat6).getVisibility());
        assertEquals(View.INVISIBLE, row(dialogs, 3).findViewById(R.id.sendListItemImageChat1).getVisibility());
        assertEquals(View.VISIBLE, row(dialogs, 2).findViewById(R.id.sendListItemImage).getVisibility());
        assertEquals(View.VISIBLE, row(dialogs, 4).findViewById(R.id.sendListItemImageSmall).getVisibility());
        // a chat the others have left shows its one photo
        assertEquals(View.VISIBLE, row(dialogs, 5).findViewById(R.id.sendListItemImageChat5).getVisibility());

        // Tapping a dialog opens a confirmation titled with the chat, whose text lists each
        // selected document as a bullet line ending in a newline.
        Host.click(row(dialogs, 1));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Book club ", shadowOf(dialog).getTitle().toString());
        assertEquals("• Report 2026.pdf\n• Project backup.zip\n", ((TextView) dialog.findViewById(R.id.sendMessageDialogTextView)).getText().toString());
        ((EditText) dialog.findViewById(R.id.sendMessageDialogEditText)).setText("For Friday & after");
        Host.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Host.waitFor("the sent toast", () -> "Sent".equals(ShadowToast.getTextOfLatestToast()));
        // The newest conversation is item 0 of messages.getDialogs, so its message is the one just
        // sent: chat 1, the typed body, both attachments, and the first selected document first.
        JSONObject last = Host.api("messages.getDialogs").getJSONObject("response").getJSONArray("items").getJSONObject(0).getJSONObject("message");
        assertEquals(1, last.getInt("chat_id"));
        assertEquals("For Friday & after", last.getString("body"));
        assertEquals(2, last.getJSONArray("attachments").length());
        assertEquals("Report 2026.pdf", last.getJSONArray("attachments").getJSONObject(0).getJSONObject("doc").getString("title"));
    }

    @Test
    @Config(qualifiers = "tvdpi")
    public void aFriendGetsTheDocumentsAndAFailureSaysSo() throws Exception {
        // Row 2 alone is shared, and it is the document later found attached as the mp3.
        SendActivity send = share(2);
        RecyclerView friends = send.friendsFragment.recyclerView;
        Host.waitFor("the friends", () -> friends.getAdapter() != null && friends.getAdapter().getItemCount() == 5);
        Host.click(row(friends, 1));
        Host.click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Host.waitFor("the sent toast", () -> "Sent".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject last = Host.api("messages.getDialogs").getJSONObject("response").getJSONArray("items").getJSONObject(0).getJSONObject("message");
        // A friend send is addressed by user_id, not chat_id; the friend at position 1 has id 6.
        assertEquals(6, last.getInt("user_id"));
        assertEquals("Lullaby.mp3", last.getJSONArray("attachments").getJSONObject(0).getJSONObject("doc").getString("title"));

        SendActivity again = share(2);
        RecyclerView list = again.friendsFragment.recyclerView;
        Host.waitFor("the friends", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        // The server stops after the friends have loaded, so only the send itself fails, and the
        // failure is reported by the "Could not send" toast.
        host.stop();
        Host.click(row(list, 0));
        Host.click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Host.waitFor("the error toast", () -> "Could not send".equals(ShadowToast.getTextOfLatestToast()));

        // on a line that does not answer, the user leaves before the friends arrive
        try (java.net.ServerSocket silent = new java.net.ServerSocket(host.server.port(), 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            // The socket binds the freed port and accepts up to 50 connections without ever
            // reading or replying, so the friends request hangs until Host.end leaves the screen.
            share(2);
            Host.end();
        }
        // A fixed wait lets the request left hanging on the closed socket end before tearDown
        // runs.
        Host.waitFor("the request to fail", 500);
    }

    @Test
    public void moreThanTenDocumentsAreRefused() {
        activity.menu.findItem(R.id.action_search).expandActionView();
        activity.searchView.setQuery("lecture", false);
        // The rows are read only once the search flag clears, otherwise the positions would still
        // belong to the earlier list.
        Host.waitFor("the results", () -> !Data.searchingNewDocs);
        Host.row(activity, 2).performLongClick();
        // Row 2 plus rows 3 to 12 selects 11 documents, one over the limit, which the toolbar
        // shows as "11".
        for (int position = 3; position <= 12; position++) {
            Host.click(Host.row(activity, position));
        }
        assertEquals("11", Host.toolbarTitle(activity));
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals("At most 10 documents can be sent at once", ShadowToast.getTextOfLatestToast());
        // The refusal leaves selection mode on, so the user can deselect and try again.
        assertTrue(Data.selectionMode);
    }
}
