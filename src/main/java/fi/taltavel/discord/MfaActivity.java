/*
 * Takes a one-time code and posts it to /auth/mfa/totp on a background thread, together with the
 * ticket, login instance id and optional fingerprint read from static fields of AccountSelection.
 * Those fields must be filled before this activity opens. On success the returned token and the
 * progress dialog go to LoginActivity.finishTokenLogin. An ApiException dismisses the dialog on
 * the UI thread and shows the error.
 */
package fi.taltavel.discord;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import json.JsonObject;

import java.util.Hashtable;

/**
 * Second step of a password login for a user with multi-factor authentication: takes the code and
 * exchanges it, with the ticket LoginActivity got, for the token.
 */
public class MfaActivity extends Activity {
    /**
     * Read on each tap and trimmed there; also carries the validation error.
     */
    private EditText codeField;

    private void verify(final String code) {
        // On success this dialog is handed to finishTokenLogin; only the ApiException path
        // dismisses it here.
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Logging in...", true);

        // The request blocks, so it runs off the UI thread.
        new Thread() {
            public void run() {
                try {
                    JsonObject body = new JsonObject();
                    body.put("code", code);
                    body.put("ticket", AccountSelection.mfaTicket);
                    body.put("login_instance_id", AccountSelection.mfaLoginInstanceId);

                    // Header name to value; X-Fingerprint is sent only when a fingerprint was kept
                    // from the first login step.
                    Hashtable extraHeaders = new Hashtable();
                    if (AccountSelection.mfaFingerprint != null) {
                        extraHeaders.put("X-Fingerprint", AccountSelection.mfaFingerprint);
                    }
                    JsonObject response = (JsonObject)AccountSelection.current.post("/auth/mfa/totp", body, extraHeaders);

                    LoginActivity.finishTokenLogin(MfaActivity.this, dialog, response.getString("token"));
                }
                catch (final ApiException e) {
                    // Views may only be touched on the UI thread, so the dismissal and error
                    // display are posted there.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            // Skips the error when the activity is already closing, so nothing is
                            // shown over a window that is going away.
                            if (!isFinishing()) e.showError(MfaActivity.this);
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before the layout is inflated, so the
        // views pick it up.
        ActivityHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mfa);

        codeField = (EditText)findViewById(R.id.mfaCodeField);

        ((Button)findViewById(R.id.mfaVerifyButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimmed, so a code of only spaces counts as empty and is never sent.
                String code = codeField.getText().toString().trim();

                if (code.length() == 0) {
                    codeField.setError("Code is required");
                }
                else {
                    // Clears an error left by an earlier empty tap before the request starts.
                    codeField.setError(null);
                    verify(code);
                }
            }
        });
    }
}
