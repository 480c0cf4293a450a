/*
 * Dialog that collects a one-time code or password and hands it to a CodeSubmitListener. A single
 * int mode packs two fields: the low byte picks the keyboard input type and the next byte picks an
 * error message to show. Pressing Enter, the IME Done action or the submit button each call
 * submitCode, which passes on the text and dismisses the dialog.
 */
package com.brilalia.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TotpDialog extends Dialog {
    private int mode;
    private CodeSubmitListener listener;
    EditText codeField;
    TextView errorText;
    /**
     * Indexed by error code minus one, so code 0 shows no message.
     */
    private static final String[] errorMessages = {
        "Code Not Accepted. Please try again.",
        "Incorrect code. Please try again.",
        "Account locked.",
        "Rate limited. Please wait 30 seconds."};

    TotpDialog(Activity context, int mode) {
        super(context);
        this.mode = mode;
    }

    public void submitCode() {
        // The listener must be set through setListener before any submission, since it is used
        // without a null check.
        listener.onCodeSubmitted(codeField.getText().toString());
        dismiss();
    }

    void setListener(CodeSubmitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_totp);
        codeField = findViewById(R.id.totp_text);
        errorText = findViewById(R.id.error);
        int inputType;
        // Low byte: 2 gives masked text, 3 to 5 numeric entry, any other value plain text.
        switch (mode & 0xff) {
            case 2: inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD; break;
            case 3: case 4: case 5: inputType = InputType.TYPE_CLASS_NUMBER; break;
            default: inputType = InputType.TYPE_CLASS_TEXT; break;
        }
        codeField.setInputType(inputType);
        codeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A key press delivers both down and up events; acting on up alone submits once
                // per press.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitCode();
                    return true;
                }
                return false;
            }
        });
        codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitCode();
                    return true;
                }
                return false;
            }
        });

        // For example, mode 0x0203 gives numeric input (low byte 3) and error code 2, the second
        // message.
        int errorCode = (mode >> 8) & 0xff;
        // Codes outside 1 to 4 leave the error view with its layout-defined visibility.
        if (errorCode >= 1 && errorCode <= errorMessages.length) {
            errorText.setText(errorMessages[errorCode - 1]);
            errorText.setVisibility(View.VISIBLE);
        }
        Button submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });
    }

    interface CodeSubmitListener {
        void onCodeSubmitted(String code);
    }
}
