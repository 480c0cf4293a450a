/*
 * Edits one tunnel config, either through form fields or as raw text, and writes it back under a
 * chosen name. onCreate parses the file named by the "file" extra, or starts a new one, into
 * configFile. It then fills the interface fields and inflates one view per peer section, tagging
 * each view with its section. On save, the name is checked, the form is validated field by field
 * and copied back into those sections, and the serialized text is written. A rename also notifies
 * a running service and deletes the old file, while rawTextMode makes saving use the text editor's
 * contents instead.
 */
package com.brilalia.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalia.config.ConfigFiles;
import com.brilalia.config.ConfigParser;
import com.brilalia.service.BrilaliaVpnService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class ConfigEditorActivity extends AppCompatActivity {
    EditText configNameEdit;

    EditText privateKeyEdit;
    TextView publicKeyText;
    Button generateKeyButton;
    EditText addressesEdit;
    EditText listenPortEdit;
    EditText dnsEdit;
    EditText mtuEdit;

    Button addPeerButton;
    LinearLayout peersContainer;

    /**
     * Parsed model of the whole file, set once in onCreate and shared by the peer views' tags,
     * fillConfigFromForm and the raw text view.
     */
    ConfigParser configFile;

    /**
     * Name the file had when it was opened, or empty for a new config. saveConfig compares against
     * it to detect a rename, and the delete button removes the file under this name.
     */
    String originalName;

    /**
     * Set once the raw text editor is shown. From then on saveConfig writes that editor's text
     * instead of rebuilding it from the form.
     */
    boolean rawTextMode;

    // type: 0 = optional key, 1 = required key, 2 = address list, 3 = DNS server list,
    // 4 = endpoint, 5 = config file name
    static void validateField(EditText editText, int type) {
        // Each case checks the field's current text and throws IllegalArgumentException on
        // failure. The catch below shows the message, focuses the field and rethrows, so
        // validateForm stops at the first bad field. Type values without a case pass unchecked.
        final String content = editText.getText().toString();
        try {
            switch (type) {
                case 2:
                    // The list is split by ConfigParser.splitList and every entry must pass
                    // validateCidr.
                    for (final String address : ConfigParser.splitList(content))
                        ConfigParser.validateCidr(address);
                    break;
                case 3:
                    for (final String address : ConfigParser.splitList(content))
                        ConfigParser.validateIpAddress(address);
                    break;
                case 5:
                    if (content.isEmpty())
                        throw new IllegalArgumentException("Config file name can't be empty");
                    // Only the empty case and '/' are rejected here; checkConfigName applies the
                    // stricter character rules before saving.
                    if (content.indexOf('/') != -1)
                        throw new IllegalArgumentException("Invalid character in config file name");
                    break;
                case 4:
                    if (!content.isEmpty())
                        validateEndpoint(content);
                    break;
                case 1:
                    if (content.isEmpty())
                        throw new IllegalArgumentException("The key can't be empty");
                    // falls through
                case 0:
                    // Required keys reach here already non-empty, while optional keys may be
                    // empty. A non-empty key must be exactly 44 characters and must make
                    // getPublicKey return non-null, so a 43-character paste fails on length alone.
                    if (!content.isEmpty() && (content.length() != 44 || BrilaliaVpnService.getPublicKey(content) == null))
                        throw new IllegalArgumentException("A key must be a base64 encoded string of length 44");
                    break;
            }
        } catch (IllegalArgumentException err) {
            Toast.makeText(editText.getContext(), err.getMessage(), Toast.LENGTH_SHORT).show();
            editText.requestFocus();
            // Rethrown so the caller also learns of the failure after the user has been told.
            throw err;
        }
    }

    /**
     * Empty text is passed to the section as null rather than as an empty string.
     */
    private static void saveField(ConfigParser.ConfigSection section, String name, EditText editText) {
        final String s = editText.getText().toString();
        section.set(name, TextUtils.isEmpty(s) ? null : s);
    }

    /**
     * Accepts 1 to 255 characters, each allowed by isNameChar. For example, "home vpn" passes and
     * "a/b" fails on the slash. The loop scans from the end and stops at the first bad character.
     */
    public static boolean isValidConfigName(String name) {
        int n = name.length();
        if (n == 0 || n >= 256)
            return false;

        while (--n >= 0)
            if (!isNameChar(name.charAt(n)))
                return false;
        return true;
    }

    static void validateEndpoint(String value) {
        if (value.startsWith("tcp://"))
            value = value.substring(6);
        if (value.indexOf('/') != -1 || value.indexOf('#') != -1 || value.indexOf('?') != -1)
            throw new IllegalArgumentException("Invalid ip:port : " + value);
        try {
            // Prefixing a scheme makes java.net.URI read value as host and port, so a malformed
            // authority raises URISyntaxException.
            new URI("my://" + value);
        } catch (URISyntaxException err) {
            throw new IllegalArgumentException("Invalid ip:port : " + value);
        }
    }


    private static boolean isBase64Char(char c) {
        // Character.isLetterOrDigit also accepts non-ASCII letters and digits.
        return Character.isLetterOrDigit(c) || c == '+' || c == '/' || c == '=';
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '=' || c == '+' || c == '.' || c == '-' || c == ' ';
    }

    static InputFilter[] base64KeyFilters() {
        return new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Rejects the whole insertion when the result would exceed 44 characters.
                        // For example, inserting 5 characters into a 40-character field with
                        // nothing replaced gives 40 + 0 + 5 = 45, so the insertion is dropped.
                        if (dest.length() + (dend - dstart) + (end - start) > 44) // base64 encoded 32 bytes string length
                            return "";
                        while (start < end) {
                            // One disallowed character drops the entire inserted chunk, not just
                            // that character.
                            if (!isBase64Char(source.charAt(start)))
                                return "";
                            start++;
                        }
                        return null;
                    }
                }
        };
    }


    public static InputFilter[] nameFilters() {
        return new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Same scheme as base64KeyFilters, but with a 100-character cap and
                        // isNameChar as the allowed set, so typed names stay well within
                        // isValidConfigName's 255 limit.
                        if (dest.length() + (dend - dstart) + (end - start) > 100)
                            return "";
                        while (start < end) {
                            if (!isNameChar(source.charAt(start)))
                                return "";
                            start++;
                        }
                        return null;
                    }
                }
        };
    }

    /**
     * Checks a peer view's fields in order; the first failure propagates to validateForm.
     */
    void validatePeerView(final View view) {
        validateField(view.findViewById(R.id.edit_public_key), 1);
        validateField(view.findViewById(R.id.edit_preshared_key), 0);
        validateField(view.findViewById(R.id.edit_allowed_ips), 2);
        validateField(view.findViewById(R.id.edit_endpoint), 4);
    }

    /**
     * Inflates one peer card, fills it from section and stores section as the view's tag, so
     * fillConfigFromForm writes edits back to the same section object.
     */
    void addPeerView(final ConfigParser.ConfigSection section) {
        final View view = LayoutInflater.from(this).inflate(R.layout.activity_config_editor_peer, peersContainer, false);
        view.setTag(section);
        peersContainer.addView(view);

        final EditText publicKey = view.findViewById(R.id.edit_public_key);
        // Filters are attached before setText here, so they also apply to the loaded key text.
        publicKey.setFilters(base64KeyFilters());
        publicKey.setText(section.get("PublicKey", null));
        final EditText presharedKey = view.findViewById(R.id.edit_preshared_key);
        presharedKey.setFilters(base64KeyFilters());
        presharedKey.setText(section.get("PresharedKey", null));
        ((EditText) view.findViewById(R.id.edit_allowed_ips)).setText(section.get("AllowedIPs", null));
        ((EditText) view.findViewById(R.id.edit_endpoint)).setText(section.get("Endpoint", null));
        ((EditText) view.findViewById(R.id.edit_persistent_keepalive)).setText(section.get("PersistentKeepalive", null));
        view.findViewById(R.id.btn_peer_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view and its section are removed together, so the container's children and
                // the file's peer sections stay in step.
                peersContainer.removeView(view);
                configFile.removeSection(section);
            }
        });
    }

    /**
     * Returns false at the first invalid field, after validateField has already shown the reason.
     * The name check here covers only non-empty and no slash.
     */
    boolean validateForm() {
        try {
            validateField(configNameEdit, 5);

            validateField(privateKeyEdit, 0);
            validateField(addressesEdit, 2);
            validateField(dnsEdit, 3);

            for (int i = 0, n = peersContainer.getChildCount(); i < n; ++i)
                validatePeerView(peersContainer.getChildAt(i));
            return true;
        } catch (IllegalArgumentException err) {
            return false;
        }
    }

    void fillConfigFromForm() {
        // A new file or one without an [Interface] section gets that section, so the form's
        // interface values always have a place to be written.
        ConfigParser.ConfigSection section = configFile.findSection("[Interface]");
        if (section == null)
            section = configFile.addSection("[Interface]");

        saveField(section, "PrivateKey", privateKeyEdit);
        saveField(section, "Address", addressesEdit);
        saveField(section, "ListenPort", listenPortEdit);
        saveField(section, "DNS", dnsEdit);
        saveField(section, "MTU", mtuEdit);

        for (int i = 0, n = peersContainer.getChildCount(); i < n; ++i) {
            final View view = peersContainer.getChildAt(i);
            // The tag was set in addPeerView, and each child of peersContainer is such a peer
            // view.
            section = (ConfigParser.ConfigSection) view.getTag();

            saveField(section, "PublicKey", view.findViewById(R.id.edit_public_key));
            saveField(section, "PresharedKey", view.findViewById(R.id.edit_preshared_key));
            saveField(section, "AllowedIPs", view.findViewById(R.id.edit_allowed_ips));
            saveField(section, "Endpoint", view.findViewById(R.id.edit_endpoint));
            saveField(section, "PersistentKeepalive", view.findViewById(R.id.edit_persistent_keepalive));
        }
    }

    String checkConfigName() {
        // The name is trimmed before checking, so surrounding spaces are not part of the saved
        // name.
        final String name = configNameEdit.getText().toString().trim();

        String error = null;
        if (!isValidConfigName(name)) {
            error = "Bad config file name";
        } else if (!name.equals(originalName) && ConfigFiles.exists(this, name)) {
            error = "The config file " + name + " already exists";
        } else {
            return name;
        }
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        return null;
    }

    boolean saveConfig() {
        final String name = checkConfigName();
        if (name == null)
            return false;

        final String contents;
        // Raw text is written as typed; validateForm and the form fields are not consulted in this
        // mode.
        if (rawTextMode) {
            contents = ((EditText) findViewById(R.id.text)).getText().toString();
        } else {
            if (!validateForm())
                return false;
            fillConfigFromForm();
            contents = configFile.toString();
        }

        try {
            // The new file is written before the old one is deleted, so an IOException from write
            // leaves the original file in place.
            ConfigFiles.write(this, name, contents);
            // originalName is empty for a new config, which has nothing to rename or delete.
            if (!name.equals(originalName) && !originalName.isEmpty()) {
                final BrilaliaVpnService service = BrilaliaVpnService.getInstance();
                // A running service, if there is one, gets renameConfig with the old and new names
                // before the old file is deleted.
                if (service != null)
                    service.renameConfig(originalName, name);
                ConfigFiles.delete(this, originalName);
            }
        } catch (IOException e) {
            Toast.makeText(this, "Unable to save config file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
        Toast.makeText(this, "Config file " + name + " saved", Toast.LENGTH_SHORT).show();
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_to_left_exit, R.anim.left_to_right_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_editor);
        setSupportActionBar(findViewById(R.id.toolbar));

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        final Bundle extras = getIntent().getExtras();
        // The "file" extra is a filesystem path; without it a new config is created.
        final String fileName = extras != null ? extras.getString("file") : null;

        configNameEdit = findViewById(R.id.txt_config_name);

        privateKeyEdit = findViewById(R.id.txt_private_key);
        publicKeyText = findViewById(R.id.txt_public_key);
        generateKeyButton = findViewById(R.id.btn_generate);
        addressesEdit = findViewById(R.id.txt_addresses);
        listenPortEdit = findViewById(R.id.txt_listen_port);
        dnsEdit = findViewById(R.id.txt_dns_servers);
        mtuEdit = findViewById(R.id.txt_mtu);

        addPeerButton = findViewById(R.id.btn_add_peer);
        peersContainer = findViewById(R.id.peers_container);


        privateKeyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the shown public key on every change to the private key text.
                publicKeyText.setText(BrilaliaVpnService.getPublicKey(privateKeyEdit.getText().toString()));
            }
        });

        publicKeyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies whatever the public key label currently shows.
                clipboard.setPrimaryClip(ClipData.newPlainText("text", publicKeyText.getText()));
                Toast.makeText(ConfigEditorActivity.this, "Public Key copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        // tunnel
        generateKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privateKeyEdit.setText(BrilaliaVpnService.generatePrivateKey());
            }
        });

        // peer
        addPeerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The section is added to configFile first, and then its view is bound to it.
                addPeerView(configFile.addSection("[Peer]"));
            }
        });

        // Delete trash button
        {
            final Button button = findViewById(R.id.btn_remove_config);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ConfigEditorActivity.this);
                    builder.setTitle("Delete Configuration?");
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same listener serves both buttons; only the positive one deletes
                            // and closes.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                ConfigFiles.delete(ConfigEditorActivity.this, originalName);
                                finish();
                            }
                        }
                    };
                    builder.setPositiveButton("Delete", listener);
                    builder.setNegativeButton("Cancel", listener);
                    builder.show();
                }
            });
        }

        // raw text
        {
            final Button button = findViewById(R.id.btn_edit_text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching is refused unless the name passes checkConfigName, which shows its
                    // own toast.
                    if (checkConfigName() == null)
                        return;
                    findViewById(R.id.card_container).setVisibility(View.GONE);
                    findViewById(R.id.text_container).setVisibility(View.VISIBLE);
                    final EditText textEdit = findViewById(R.id.text);
                    // The form is copied into configFile first, so the text reflects the current
                    // edits and not only the loaded values.
                    fillConfigFromForm();
                    textEdit.setText(configFile.toString());
                    rawTextMode = true;
                }
            });
        }

        // Finally, we can parse the file
        try {
            // On a read failure the activity finishes before any field is filled.
            configFile = (fileName != null)
                    ? ConfigParser.parse(new BufferedReader(new FileReader(fileName)))
                    : ConfigParser.createNew();
        } catch (IOException e) {
            Log.e("brilalia", "Error parsing config file", e);
            Toast.makeText(this, "Unable to read config file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The name comes from the file's base name through ConfigFiles.configNameFromFileName. New
        // configs use "", which saveConfig treats as nothing to rename.
        originalName = fileName != null ? ConfigFiles.configNameFromFileName(new File(fileName).getName()) : "";
        configNameEdit.setText(originalName);

        ConfigParser.ConfigSection section = configFile.findSection("[Interface]");
        if (section != null) {
            privateKeyEdit.setText(section.get("PrivateKey", null));
            addressesEdit.setText(section.get("Address", null));
            listenPortEdit.setText(section.get("ListenPort", null));
            dnsEdit.setText(section.get("DNS", null));
            mtuEdit.setText(section.get("MTU", null));
        }

        for (final ConfigParser.ConfigSection peerSection : configFile.getPeers())
            addPeerView(peerSection);

        // These filters are attached after the loaded values are set, so they limit only later
        // edits of these two fields.
        privateKeyEdit.setFilters(base64KeyFilters());
        configNameEdit.setFilters(nameFilters());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_config_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_save) {
            // The result is ignored; on failure a toast has already been shown and the editor
            // stays open.
            saveConfig();
            return true;
        } else if (id == android.R.id.home) {
            // Home runs the back handling and then still falls through to super.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
