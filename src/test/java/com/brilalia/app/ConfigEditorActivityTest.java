/*
 * Drives ConfigEditorActivity under Robolectric against a config named home that is written from
 * CONFIG. The tests check the form fields, key generation and copying, peer editing, refused
 * saves, renaming, raw-text saving and deletion. Each test opens the editor with a "file" extra
 * holding the absolute path. Because save reports through a toast, a refused save shows up as its
 * message while the file on disk stays as it was. The last test calls ConfigParser directly to pin
 * down the parsing and CIDR rules.
 */
package com.brilalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.view.*;
import android.widget.TextView;

import com.brilalia.config.*;
import com.brilalia.service.BrilaliaVpnService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.IOException;

public class ConfigEditorActivityTest extends AppTestBase {
    /**
     * The file must exist before the activity is built, because the editor reads it during setup;
     * without the file the editor finishes, as the unreadable-file test shows.
     */
    ConfigEditorActivity edit() throws IOException {
        ConfigFiles.write(app, "home", CONFIG);
        return Robolectric.buildActivity(ConfigEditorActivity.class,
                new Intent().putExtra("file", ConfigFiles.getFile(app, "home").getAbsolutePath())).setup().get();
    }

    static void set(View v, int id, String text) {
        ((TextView) v.findViewById(id)).setText(text);
    }

    /**
     * Returns the latest toast of the whole run, so if a save showed no toast, this would return
     * an older message.
     */
    static String save(ConfigEditorActivity e) {
        shadowOf(e).clickMenuItem(R.id.action_save);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensFileAndGeneratesKeyThatTapCopies() throws Exception {
        ConfigEditorActivity e = edit();
        assertEquals("10.0.0.2/32", text(e, R.id.txt_addresses));
        String key = text(e, R.id.txt_private_key);
        // Generating must replace the private key, and the public key shown must then match
        // getPublicKey of the new private key.
        e.findViewById(R.id.btn_generate).performClick();
        assertNotEquals(key, text(e, R.id.txt_private_key));
        assertEquals(BrilaliaVpnService.getPublicKey(text(e, R.id.txt_private_key)), text(e, R.id.txt_public_key));
        // Tapping the public key copies it as the first item of the primary clip.
        e.findViewById(R.id.txt_public_key).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(e, R.id.txt_public_key), clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void unreadableFileClosesEditor() {
        // Nothing named gone is ever written, so setup meets a missing file and the editor must
        // finish.
        ConfigEditorActivity e = Robolectric.buildActivity(ConfigEditorActivity.class,
                new Intent().putExtra("file", ConfigFiles.getFile(app, "gone").getAbsolutePath())).setup().get();
        assertTrue(e.isFinishing());
    }

    @Test
    public void peersEditedBadFieldsRefusedAndRenameMovesFileAndSelection() throws Exception {
        BrilaliaVpnService service = startService();
        service.setSelectedConfig("home");
        ConfigEditorActivity e = edit();
        // The new peer is added after the one from CONFIG, so it is child 1; once child 0 is
        // deleted, only the new peer is left, as the expected file shows.
        e.findViewById(R.id.btn_add_peer).performClick();
        ViewGroup peers = e.findViewById(R.id.peers_container);
        set(peers.getChildAt(1), R.id.edit_public_key, PEER_KEY);
        set(peers.getChildAt(1), R.id.edit_allowed_ips, "10.1.0.0/16");
        peers.getChildAt(0).findViewById(R.id.btn_peer_delete).performClick();
        // The root view lets set reach the interface fields, which lie outside the peers
        // container.
        View v = peers.getRootView();
        set(v, R.id.txt_private_key, "abc");
        assertEquals("A key must be a base64 encoded string of length 44", save(e));
        set(v, R.id.txt_private_key, "");
        set(v, R.id.txt_addresses, "10.0.0.300/32");
        // An octet of 300 is over 255, so the address is refused before anything is written.
        assertEquals("Invalid CIDR: 10.0.0.300/32", save(e));
        // Neither refused save has touched home on disk.
        assertEquals(CONFIG, read("home"));
        set(v, R.id.txt_addresses, "10.0.0.2/32");
        set(v, R.id.txt_config_name, "work");
        // Saving under a new name moves the file rather than copying it, and the service's
        // selection moves with it.
        save(e);
        assertFalse(ConfigFiles.exists(app, "home"));
        // The written form is normalised to "Key = value" lines with a blank line between
        // sections; DNS comes from CONFIG, because the test never set it.
        assertEquals("[Interface]\nAddress = 10.0.0.2/32\nDNS = 10.0.0.1\n\n[Peer]\nPublicKey = " + PEER_KEY + "\nAllowedIPs = 10.1.0.0/16\n", read("work"));
        assertEquals("work", service.getSelectedConfig());
    }

    @Test
    public void rawTextSavedAsTypedAndDeleteRemovesFile() throws Exception {
        ConfigEditorActivity e = edit();
        // Raw-text mode shows the whole file, peer section included.
        e.findViewById(R.id.btn_edit_text).performClick();
        assertTrue(text(e, R.id.text).contains(PEER_KEY));
        set(e.getWindow().getDecorView(), R.id.text, "[Interface]\n# typed\n");
        // Raw text is written exactly as typed, comment line included, unlike parsed saves, which
        // drop comments.
        save(e);
        assertEquals("[Interface]\n# typed\n", read("home"));
        // Deletion only happens after the positive button of the confirm dialog, and the test
        // polls for it rather than asserting at once.
        e.findViewById(R.id.btn_remove_config).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ConfigFiles.exists(app, "home"));
    }

    @Test
    public void commentsSkippedBadLinesRefusedAndAddressesChecked() {
        // Lines starting with # or ; and blank lines are dropped, and spaces around the key, the =
        // and the value are trimmed.
        assertEquals("[Interface]\nMTU = 1280\n", ConfigParser.parseText("# c\n; c\n\n[Interface]\n MTU=1280 \n").toString());
        // A line inside a section that has no = makes the whole parse return null.
        assertNull(ConfigParser.parseText("[Interface]\nnonsense\n"));
        // A key before any section header also makes the parse return null.
        assertNull(ConfigParser.parseText("DNS = 1.1.1.1\n"));
        // Valid input returns normally, and an IPv6 address with no prefix length is accepted.
        for (String cidr : new String[]{"0.0.0.0/0", "fd00::1/128", "1:2:3:4:5:6:7:8"})
            ConfigParser.validateCidr(cidr);
        // Each input must throw: an octet over 255, an IPv4 prefix over 32, an IPv6 prefix over
        // 128, two "::", a non-hex group, and seven groups with no "::".
        for (String cidr : new String[]{"10.0.0.256/32", "10.0.0.1/33", "fd00::1/129", "1::2::3/64", "g::1", "1:2:3:4:5:6:7"}) {
            try {
                ConfigParser.validateCidr(cidr);
                // fail throws an AssertionError, which the catch below does not take, so an
                // accepted input ends the test with that input as the message.
                fail(cidr);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
