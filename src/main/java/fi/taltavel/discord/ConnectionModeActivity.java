/*
 * Lets the user choose between a direct connection and a proxy for the account being set up, then
 * moves on to login. The account being edited is the static AccountSelection.current, which
 * onCreate creates if absent. The radio group and gateway checkbox listeners write straight into
 * it as the user toggles them, while the proxy URL fields are copied in only when Continue passes
 * validation. populateFields runs after the listeners are attached, so checking the proxy option
 * also reveals the proxy panel.
 */
package fi.taltavel.discord;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

public class ConnectionModeActivity extends Activity {
    private View proxySettingsView;

    /**
     * The URL fields and the radio choice are set only when the account uses a proxy; otherwise
     * they keep what the layout gives them.
     */
    private void populateFields() {
        Account current = AccountSelection.current;
        
        if (current.useProxy) {
            ((RadioGroup)findViewById(R.id.modeSelection)).check(R.id.proxyOption);
            ((EditText)findViewById(R.id.apiUrlField)).setText(current.apiUrl);
            ((EditText)findViewById(R.id.gatewayUrlField)).setText(current.gatewayUrl);
            ((EditText)findViewById(R.id.cdnUrlField)).setText(current.cdnUrl);
        }
        
        ((CheckBox)findViewById(R.id.gatewayCheckBox)).setChecked(current.gatewayEnabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection);

        // An account carried over from an earlier screen is edited in place; a fresh Account is
        // made only when none is selected.
        if (AccountSelection.current == null) {
            AccountSelection.current = new Account();
        }

        proxySettingsView = findViewById(R.id.proxySettings);
        // The panel starts hidden and is shown only by the mode listener, so a direct-connection
        // account never displays the proxy fields.
        proxySettingsView.setVisibility(View.GONE);

        ((RadioGroup)findViewById(R.id.modeSelection)).setOnCheckedChangeListener(
        new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the proxy option counts as direct mode, and useProxy
                // changes at once, before Continue is pressed.
                AccountSelection.current.useProxy = checkedId == R.id.proxyOption;
                proxySettingsView.setVisibility(
                    AccountSelection.current.useProxy ? View.VISIBLE : View.GONE);
            }
        }); 

        ((CheckBox)findViewById(R.id.gatewayCheckBox)).setOnCheckedChangeListener(
        new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton group, boolean checked) {
                AccountSelection.current.gatewayEnabled = checked;
            }
        });

        // Must follow the listener setup: the check() inside fires the mode listener, which is
        // what makes the proxy panel visible for a proxy account.
        populateFields();

        ((Button)findViewById(R.id.continueButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In direct mode nothing is validated or copied, and the stored URLs are left as
                // they were.
                if (AccountSelection.current.useProxy) {
                    EditText apiUrlField     = (EditText)findViewById(R.id.apiUrlField);
                    EditText gatewayUrlField = (EditText)findViewById(R.id.gatewayUrlField);
                    EditText cdnUrlField     = (EditText)findViewById(R.id.cdnUrlField);

                    String apiUrl     = apiUrlField.getText().toString().trim();
                    String gatewayUrl = gatewayUrlField.getText().toString().trim();
                    String cdnUrl     = cdnUrlField.getText().toString().trim();
                    boolean error     = false;
                    
                    // Errors from an earlier attempt are cleared first, so only the current
                    // problems are shown.
                    apiUrlField.setError(null);
                    gatewayUrlField.setError(null);
                    cdnUrlField.setError(null);

                    if (apiUrl.length() == 0) {
                        apiUrlField.setError("API URL is required");
                        error = true;
                    }
                    // The gateway URL is required only while the gateway checkbox is on; an empty
                    // gateway field passes with it off and fails with it on.
                    if (AccountSelection.current.gatewayEnabled && gatewayUrl.length() == 0) {
                        gatewayUrlField.setError("Gateway URL is required for real-time chat");
                        error = true;
                    }
                    // CDN url is optional

                    if (error) return;

                    // The URLs are written only after every check passes, so a failed attempt
                    // leaves the account's stored values untouched.
                    AccountSelection.current.apiUrl     = apiUrl;
                    AccountSelection.current.gatewayUrl = gatewayUrl;
                    AccountSelection.current.cdnUrl     = cdnUrl;
                }

                // LoginActivity works on the same AccountSelection.current, so the choices made
                // here carry over without being put in the intent.
                Intent config = new Intent(v.getContext(), LoginActivity.class);
                startActivity(config);
            }
            });
    }
}
