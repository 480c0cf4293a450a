/*
 * Exercises ConfigListActivity's import paths (file picker, QR scan and clipboard) and choosing a
 * config from the list. Each test starts the service and writes home before building the list, so
 * home is the only config at first. The answer helper clicks a button and returns RESULT_OK to the
 * activity that the click started, taking the part of the picker or scanner. The importAs helper
 * fills in and confirms the naming dialog that QR and clipboard imports open.
 */
package com.brilalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.brilalia.config.ConfigFiles;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;

public class ConfigListActivityTest extends AppTestBase {
    ConfigListActivity list() throws IOException {
        startService();
        ConfigFiles.write(app, "home", CONFIG);
        return Robolectric.buildActivity(ConfigListActivity.class).setup().get();
    }

    /** Plays the picker or scanner that the button started. */
    static void answer(Activity a, int button, Intent data) {
        a.findViewById(button).performClick();
        // getNextStartedActivity also removes that intent, so the next answer call sees only the
        // activity started by its own click.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, data);
    }

    void pick(Activity a, String fileName, String text) throws IOException {
        // Uri.fromFile gives a file: URI whose last segment is the file name, which the import
        // uses as the name when no display name is available.
        File file = new File(app.getCacheDir(), fileName);
        Files.write(file.toPath(), text.getBytes());
        answer(a, R.id.create_from_downloads, new Intent().setData(Uri.fromFile(file)));
    }

    /** The import dialog's error for the name, or null once it closed. */
    static String importAs(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A refused name leaves the dialog open with an error on its TextInputLayout; the "" +
        // turns a null error into the text "null" rather than a null result.
        return dialog.isShowing() ? "" + ((TextInputLayout) dialog.findViewById(R.id.input_layout)).getError() : null;
    }

    @Test
    public void pickSelectsConfigAndMainShowsIt() throws Exception {
        ConfigListActivity list = list();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RecyclerView) list.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The MainActivity built earlier must show the choice at once, and the list closes itself.
        assertEquals("home", text(main, R.id.txt_configfile));
        assertTrue(list.isFinishing());
    }

    @Test
    public void fileImportNamesFromDisplayNameOrPathAndRefusesTooLargeOrNoInterface() throws Exception {
        ConfigListActivity list = list();
        Uri uri = Uri.parse("content://docs/1");
        // The cursor answers every query with the display name "home.CONF", so the name comes from
        // there and not from the content path.
        shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public boolean isNull(int column) { return false; }
            public String getString(int column) { return "home.CONF"; }
            public void close() { }
        });
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(CONFIG.getBytes()));
        answer(list, R.id.create_from_downloads, new Intent().setData(uri));
        // The extension is dropped regardless of case, and because home already exists, the name
        // gets "-1".
        assertEquals(CONFIG, read("home-1"));
        pick(list, "Work.Conf", CONFIG);
        // With no cursor for a file: URI, the path gives the name: "Work.Conf" becomes Work,
        // keeping its case.
        assertEquals(CONFIG, read("Work"));
        // "[Interface]\n" is 12 bytes, plus 1048565 gives 1048577 bytes, one over 1048576, so the
        // file is refused.
        pick(list, "big.conf", "[Interface]\n" + "#".repeat(1048565));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("File too large"));
        // A file with no Interface section is refused as invalid.
        pick(list, "peer.conf", "[Peer]\n");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Invalid config file"));
        // Only home, home-1 and Work were written; neither refused file left anything behind.
        assertEquals(3, ConfigFiles.listFiles(app).length);
    }

    @Test
    public void qrScanImportsUnderTypedName() throws Exception {
        ConfigListActivity list = list();
        // The scanner's text arrives in the SCAN_RESULT extra and opens the naming dialog.
        answer(list, R.id.create_from_qr_code, new Intent().putExtra("SCAN_RESULT", CONFIG));
        // An empty name and an existing name keep the dialog open; a free name closes it and
        // writes the file.
        assertEquals("Invalid Name", importAs(""));
        assertEquals("Configuration Already Exists", importAs("home"));
        assertNull(importAs("qr"));
        assertEquals(CONFIG, read("qr"));
    }

    @Test
    public void clipboardImportsUnderTypedName() throws Exception {
        ConfigListActivity list = list();
        list.findViewById(R.id.create_from_clipboard).performClick();
        // No clip has been set yet, so the import refuses at once with a toast.
        assertEquals("Invalid config file", ShadowToast.getTextOfLatestToast());
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", CONFIG));
        list.findViewById(R.id.create_from_clipboard).performClick();
        assertNull(importAs("clip"));
        assertEquals(CONFIG, read("clip"));
        // The list grows without being reopened.
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
