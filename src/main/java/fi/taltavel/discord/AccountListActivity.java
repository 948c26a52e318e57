/*
 * Shows the saved accounts in AccountStore.accounts as a list of names, or an empty-state text
 * when there are none. Tapping a row selects that account, saves the config and replaces this
 * screen with MainActivity. The context menu either hands the account to ConnectionModeActivity
 * through the static AccountSelection.current or asks before removing it, and the add button puts
 * a fresh Account in that same static slot. An options-menu entry sends an HTTP request over
 * TlsConnection on a worker thread and shows the raw reply, or the error, in a dialog.
 */
package fi.taltavel.discord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import fi.taltavel.util.HexChars;
import fi.taltavel.crypto.TlsConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * An activity that lists all created account profiles, and allows adding a new profile
 * or editing/deleting an existing profile.
 */
public class AccountListActivity extends Activity {

    /**
     * Assigned in onCreate before the first refreshList call, which relies on it being set.
     */
    private ListView listView;

    /** Refreshes the account list on the screen */
    private void refreshList() {
        View noAccountsText = findViewById(R.id.noAccountsText);

        // With an empty store the list is hidden rather than given an empty adapter.
        if(AccountStore.accounts.size() == 0) {
            listView.setVisibility(View.GONE);
            noAccountsText.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            noAccountsText.setVisibility(View.GONE);

            ArrayList<String> list = new ArrayList<String>();

            // Rows are built in store order, so a row's position is the index into
            // AccountStore.accounts that the click, edit and delete handlers use.
            for(int i = 0; i < AccountStore.accounts.size(); i++) {
                Account account = AccountStore.accounts.elementAt(i);
                try {
                    list.add(account.getName());
                } catch(ApiException e) {
                    e.printStackTrace();
                    list.add("(unknown)");
                }
            }
            // A new adapter replaces the old one on every refresh instead of updating it in place.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, list);

            listView.setAdapter(adapter);
        }
    }

    /** Asks the user to confirm deleting the specified account. */
    private void confirmDelete(int position) {
        // The Account object is captured rather than the position, so the confirm handler removes
        // it by lookup when it runs, not by a possibly stale index.
        final Account account = AccountStore.accounts.elementAt(position);

        String name;
        try {
            name = account.getName();
        } catch(ApiException e) {
            e.printStackTrace();
            name = "(unknown)";
        }

        new AlertDialog.Builder(this)
            .setTitle(R.string.delete_account)
            .setMessage(getResources().getString(R.string.account_delete_warning, name))
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int whichButton) {
                    // Remove, persist, then rebuild the rows so the list positions match the
                    // shortened store again.
                    AccountStore.accounts.removeElement(account);
                    AppConfig.save(AccountListActivity.this);
                    refreshList();
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .show();
    }

    private void testTls() {
        // Shared between the worker thread and the UI runnable; it is also passed to
        // TlsConnection, and its whole content becomes the dialog text.
        final StringBuffer output = new StringBuffer();

        Toast.makeText(this, "Testing TLS...", Toast.LENGTH_SHORT).show();

        // Network work runs off the UI thread; the dialog is posted back with runOnUiThread
        // because it must be built on the UI thread.
        new Thread() {
            public void run() {
                TlsConnection tls = new TlsConnection(output);
                try {
                    tls.connect("discord.com", 8443);

                    InputStream in = tls.getInputStream();
                    OutputStream out = tls.getOutputStream();

                    // "Connection: close" asks the server to end the connection after replying, so
                    // the response ends with the stream that readAll consumes.
                    out.write(HexChars.stringToBytes(
                        "GET / HTTP/1.1\r\n" +
                        "Host: discord.com\r\n" +
                        "User-Agent: TinyTLS/1.0\r\n" +
                        "Connection: close\r\n\r\n"
                    ));
                    
                    byte[] res = HexChars.readAll(in);
                    output.append(HexChars.toText(res));
                } catch(Exception e) {
                    output.append("TLS FAILED: " + e);
                    e.printStackTrace();
                } finally {
                    // Runs on both the success and the failure path, before the dialog is posted.
                    tls.close();
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(AccountListActivity.this)
                            .setTitle("TLS test")
                            .setMessage(output.toString())
                            .setPositiveButton("Close", null)
                            .show();
                    }
                });
            }
        }.start();

    }

    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        // info.position follows the adapter order, which matches AccountStore.accounts.
        switch(item.getItemId()) {
            case R.id.accountEdit:
                // Set account to edit
                AccountSelection.current =
                    AccountStore.accounts.elementAt(info.position);
                
                // AccountSelection.current is set before the activity starts.
                Intent intent = new Intent(this, ConnectionModeActivity.class);
                startActivity(intent);
                return true;
            
            case R.id.accountDelete:
                // Nothing is removed yet; deletion happens only if the dialog is confirmed.
                confirmDelete(info.position);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        ActivityHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts);

        // Clear the selected account
        AccountStore.setSelected(-1);
        // Persists the cleared selection at once, so the saved config no longer points at an
        // account while this list is showing.
        AppConfig.save(this);

        listView = (ListView)findViewById(R.id.accountList);
        // Long presses on rows open the R.menu.account_list context menu inflated in
        // onCreateContextMenu.
        registerForContextMenu(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AccountStore.setSelected(position);
                AppConfig.save(view.getContext());

                Intent intent = new Intent(view.getContext(), MainActivity.class);
                startActivity(intent);
                // The list is finished so going back from MainActivity does not return here.
                finish();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed, which lets the registered
                // context menu open.
                return false;
            }
        });
        refreshList();
        
        Button addAccountButton = (Button)findViewById(R.id.addAccountButton);
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike editing, no stored account is referenced and nothing is added to
                // AccountStore.accounts here.
                AccountSelection.current = new Account();

                Intent intent = new Intent(v.getContext(), ConnectionModeActivity.class);
                startActivity(intent);
            }
        });
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.account_list, menu);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the value onOptionsItemSelected matches to start testTls.
        menu.add(0, 0, 0, "Test TLS");
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 0:
                testTls();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
