/*
 * Browses external storage and returns the file the user taps to the calling activity as a file
 * URI with RESULT_OK. listDirectory rebuilds the entries list and the adapter together, so row i
 * in the list view is entries.get(i), which the click listener relies on. Back climbs one level at
 * a time until the storage root, where it cancels and finishes instead.
 */
package fi.taltavel.discord;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FilePickerActivity extends Activity {
    /**
     * The directory on screen; it changes only when a listing succeeds, so a failed listing keeps
     * the old view.
     */
    private File currentDir;
    /**
     * Files behind the rows, in display order: the parent entry if any, then directories, then
     * files.
     */
    private ArrayList<File> entries;
    private ArrayAdapter<String> adapter;
    private ListView fileListView;
    
    private void listDirectory(File dir) {
        // A missing or unreadable target only shows a toast; currentDir and the list stay
        // unchanged.
        if (dir == null || !dir.isDirectory() || !dir.canRead()) {
            Toast.makeText(this, "Cannot read this directory", Toast.LENGTH_SHORT).show();
            return;
        }
        File[] fileList = dir.listFiles();
        // listFiles can still return null for a directory that passed the checks above, such as on
        // an I/O error.
        if (fileList == null) {
            Toast.makeText(this, "Unable to list directory contents", Toast.LENGTH_SHORT).show();
            return;
        }
        int i;
        currentDir = dir;
        setTitle(dir.getAbsolutePath());
        
        entries.clear();
        ArrayList<File> dirs = new ArrayList<File>();
        ArrayList<File> files = new ArrayList<File>();

        for (i = 0; i < fileList.length; i++) {
            // Unreadable directories and entries that are neither directory nor file are left out
            // of the listing.
            if ( fileList[i].isDirectory() && fileList[i].canRead())
                dirs.add(fileList[i]);
            else if (fileList[i].isFile())
                files.add(fileList[i]);
        }
	
        // Names compare ignoring case, so "apple", "Banana", "cherry" sort in that order rather
        // than with Banana first.
        Comparator comparator = new Comparator() {
            public int compareFiles(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
            public int compare(Object a, Object b) {
                return compareFiles((File)a, (File)b);
            }
        };
        Collections.sort(dirs, comparator);
        Collections.sort(files, comparator);
        
        // Add parent (../) to entries[]
        File parent = currentDir.getParentFile();
        // No parent entry is added at the storage root, so the list gives no way above it.
        if (parent != null && !currentDir.getAbsolutePath().equals(
            Environment.getExternalStorageDirectory().getAbsolutePath()))
            entries.add(parent);
        
        entries.addAll(dirs);
        entries.addAll(files);

        adapter.clear();
        for (i = 0; i < entries.size(); i++) {
            File f = entries.get(i);
            String name = f.getName();
            if (f.isDirectory()) {
                name = name + "/";
                // Show the parent directory as ../
                if (parent != null && f.getAbsolutePath().equals(parent.getAbsolutePath()))
                    name = "../";
            }
            adapter.add(name);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * At the root, or before any directory was listed, back cancels the picker; elsewhere it lists
     * the parent, and if that cannot be read listDirectory only toasts and the view stays put.
     */
    public void onBackPressed() {
        if (currentDir != null && !currentDir.getAbsolutePath().equals(
            Environment.getExternalStorageDirectory().getAbsolutePath())) 
        {
            listDirectory(currentDir.getParentFile());
        }
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_picker);

        fileListView = (ListView)findViewById(R.id.filePicker);
        entries = new ArrayList<File>();
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        fileListView.setAdapter(adapter);
        
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on entries and the adapter sharing one order; a directory is listed in
                // place, a file ends the picker.
                File clicked = entries.get(position);
                if (clicked.isDirectory()) {
                    listDirectory(clicked); 
                }
                else if (clicked.isFile()) {
                    Intent result = new Intent();
                    // The file goes back as a file URI, which LoginActivity opens through its
                    // content resolver.
                    result.setData(Uri.fromFile(clicked));
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });

        listDirectory(Environment.getExternalStorageDirectory());
    }

    
    /**
     * The back key is consumed and routed to onBackPressed, so it moves up a level instead of
     * getting the default key handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            {
                onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
