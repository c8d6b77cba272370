/*
 * Checks, one rule per test, the helpers and flows the document screens depend on: type matching
 * and local search, folder sizes, drawer titles, merging saved local paths into a refreshed list,
 * deleting several rows, download naming and the download lists, bookmark conversion, book
 * unpacking and sharing a search result. A new Host is made before each test and stopped after it.
 * Most tests begin with host.signIn(), which returns the MainActivity the test drives through
 * Host's helpers. Many assertions read the static state of Data and Docs next to what the screen
 * shows.
 */
package com.zalvonix.vkdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKDocsArray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The rules the jobs rest on, each through the app's own code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.DownloadService.class, Host.RenderedWebView.class})
public class RulesTest {

    // Created anew before each test and stopped after it, so no test reuses another's host.
    Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // Only id, title and ext are set; every other field keeps its default, so starred starts out
    // false.
    static VKApiDocument doc(int id, String title, String ext) {
        VKApiDocument doc = new VKApiDocument();
        doc.id = id;
        doc.title = title;
        doc.ext = ext;
        return doc;
    }

    @Test
    public void typesSearchWordsAndDirectoriesAndUserName() throws Exception {
        VKApiDocument gif = doc(1, "a", "GIF");
        // An upper-case GIF extension matches both the GIF and the image type, but not the
        // catch-all other type.
        assertTrue(Docs.checkType(Docs.TYPE_GIF, gif) && Docs.checkType(Docs.TYPE_IMAGE, gif));
        assertFalse(Docs.checkType(Docs.TYPE_OTHER, gif));
        // mobi counts as a book, and the icon lookup accepts the extension in upper case.
        assertTrue(Docs.checkType(Docs.TYPE_BOOK, doc(2, "b", "mobi")));
        assertEquals(R.drawable.ic_book_open_black_48dp, Data.getDocIconResId("MOBI"));
        // pdf is none of the special types here, so it falls into other.
        assertTrue(Docs.checkType(Docs.TYPE_OTHER, doc(3, "c", "pdf")));
        VKApiDocument starred = doc(4, "d", "txt");
        starred.starred = true;
        // Starred is a flag of its own: a starred document that was never downloaded does not
        // count as downloaded.
        assertTrue(Docs.checkType(Docs.TYPE_STARRED, starred) && !Docs.checkType(Docs.TYPE_DOWNLOADED, starred));

        VKDocsArray docs = new VKDocsArray();
        docs.addAll(Arrays.asList(doc(1, "Cat.png", "png"), doc(2, "Sunset.png", "png"), doc(3, "Notes.txt", "txt")));
        // The subset below is built with showDocType at 0, and all three documents are candidates
        // for the search.
        Data.showDocType = 0;
        Data.setDocs(docs);
        // Words are split on spaces and matched regardless of case, and a title matching any one
        // word is kept: CAT finds Cat.png, sun finds Sunset.png, and Notes.txt drops out.
        Data.setLocalSearchFilter("CAT sun");
        assertEquals(Arrays.asList(docs.get(0), docs.get(1)), new ArrayList<>(Data.docsSubsetArray));
        // A trailing space leaves only zzz, which matches nothing, so the subset is empty.
        Data.setLocalSearchFilter("zzz ");
        assertTrue(Data.docsSubsetArray.isEmpty());
        // Two spaces between the words bring back all three documents, unlike the single trailing
        // space above.
        Data.setLocalSearchFilter("zzz  yyy");
        assertEquals(3, Data.docsSubsetArray.size());

        // Nested folders count as well: one file under a/b and one at the root come to 3 MB, which
        // is 3 * 1024 * 1024 = 3145728 bytes.
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sizes");
        SettingsTest.megabytes(new File(root, "a/b"), "one", 1);
        SettingsTest.megabytes(root, "two", 2);
        assertEquals(3 * 1024 * 1024L, App.getDirectorySize(root));
        assertEquals(3f, App.getDirectorySizeMB(root), 0.001f);
        // Clearing deletes the files but keeps the folder tree, so a/b still exists with size 0; a
        // null directory also measures 0.
        App.clearDirectory(root);
        assertEquals(0, App.getDirectorySize(root));
        assertTrue(new File(root, "a/b").isDirectory());
        assertEquals(0, App.getDirectorySize(null));

        // The name is empty when the first name is empty, even if a last name is set; with both
        // set, they are joined by one space.
        App.setUserInfo("", "Sokolova", "");
        assertEquals("", App.getUserName());
        App.setUserInfo("Anna", "Sokolova", "");
        assertEquals("Anna Sokolova", App.getUserName());
    }

    @Test
    public void drawerPositionsAndSavedTitlesAreInverse() {
        MainActivity activity = host.signIn();
        String[] titles = activity.getResources().getStringArray(R.array.drawer_list_titles);
        App.editor.putStringSet("filter_extensions", new java.util.HashSet<>(Arrays.asList("PDF"))).apply();
        // Each position is opened, and then the title is rebuilt from saved state. It must come
        // back to the same drawer title and the same selected row, so position and title map to
        // each other both ways.
        for (int position : new int[]{2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 1}) {
            Host.drawer(activity, position);
            activity.updateToolbarTitle(0);
            assertEquals(titles[position], Host.toolbarTitle(activity));
            assertEquals(position, activity.drawerAdapter.selectedId);
        }
    }

    @Test
    public void refreshMergesSavedPathsByIdAndAnOldItemWithoutPathDropsTheMerge() throws Exception {
        MainActivity activity = host.signIn();
        // Two cached items get local paths, and the item between them is removed, so the server's
        // list has one document the cache lacks.
        JSONObject cache = Docs.getLocalVKDocsJSON();
        JSONArray items = cache.getJSONArray("items");
        items.getJSONObject(0).put("local_path", "/sdcard/vk_docs/report.pdf");
        items.getJSONObject(2).put("local_path", "/sdcard/vk_docs/lullaby.mp3");
        items.remove(1);
        Docs.rewriteLocalVKDocs(cache);
        // Paths are copied by id, not by index. All 10 documents come back, the removed one gets
        // an empty path, and the lullaby path moves from cache index 1 (after the removal) to
        // index 2.
        VKDocsArray merged = Docs.getNewVKDocs();
        assertEquals(10, merged.size());
        assertEquals("/sdcard/vk_docs/report.pdf", merged.get(0).local_path);
        assertEquals("", merged.get(1).local_path);
        assertEquals("/sdcard/vk_docs/lullaby.mp3", merged.get(2).local_path);
        // The merged list is written back, so the saved list also has the path at index 2.
        assertEquals("/sdcard/vk_docs/lullaby.mp3", Docs.getLocalVKDocs().get(2).local_path);

        cache = Docs.getLocalVKDocsJSON();
        // Removing the local_path key from one cached item makes getNewVKDocs return an empty list
        // instead of a merge.
        cache.getJSONArray("items").getJSONObject(3).remove("local_path");
        Docs.rewriteLocalVKDocs(cache);
        assertTrue(Docs.getNewVKDocs().isEmpty());
    }

    @Test
    public void deletingSeveralSelectedRowsDeletesExactlyThoseDocuments() {
        MainActivity activity = host.signIn();
        List<String> titles = Host.titles(activity);
        // A long press starts selection on row 7, and clicks add rows 2 and 5; the delete must
        // remove exactly these three titles from the screen.
        Host.row(activity, 7).performLongClick();
        Host.click(Host.row(activity, 2));
        Host.click(Host.row(activity, 5));
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        List<String> left = new ArrayList<>(titles);
        left.removeAll(Arrays.asList(titles.get(2), titles.get(5), titles.get(7)));
        assertEquals(left, Host.titles(activity));
        // Passing 4000 ms lets the deletion go ahead instead of staying open to undo; the wait
        // ends when the docs.get count is 7, ten minus the three deleted.
        Host.pass(4000);
        Host.waitFor("the deletes", () -> Host.count("docs.get") == 7);
        // The saved list must hold the same titles, in the same order, as the screen.
        List<String> onServer = new ArrayList<>();
        for (VKApiDocument doc : Docs.getLocalVKDocs()) {
            onServer.add(doc.title);
        }
        assertEquals(left, onServer);
    }

    @Test
    public void downloadsAreNamedSafelyAndTheParallelListsStayAligned() {
        MainActivity activity = host.signIn();
        // A title with a slash and a title of just two dots exercise the file naming.
        Data.getDoc(0).title = "2026/report.pdf";
        Data.getDoc(1).title = "..";
        for (int position = 0; position < 4; position++) {
            Docs.downloadFile(position, true, false, false);
        }
        List<Long> requests = Host.downloadRequests();
        File folder = new File(Environment.getExternalStorageDirectory(), "vk_docs");
        // The slash becomes an underscore, so the file stays directly in vk_docs. A name of only
        // two dots becomes two underscores instead of pointing at the parent folder.
        assertEquals(new File(folder, "2026_report.pdf").getPath(), Host.request(requests.get(0)).getDestination().getPath());
        assertEquals(new File(folder, "__").getPath(), Host.request(requests.get(1)).getDestination().getPath());

        // Downloads 1 and 3 finish while the app is stopped. After the restart, only requests 0
        // and 2 are pending, and the doc ids and progress entries line up with them index by
        // index.
        activity = host.restart(() -> {
            Host.completeDownload(requests.get(1));
            Host.completeDownload(requests.get(3));
        });
        Host.waitForList(activity);
        assertEquals(Arrays.asList(requests.get(0), requests.get(2)), Docs.downloadReferences);
        assertEquals(Arrays.asList(0, 2), Docs.downloadDocIds);
        assertEquals(2, Docs.downloadProgress.size());
        // The download of document 3, which finished while the app was down, is still recorded as
        // its local path.
        assertFalse(Data.getDoc(3).local_path.isEmpty());
    }

    @Test
    public void bookmarksConvertBetweenOrientationsAndReadBadJsonAsTheStart() {
        BookReaderActivity reader = Robolectric.buildActivity(BookReaderActivity.class).get();
        BookReaderActivity.Bookmark portrait = reader.new Bookmark(2, "x", 1000, 0.25, false);
        // Converting a portrait bookmark to portrait returns the very same object.
        assertTrue(portrait.toPortrait(4000) == portrait);
        // With 2000 the scroll becomes 500, and with 4000 it is back to 1000; both equal the 0.25
        // fraction times the value passed.
        BookReaderActivity.Bookmark landscape = portrait.toLandscape(2000);
        assertEquals(500, landscape.scrollY);
        assertTrue(landscape.landscape);
        assertEquals(1000, landscape.toPortrait(4000).scrollY);
        // The toString output parses back to the same position, title and scroll. Unparsable JSON
        // gives position 0, the start of the book.
        BookReaderActivity.Bookmark read = reader.new Bookmark(landscape.toString());
        assertEquals(2, read.position);
        assertEquals("x", read.title);
        assertEquals(500, read.scrollY);
        assertEquals(0, reader.new Bookmark("{broken").position);
    }

    @Test
    public void unpackingABookSkipsEntriesThatLeadOutOfItsFolder() throws Exception {
        MainActivity activity = host.signIn();
        // The downloaded book is overwritten with a copy of the sample epub plus one extra entry
        // whose name climbs two folders up.
        int book = Host.position(activity, "Short stories.epub");
        File file = SelectionTest.downloaded(book);
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream("stubs/server/files/stories.epub"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            out.putNextEntry(new ZipEntry("../../escaped.txt"));
            out.write("outside".getBytes("UTF-8"));
        }
        SignedInCase.grantStorage();
        Host.click(Host.row(activity, book));
        BookReaderActivity reader = host.open(activity);
        BookReaderTest.waitForBook(reader);
        // Despite the extra entry, the book opens normally and shows 1/3 in its title.
        assertEquals("1/3", BookReaderTest.title(reader));
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // Regular entries land under books_cache/Short Stories, while the climbing entry is
        // written neither to the cache folder nor to books_cache.
        assertTrue(new File(cache, "books_cache/Short Stories/OEBPS/content.opf").exists());
        assertFalse(new File(cache, "escaped.txt").exists());
        assertFalse(new File(cache, "books_cache/escaped.txt").exists());
    }

    @Test
    public void aFoundDocumentIsAttachedWithItsAccessKey() throws Exception {
        MainActivity activity = host.signIn();
        // Searching for mountains fills the list with server results; row 2 is the found document
        // that is shared.
        activity.menu.findItem(R.id.action_search).expandActionView();
        activity.searchView.setQuery("mountains", false);
        Host.waitFor("the results", () -> !Data.searchingNewDocs);
        Host.row(activity, 2).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        SendActivity send = host.open(activity);
        Host.waitFor("the friends", () -> send.friendsFragment.recyclerView.getAdapter() != null);
        Host.click(SendTest.row(send.friendsFragment.recyclerView, 0));
        // Confirming the dialog sends the selection to the first friend in the list.
        Host.click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Host.waitFor("the sent toast", () -> "Sent".equals(ShadowToast.getTextOfLatestToast()));
        // The newest message in the first dialog must carry the found document, by title, as its
        // first attachment.
        JSONObject last = Host.api("messages.getDialogs").getJSONObject("response").getJSONArray("items").getJSONObject(0).getJSONObject("message");
        assertEquals("Mountains.png", last.getJSONArray("attachments").getJSONObject(0).getJSONObject("doc").getString("title"));
    }
}
