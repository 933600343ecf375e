/*
 * Tests the files tab of MainActivity and FilesActivity against the stub server, on a 1600dp-tall
 * screen configuration. Rows are found with FolderActivityTest's visibleRow and texts helpers, and
 * new folder names are entered through its nameDialog. Local helpers answer popup menus, read back
 * the file behind an ACTION_VIEW chooser through the FileProvider, grant storage, and compare the
 * server's attachment folders with the local ones. The tests cover listing, creating and removing
 * folders, opening and moving files, grouping by day, and inline data written once.
 */
package myinbox.android.myinbox;

import static myinbox.android.myinbox.FolderActivityTest.nameDialog;
import static myinbox.android.myinbox.FolderActivityTest.visibleRow;
import static myinbox.android.myinbox.FolderActivityTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import myinbox.android.myinbox.Activities.FilesActivity;
import myinbox.android.myinbox.Activities.MainActivity;
import myinbox.android.myinbox.Dataclasses.Category;
import myinbox.android.myinbox.Helpers.DatabaseHelper;
import myinbox.android.myinbox.Helpers.RequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** J14 files tab and J15 FilesActivity with BaseActivity.openAttachment, against the stub server. */
@Config(qualifiers = "h1600dp")
public class FilesActivityTest extends AppTest {

    private MainActivity filesTab() throws Exception {
        // Opens the files tab after sync and waits until the built-in "Files" row is laid out.
        sync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.files).performClick();
        idleUntil(() -> visibleRow(main.findViewById(R.id.recyclerview), "Files") != null);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    private FilesActivity open(MainActivity main, String category) {
        // Tapping a category row starts FilesActivity; that started intent is used to build the
        // activity.
        visibleRow(main.findViewById(R.id.recyclerview), category).performClick();
        return Robolectric.buildActivity(FilesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static RecyclerView files(FilesActivity activity) {
        return activity.findViewById(R.id.files);
    }

    /** Picks an item of the popup menu the activity shows. */
    private void pick(String title) {
        // The popup's content view is searched for its ListView, whose adapter items are the menu
        // items; the first item with a matching title is clicked.
        ListView items = find(shadowOf((android.app.Application) context()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static ListView find(View view) {
        // Depth-first search returning the first ListView found, or null when none is inside.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The bytes of the file that the last ACTION_VIEW chooser offers through the FileProvider. */
    private String opened(Activity activity, String type) throws Exception {
        // Opening goes through a chooser that wraps an ACTION_VIEW intent carrying the MIME type
        // and a FileProvider URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
        Uri uri = view.getData();
        assertEquals("myinbox.android.myinbox.fileprovider", uri.getAuthority());
        // provider_paths serves the external storage root as "external".
        assertEquals("external", uri.getPathSegments().get(0));
        // The URI path after "/external/" is relative to the external storage directory; reading
        // it as ISO-8859-1 maps each byte to one char, so callers compare exact bytes.
        java.io.File file = new java.io.File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/external/".length()));
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** As on a device, Downloads lies in the external storage that the FileProvider serves; the user grants the permission. */
    private void grantStorage() throws Exception {
        // A test's process is new, but FileProvider keeps the roots it found in a static field.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        // Clearing the cache makes the provider resolve its roots again against this test's
        // storage directories.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Pointing the public directories at the external storage root puts Downloads inside what
        // the FileProvider serves.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The names of the server's attachment folders. */
    private String serverFolders() throws Exception {
        // Returns the "folders" array as JSON text; tests check it for a quoted name.
        return new JSONObject(new RequestHelper(context()).getAttachmentFolders()).getJSONArray("folders").toString();
    }

    private Category local(String name) {
        // Looks the folder up by name among the selected account's local attachment folders; null
        // when absent.
        for (Category c : new DatabaseHelper(context()).getAttachmentFolders(prefs().getLong("selectedId", 0))) {
            if (c.getName().equals(name)) return c;
        }
        return null;
    }

    @Test
    public void filesTabListsCreatesRemovesAndRefreshes() throws Exception {
        signIn();
        MainActivity main = filesTab();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        List<String> shown = texts(list);
        // The built-in categories come first, in this order, then "Files", then the server's own
        // folder "Reports".
        assertEquals(Arrays.asList("Images", "Videos", "Sheets", "PDF Documents", "Word Documents", "Presentations", "Files", "Reports"), shown);
        // The built-in "Files" row has its remove button hidden; the server folder shows one.
        assertEquals(View.GONE, visibleRow(list, "Files").findViewById(R.id.remove).getVisibility());
        assertEquals(View.VISIBLE, visibleRow(list, "Reports").findViewById(R.id.remove).getVisibility());

        // The floating button asks for a name; the folder is then created on the server and
        // listed.
        main.findViewById(R.id.fab).performClick();
        nameDialog("Invoices");
        idleUntil(() -> visibleRow(list, "Invoices") != null);
        assertTrue(serverFolders().contains("\"Invoices\""));

        // Removing deletes the folder on the server and locally.
        visibleRow(list, "Invoices").findViewById(R.id.remove).performClick();
        idleUntil(() -> visibleRow(list, "Invoices") == null);
        assertFalse(serverFolders().contains("\"Invoices\""));
        assertNull(local("Invoices"));

        // A folder on the server that the device lacks comes in when the tab is tapped again.
        new DatabaseHelper(context()).removeAttachmentFolder(local("Reports").getId());
        main.findViewById(R.id.files).performClick();
        // Tapping the tab again fetches the server's folders and restores "Reports" both locally
        // and in the list.
        idleUntil(() -> local("Reports") != null && visibleRow(list, "Reports") != null);
    }

    @Test
    public void filesListOpenAndMoveBetweenFolders() throws Exception {
        signIn();
        // The folder is created on the server before the tab opens, and its server id is kept to
        // query its contents directly.
        int invoices = new JSONObject(new RequestHelper(context()).createAttachmentFolder("Invoices")).getJSONObject("folder").getInt("id");
        MainActivity main = filesTab();
        FilesActivity pdfs = open(main, "PDF Documents");
        assertEquals("PDF Documents", pdfs.getSupportActionBar().getTitle());
        View report = visibleRow(files(pdfs), "report.pdf");
        assertTrue(texts(report).contains("by Dan Ortiz"));
        // The PDF list holds a date header and one file row; the header reads as a two-digit day,
        // a month name and a four-digit year.
        assertEquals(2, files(pdfs).getChildCount());
        assertTrue(texts(files(pdfs).getChildAt(0)).get(0).matches("\\d\\d \\w+, \\d{4}"));

        // The first tap asks for storage; once it is granted, a tap downloads and opens the file.
        report.performClick();
        // Without permission, the tap only requests storage with request code 111; no download or
        // viewer starts.
        assertEquals(111, shadowOf(pdfs).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(pdfs).getNextStartedActivity().getAction());
        assertNull(shadowOf(pdfs).getNextStartedActivity());
        grantStorage();
        // A second tap while the first download runs gets a file of its own.
        report.performClick();
        report.performClick();
        // peekNextStartedActivity waits without consuming, so opened can still read each chooser
        // in turn.
        idleUntil(() -> shadowOf(pdfs).peekNextStartedActivity() != null);
        // The server sends URL-safe Base64; the file holds the attachment's own bytes.
        JSONObject message = server.getMailbox("ada@example.test").findMessage(new DatabaseHelper(context())
                .getFilesByType(prefs().getLong("selectedId", 0), "pdf", new String[] {"pdf"}).get(0).getMessageId());
        String data = new JSONObject(new RequestHelper(context()).getAttachment(message.getString("id"),
                message.getJSONArray("attachments").getJSONObject(0).getString("id"))).getString("data");
        assertEquals(new String(java.util.Base64.getUrlDecoder().decode(data), StandardCharsets.ISO_8859_1), opened(pdfs, "application/pdf"));
        idleUntil(() -> shadowOf(pdfs).peekNextStartedActivity() != null);
        assertEquals(new String(java.util.Base64.getUrlDecoder().decode(data), StandardCharsets.ISO_8859_1), opened(pdfs, "application/pdf"));

        // A long click shows the popup menu; "Add to folder" opens a dialog listing folders, and
        // tapping one files the attachment on the server and locally, then dismisses the dialog.
        report.performLongClick();
        pick("Add to folder");
        RecyclerView folders = ShadowDialog.getLatestDialog().findViewById(R.id.folders);
        idleUntil(() -> visibleRow(folders, "Invoices") != null);
        visibleRow(folders, "Invoices").performClick();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        JSONArray onServer = new JSONObject(new RequestHelper(context()).getFolderAttachments(String.valueOf(invoices))).getJSONArray("attachments");
        assertEquals("report.pdf", onServer.getJSONObject(0).getString("filename"));
        assertEquals(1, new DatabaseHelper(context()).getFolderFiles(local("Invoices").getId()).size());

        // Reports holds the file on the server only: opening it loads it, and it can be taken out.
        FilesActivity reports = open(main, "Reports");
        idleUntil(() -> visibleRow(files(reports), "report.pdf") != null);
        visibleRow(files(reports), "report.pdf").performLongClick();
        pick("Remove from folder");
        idleUntil(() -> visibleRow(files(reports), "report.pdf") == null);
        // getFolderId is the folder's server id, while getId is its local row id.
        String id = String.valueOf(local("Reports").getFolderId());
        assertEquals(0, new JSONObject(new RequestHelper(context()).getFolderAttachments(id)).getJSONArray("attachments").length());
        assertEquals(0, new DatabaseHelper(context()).getFolderFiles(local("Reports").getId()).size());

        // With no network, adding to a folder ends quietly and adds nothing.
        offline(() -> {
            visibleRow(files(pdfs), "report.pdf").performLongClick();
            pick("Add to folder");
            RecyclerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.folders);
            idleUntil(() -> visibleRow(picker, "Reports") != null);
            visibleRow(picker, "Reports").performClick();
            return null;
        });
        assertEquals(0, new DatabaseHelper(context()).getFolderFiles(local("Reports").getId()).size());
    }

    @Test
    public void filesAreGroupedUnderOneHeaderPerDay() throws Exception {
        // Built only from local rows, with no sync: four PDFs whose times cover two on one day,
        // one the day before and one a year earlier.
        DatabaseHelper db = new DatabaseHelper(context());
        long account = db.addAccount(3, "Ada", "ada@example.test", "null", "examplemail");
        prefs().edit().putLong("selectedId", account).apply();
        String[] times = {"2026-03-02 23:59:00", "2026-03-02 00:01:00", "2026-03-01 12:00:00", "2025-03-01 12:00:00"};
        for (int i = 0; i < times.length; i++) {
            long msg = db.addMessage(account, "m" + i, "1", "t" + i, "<m" + i + ">", "Bob Stone <bob@example.test>", "", "", "", "s", "s", "", times[i]);
            db.addAttachment(account, "a" + i, msg, "f" + i + ".pdf", null, 2048, "application/pdf", null);
        }
        Intent intent = new Intent(context(), FilesActivity.class).putExtra("category", "PDF Documents")
                .putExtra("type", "pdf").putExtra("extensions", new String[] {"pdf"});
        FilesActivity activity = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        // The expected month name comes from the default locale's DateFormatSymbols, where index 2
        // is March.
        String march = new java.text.DateFormatSymbols().getMonths()[2];
        // One header per distinct day, newest first; each row shows the time, the name, 2048 bytes
        // as "2 KB" and the sender's display name.
        assertEquals(Arrays.asList("02 " + march + ", 2026", "23:59", "f0.pdf", "2 KB", "by Bob Stone", "00:01", "f1.pdf", "2 KB", "by Bob Stone",
                "01 " + march + ", 2026", "12:00", "f2.pdf", "2 KB", "by Bob Stone", "01 " + march + ", 2025", "12:00", "f3.pdf", "2 KB", "by Bob Stone"),
                texts(files(activity)));
    }

    @Test
    public void inlineDataIsWrittenOnceThenOpenedFromItsPath() throws Exception {
        DatabaseHelper db = new DatabaseHelper(context());
        long account = db.addAccount(3, "Ada", "ada@example.test", "null", "examplemail");
        prefs().edit().putLong("selectedId", account).apply();
        long msg = db.addMessage(account, "m1", "1", "t1", "<m1>", "Bob Stone <bob@example.test>", "", "", "", "s", "s", "", "2026-03-02 10:00:00");
        // Bytes whose standard Base64 holds '+' and '/', which the URL-safe alphabet lacks.
        byte[] bytes = {(byte) 0xfb, (byte) 0xff, (byte) 0xbf, 'n', 'o', 't', 'e'};
        // The attachment has no server id and its data is stored inline as standard Base64.
        db.addAttachment(account, null, msg, "note.txt", Base64.encodeToString(bytes, Base64.DEFAULT), bytes.length, "text/plain", null);
        grantStorage();
        // The "other" type lists attachments that fall under none of the named types.
        Intent intent = new Intent(context(), FilesActivity.class).putExtra("category", "Files").putExtra("type", "other");

        FilesActivity first = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        visibleRow(files(first), "note.txt").performClick();
        // The first open writes the decoded bytes to the file, and the viewed file holds them
        // exactly.
        assertArrayEquals(bytes, opened(first, "text/plain").getBytes(StandardCharsets.ISO_8859_1));
        // The written file's path is stored on the attachment and lies under Download with the
        // attachment's own name.
        String path = db.getOtherFiles(account, new String[] {"pdf"}, "image", "video", "excel", "pdf", "word", "powerpoint").get(0).getPath();
        assertTrue(path, path.endsWith("/Download/note.txt"));

        // The stored path is opened as it is: nothing is written again.
        FilesActivity second = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        visibleRow(files(second), "note.txt").performClick();
        assertArrayEquals(bytes, opened(second, "text/plain").getBytes(StandardCharsets.ISO_8859_1));
        // After the second open the Download directory holds one file, so the stored path was
        // reused.
        assertEquals(1, new java.io.File(path).getParentFile().list().length);
    }
}
