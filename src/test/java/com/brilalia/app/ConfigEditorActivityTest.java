package com.brilalia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilalia.config.ConfigFiles;
import com.brilalia.config.ConfigParser;
import com.brilalia.service.BrilaliaVpnService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

public class ConfigEditorActivityTest extends AppTestBase {
    ConfigEditorActivity edit() throws IOException {
        ConfigFiles.write(app, "home", CONFIG);
        return Robolectric.buildActivity(ConfigEditorActivity.class,
                new Intent().putExtra("file", ConfigFiles.getFile(app, "home").getAbsolutePath())).setup().get();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void set(View v, int id, String text) {
        ((TextView) v.findViewById(id)).setText(text);
    }

    static void save(ConfigEditorActivity e) {
        shadowOf(e).clickMenuItem(R.id.action_save);
    }

    @Test
    public void opensFileAndGeneratesKeyThatTapCopies() throws Exception {
        View e = edit().getWindow().getDecorView();
        assertEquals("home", text(e, R.id.txt_config_name));
        assertEquals("10.0.0.2/32", text(e, R.id.txt_addresses));
        assertEquals(PEER_KEY, text(e, R.id.edit_public_key));
        String key = text(e, R.id.txt_private_key);
        e.findViewById(R.id.btn_generate).performClick();
        assertNotEquals(key, text(e, R.id.txt_private_key));
        String pub = text(e, R.id.txt_public_key);
        assertEquals(BrilaliaVpnService.getPublicKey(text(e, R.id.txt_private_key)), pub);
        e.findViewById(R.id.txt_public_key).performClick();
        assertEquals(pub, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void peersEditedAndRenameMovesFileAndSelection() throws Exception {
        BrilaliaVpnService service = startService();
        service.setSelectedConfig("home");
        ConfigEditorActivity e = edit();
        e.findViewById(R.id.btn_add_peer).performClick();
        ViewGroup peers = e.findViewById(R.id.peers_container);
        set(peers.getChildAt(1), R.id.edit_public_key, PEER_KEY);
        set(peers.getChildAt(1), R.id.edit_allowed_ips, "10.1.0.0/16");
        peers.getChildAt(0).findViewById(R.id.btn_peer_delete).performClick();
        set(e.getWindow().getDecorView(), R.id.txt_config_name, "work");
        save(e);
        assertFalse(ConfigFiles.exists(app, "home"));
        assertEquals("[10.1.0.0/16]", "" + ConfigParser.parseText(read("work")).getPeers().stream().map(p -> p.get("AllowedIPs", null)).toList());
        assertEquals("work", service.getSelectedConfig());
    }

    @Test
    public void badKeyOrAddressRefused() throws Exception {
        ConfigEditorActivity e = edit();
        View v = e.getWindow().getDecorView();
        set(v, R.id.txt_private_key, "abc");
        save(e);
        assertEquals("A key must be a base64 encoded string of length 44", ShadowToast.getTextOfLatestToast());
        set(v, R.id.txt_private_key, "");
        set(v, R.id.txt_addresses, "10.0.0.300/32");
        save(e);
        assertEquals("Invalid CIDR: 10.0.0.300/32", ShadowToast.getTextOfLatestToast());
        assertEquals(CONFIG, read("home"));
    }

    @Test
    public void rawTextSavedAsTyped() throws Exception {
        ConfigEditorActivity e = edit();
        View v = e.getWindow().getDecorView();
        v.findViewById(R.id.btn_edit_text).performClick();
        assertTrue(text(v, R.id.text).contains(PEER_KEY));
        set(v, R.id.text, "[Interface]\n# typed\n");
        save(e);
        assertEquals("[Interface]\n# typed\n", read("home"));
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        ConfigEditorActivity e = edit();
        e.findViewById(R.id.btn_remove_config).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(e::isFinishing);
        assertFalse(ConfigFiles.exists(app, "home"));
    }
}
