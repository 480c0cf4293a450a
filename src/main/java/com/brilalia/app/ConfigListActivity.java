/*
 * Lists saved tunnel configs and imports new ones from a picked document, a scanned QR code or the
 * clipboard, or opens ConfigEditorActivity for a blank one. Every floating menu item routes to
 * onClick, which starts a picker, a scan or the editor, or imports clipboard text directly. Picker
 * and scan results come back through onActivityResult. Document imports go through importFromUri,
 * and text imports go through importFromText, which asks for a name; both reuse
 * ConfigEditorActivity's name rules. Successful imports and each onResume call refreshConfigs,
 * which rebuilds the list from ConfigFiles.
 */
package com.brilalia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brilalia.config.ConfigFiles;
import com.brilalia.config.ConfigParser;
import com.brilalia.service.BrilaliaVpnService;
import com.brilalia.widget.FloatingActionMenu;
import com.brilalia.widget.StringSplitter;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConfigListActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView configRecycler;
    private ConfigListAdapter configAdapter;
    private LinearLayout placeholderView;
    private FloatingActionMenu actionMenu;

    /**
     * Reads the whole stream as text in 1024-character chunks and fails once the total exceeds
     * maxLength. The check runs after each append, so with maxLength 1048576 a stream of exactly
     * that many characters is accepted.
     */
    private static String readLimited(final InputStream inputStream, final int maxLength) throws IOException {
        final char[] buffer = new char[1024];
        final StringBuilder result = new StringBuilder();
        final InputStreamReader in = new InputStreamReader(inputStream, StringSplitter.CHARSET);
        for (; ; ) {
            final int n = in.read(buffer, 0, buffer.length);
            if (n < 0)
                break;
            result.append(buffer, 0, n);
            if (result.length() > maxLength)
                throw new IllegalArgumentException("File too large");
        }
        return result.toString();
    }

    private void importFromUri(Uri uri) throws IOException {
        // The display name from the content provider is preferred; the decoded last path segment
        // is the fallback.
        final Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        String fileName = null;
        if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
            fileName = cursor.getString(0);
        if (fileName == null)
            fileName = Uri.decode(uri.getLastPathSegment());
        if (cursor != null)
            cursor.close();
        if (!fileName.toLowerCase().endsWith(".conf"))
            throw new IllegalArgumentException("Filename must end with .conf");
        // Strips any directory part and the 5-character .conf suffix, so "/dl/home.conf" becomes
        // "home". With no slash, lastIndexOf gives -1 and the start becomes 0.
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length() - 5).trim();
        if (!ConfigEditorActivity.isValidConfigName(fileName))
            throw new IllegalArgumentException("Invalid Name");

        final InputStream inputStream = getContentResolver().openInputStream(uri);
        if (inputStream == null)
            throw new IllegalArgumentException("Unable to open file");

        try {
            // A taken name gets the first free suffix from -1 to -99, so "home" becomes "home-1".
            // If all 99 are taken, the import fails.
            if (ConfigFiles.exists(this, fileName)) {
                boolean found = false;
                for (int i = 1; i < 100; ++i) {
                    final String alt = String.format("%s-%d", fileName, i);
                    if (!ConfigFiles.exists(this, alt)) {
                        found = true;
                        fileName = alt;
                        break;
                    }
                }
                if (!found)
                    throw new IllegalArgumentException("Configuration Already Exists");
            }

            // Only the presence of the text [Interface] is checked here, whereas importFromText
            // parses the text.
            final String config = readLimited(inputStream, 1048576);
            if (!config.contains("[Interface]"))
                throw new IllegalArgumentException("Invalid config file");

            ConfigFiles.write(this, fileName, config);
        } finally {
            inputStream.close();
        }
        refreshConfigs();
    }

    private void importFromText(final String config) {
        final ConfigParser configParser = ConfigParser.parseText(config);
        // Text that fails to parse or lacks an [Interface] section is refused before the name
        // dialog appears.
        if (configParser == null || configParser.findSection("[Interface]") == null) {
            Toast.makeText(this, "Invalid config file", Toast.LENGTH_SHORT).show();
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Import Configuration from QR Code");

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_qrcode, null, false);
        final EditText input = dialogView.findViewById(R.id.input);
        final TextInputLayout inputLayout = dialogView.findViewById(R.id.input_layout);
        input.setFilters(ConfigEditorActivity.nameFilters());
        builder.setView(dialogView);

        // Buttons get null listeners here. The positive one is replaced after show, so a name
        // error keeps the dialog open instead of dismissing it.
        builder.setPositiveButton("Import", null);
        builder.setNegativeButton("Cancel", null);

        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed name must pass isValidConfigName and must not match an existing
                // config; otherwise the error is shown on the input layout.
                final String fileName = input.getText().toString();
                final String error;
                if (!ConfigEditorActivity.isValidConfigName(fileName)) {
                    error = "Invalid Name";
                } else if (ConfigFiles.exists(ConfigListActivity.this, fileName)) {
                    error = "Configuration Already Exists";
                } else {
                    try {
                        ConfigFiles.write(ConfigListActivity.this, fileName, config);
                        dialog.dismiss();
                        refreshConfigs();
                    } catch (IOException e) {
                        inputLayout.setError("Error saving file");
                    }
                    // Both the success path and the write-failure path return here; only the two
                    // name errors reach setError below.
                    return;
                }
                inputLayout.setError(error);
            }
        });
    }

    void refreshConfigs() {
        final BrilaliaVpnService service = BrilaliaVpnService.getInstance();
        final File[] files = ConfigFiles.listFiles(this);
        // The list counts as non-empty when files exist or a running service reports a non-empty
        // current config.
        final boolean hasFiles = files.length != 0 || (service != null && !service.getCurrentConfig().isEmpty());
        configAdapter.setConfigFiles(files);
        placeholderView.setVisibility(hasFiles ? View.GONE : View.VISIBLE);
        configRecycler.setVisibility(hasFiles ? View.VISIBLE : View.GONE);
        // The preference is written only when its stored value differs from hasFiles.
        if (service != null && service.getPreferences().getBoolean("show_config_files", false) != hasFiles) {
            service.getPreferences().edit().putBoolean("show_config_files", hasFiles).apply();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10:
                // Code 10 is the document picker started in onClick. Any exception from
                // importFromUri, including the IllegalArgumentException checks, is shown as a
                // toast.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        importFromUri(data.getData());
                    } catch (Exception e) {
                        Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Scan results are parsed by IntentIntegrator; a result with null contents, such as a
            // cancelled scan, is ignored.
            case IntentIntegrator.REQUEST_CODE: {
                final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null && result.getContents() != null)
                    importFromText(result.getContents());
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_to_left_exit, R.anim.left_to_right_exit);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.create_from_downloads:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any MIME type is offered; importFromUri enforces the .conf suffix after
                // selection.
                intent.setType("*/*");
                startActivityForResult(intent, 10);
                break;
            case R.id.create_from_qr_code: {
                final IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setOrientationLocked(false);
                integrator.setPrompt("Scan a QR code containing the config file");
                integrator.setBeepEnabled(false);
                integrator.setBarcodeImageEnabled(true);
                integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
                break;
            }
            case R.id.create_from_clipboard: {
                // An empty clipboard has no text; it is refused like any text without [Interface].
                final CharSequence text = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getText();
                importFromText(text != null ? text.toString() : "");
                break;
            }
            case R.id.create_new:
                intent = new Intent(this, ConfigEditorActivity.class);
                // Request code 1 has no case in onActivityResult, so the list picks up the new
                // file through onResume instead.
                startActivityForResult(intent, 1);
                break;
        }
        // The menu closes after every click, including ids that match no case.
        actionMenu.close(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        configRecycler = findViewById(R.id.recycler_view);
        // The adapter starts with no files; onResume fills it through refreshConfigs.
        configAdapter = new ConfigListAdapter(this, null);
        configRecycler.setAdapter(configAdapter);
        configRecycler.setLayoutManager(new LinearLayoutManager(this));
        placeholderView = findViewById(R.id.placeholder);

        actionMenu = findViewById(R.id.fab);
        findViewById(R.id.create_from_downloads).setOnClickListener(this);
        findViewById(R.id.create_from_qr_code).setOnClickListener(this);
        findViewById(R.id.create_from_clipboard).setOnClickListener(this);
        findViewById(R.id.create_new).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list each time the activity returns to the foreground, for example after
        // the editor saves or deletes a config.
        refreshConfigs();
    }
}
