/*
 * Signs an account in with email and password, or with a token typed in or read from a picked
 * file, then adds it to the saved accounts and returns to the account list. It works on the static
 * AccountSelection.current prepared by earlier screens. Network calls run on background threads
 * behind a progress dialog, and results return to the UI thread through runOnUiThread. Both ways
 * end in finishTokenLogin, which connects and then calls completeLogin; a password login answered
 * with an MFA challenge instead stores the ticket in AccountSelection and opens MfaActivity.
 */
package fi.taltavel.discord;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fi.taltavel.util.HexChars;
import json.JsonObject;

import java.util.Hashtable;

public class LoginActivity extends Activity {
    private EditText emailField, passwordField, tokenField;

    private void setupPasswordLogin() {
        emailField    = (EditText)findViewById(R.id.emailField);
        passwordField = (EditText)findViewById(R.id.passwordField);

        // A stored password is not shown, only a note that one exists; an empty password field
        // later falls back to it.
        if (AccountSelection.current != null) {
            if (AccountSelection.current.email != null)
                emailField.setText(AccountSelection.current.email);
            if (AccountSelection.current.password != null)
                findViewById(R.id.existingPasswordText).setVisibility(View.VISIBLE);
        }
        ((Button)findViewById(R.id.loginButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String email = emailField.getText().toString().trim();
                String password = passwordField.getText().toString();
                boolean error = false;

                emailField.setError(null);
                passwordField.setError(null);

                // Only the presence of "@" is checked: "user" is rejected, "a@b" is accepted.
                if (email.length() == 0) {
                    emailField.setError("Email address is required");
                    error = true;
                }
                else if (!email.contains("@")) {
                    emailField.setError("Invalid email address");
                    error = true;
                }
                // An empty field reuses the account's saved password; if there is none either, the
                // error below fires.
                if (password.length() == 0 && AccountSelection.current != null)
                    password = AccountSelection.current.password;

                if (password == null || password.length() == 0) {
                    passwordField.setError("Password is required");
                    error = true;
                }

                if (error) return;

                AccountSelection.current.email    = email;
                AccountSelection.current.password = password;

                loginWithPassword();                
            }
        });
    }

    /**
     * Takes any Context: with an Activity the final steps run on its UI thread and finish it,
     * otherwise they run on the calling thread. A connect failure is printed and rethrown for the
     * caller to report, and the dialog is dismissed here only on success.
     */
    static void finishTokenLogin(final Context context, final ProgressDialog dialog, final String token) throws ApiException {
        AccountSelection.current.token = token;

        try {
            // Connects before anything is saved, so a token that fails here is never added to the
            // stored accounts.
            AccountSelection.current.connect();
        }
        catch (ApiException e) {
            e.printStackTrace();
            throw e;
        }

        runOnContext(context, new Runnable() {
            public void run() {
                if (dialog != null) dialog.dismiss();

                completeLogin(context, token);
                if (context instanceof Activity) ((Activity)context).finish();
            }
        });
    }

    private static void runOnContext(Context context, Runnable runnable) {
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(runnable);
        }
        else {
            runnable.run();
        }
    }

    /**
     * Adds the account to AccountStore unless it is already there, clears the selection and saves
     * the config before opening the account list.
     */
    public static void completeLogin(Context context, String token) {
        AccountSelection.current.token = token;
        
        // The contains check keeps an account that logs in again from being added twice.
        if (!AccountStore.accounts.contains(AccountSelection.current)) {
            AccountStore.accounts.addElement(AccountSelection.current);
        }
        // Cleared before saving and navigating, so no later screen keeps editing the account that
        // was just stored.
        AccountSelection.current = null;
        AppConfig.save(context);

        Intent config = new Intent(context, AccountListActivity.class);
        config.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Ends all activities which are on top of this one (e.g. LoginActivity)
        context.startActivity(config);
    }

    private void loginWithToken(final String token) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Logging in...", true);

        new Thread() {
            public void run() {
                // Set before connect and reset to null on failure, so a rejected token is not left
                // on the account.
                AccountSelection.current.token = token;

                try {
                    AccountSelection.current.connect();
                    finishTokenLogin(LoginActivity.this, dialog, token);
                }
                catch (final ApiException e) {
                    AccountSelection.current.token = null;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            // If the activity was closed while the thread ran, no error is shown.
                            if (!isFinishing()) e.showError(LoginActivity.this);
                        }
                    });
                }
            }
        }.start();
    }

    private void setupTokenLogin() {
        tokenField             = (EditText)findViewById(R.id.tokenField);
        Button tokenLogin      = (Button)findViewById(R.id.tokenLoginButton);
        Button tokenFileImport = (Button)findViewById(R.id.tokenFileImportButton);

        if (AccountSelection.current != null)
            tokenField.setText(AccountSelection.current.token);

        tokenLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String token = tokenField.getText().toString().trim();

                if (token.length() == 0) {
                    tokenField.setError("Token is required");
                }
                else {
                    tokenField.setError(null);
                    loginWithToken(token);
                }
            }
        });
        tokenFileImport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 1 is what onActivityResult matches to recognise the picked token
                // file.
                startActivityForResult(new Intent(LoginActivity.this, FilePickerActivity.class), 1);
            }
        });
    }

    private void loginWithPassword() {
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Logging in...", true);

        new Thread() {
            public void run() {
                try {
                    Account account = AccountSelection.current;

                    // A fingerprint is fetched first; with the null default a missing field gives
                    // null, and the X-Fingerprint header is then left out.
                    final String fingerprint = 
                        ((JsonObject)account.get("/experiments?with_guild_experiments=true"))
                        .optString("fingerprint", null);

                    JsonObject body = new JsonObject();

                    body.put("login",             account.email);
                    body.put("password",          account.password);
                    body.put("undelete",          false);
                    // The casts give these null values a single type so the call resolves to one
                    // put overload.
                    body.put("login_source",      (Object)null);
                    body.put("gift_code_sku_id",  (Object)null);

                    Hashtable extraHeaders = new Hashtable();

                    if (fingerprint != null) {
                        extraHeaders.put("X-Fingerprint", fingerprint);
                    }

                    JsonObject response = (JsonObject)account.post("/auth/login", body, extraHeaders);
                    // An "mfa" response carries a ticket instead of a token; the ticket, login
                    // instance id and fingerprint are kept in AccountSelection for MfaActivity,
                    // and this activity stays open beneath it.
                    if (response.optBoolean("mfa", false)) {
                        AccountSelection.mfaTicket = response.getString("ticket");
                        AccountSelection.mfaLoginInstanceId = response.getString("login_instance_id");
                        AccountSelection.mfaFingerprint = fingerprint;

                        runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                if (!isFinishing())
                                    startActivity(new Intent(LoginActivity.this, MfaActivity.class));
                            }
                        });
                    }
                    else {
                        // A normal response goes straight to the same completion as a token login.
                        String token = response.getString("token");
                        finishTokenLogin(LoginActivity.this, dialog, token);
                    }
                }
                catch (final ApiException e) {
                    // The dialog is dismissed here because finishTokenLogin dismisses it only on
                    // success.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                            if (!isFinishing()) e.showError(LoginActivity.this);
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a picker result for request 1 that returned a file is handled; a cancelled picker
        // is ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                // The picked file is read through HexChars and trimmed, so a trailing newline in
                // the file does not end up in the token.
                String token = HexChars.toText(HexChars.readAll(
                    getContentResolver().openInputStream(data.getData()))).trim();
                if (token == null || token.length() == 0) {
                    Toast.makeText(this, "Token file is empty", Toast.LENGTH_LONG).show();
                }
                else {
                    loginWithToken(token);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // Any failure while reading, such as a file that cannot be opened, is wrapped in
                // an ApiException and shown the same way as login errors.
                new ApiException(e).showError(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        // Both login forms are on one layout and set up together, so either can be used.
        setupPasswordLogin();
        setupTokenLogin();
    }
}
