package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks a file (or, with "selectDirectories", a directory) on a server, as FilePickerActivity does
 * on the device. It starts at the directory of "selectedFile" and returns the chosen path under the
 * same extra. Subclasses list a directory of their server.
 */
public abstract class RemoteFilePickerActivity extends Activity {

    /** One listed name and whether it is a directory. */
    protected static class Entry {
        final String name;
        final boolean directory;

        public Entry(String name, boolean directory) {
            this.name = name;
            this.directory = directory;
        }
    }

    private String directory;
    /**
     * Row for row the same order as the adapter. A null at index 0 stands for the parent directory
     * row.
     */
    private final ArrayList<Entry> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathTextView;

    /**
     * Adds the entries of the directory at path and returns the directory's path; for a path that
     * is no directory (a selected file) the parent directory is listed.
     */
    protected abstract String list(String path, List<Entry> entries) throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_picker_activity);

        boolean selectDirectories = getIntent().getBooleanExtra("selectDirectories", false);
        pathTextView = (TextView) findViewById(R.id.current_path_text_view);
        ListView listView = (ListView) findViewById(R.id.file_list_view);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Entry entry = entries.get(position);
                // A null entry is the parent row.
                if (entry == null) {
                    showDirectory(parentOf(directory));
                } else if (entry.directory) {
                    showDirectory(join(directory, entry.name));
                } else {
                    finishWith(join(directory, entry.name), false);
                }
            }
        });

        View selectButton = findViewById(R.id.select_directory_button);
        selectButton.setVisibility(selectDirectories ? View.VISIBLE : View.GONE);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first listing finishes, directory is still null.
                finishWith(directory, true);
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        String selectedFile = getIntent().getStringExtra("selectedFile");
        // Only an absolute path is used as the start, after trimming. " /a/b.txt " starts at
        // /a/b.txt, and anything else starts at "/".
        showDirectory(selectedFile != null && selectedFile.trim().startsWith("/") ? selectedFile.trim() : "/");
    }

    /** Lists the path in the background, then shows the parent entry first, directories, then files. */
    public void showDirectory(final String path) {
        new BackgroundTask2<String>() {

            // Each task fills its own list. Whichever listing finishes last is what stays on
            // screen.
            private final ArrayList<Entry> listed = new ArrayList<>();

            @Override
            public String doInBackground() throws Exception {
                return list(path, listed);
            }

            @Override
            protected void onFinished() {
                try {
                    show(getResult(), listed);
                } catch (Exception e) {
                    // On failure the previous directory and rows stay as they were.
                    Toast.makeText(RemoteFilePickerActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }.start();
    }

    private void show(String dir, List<Entry> listed) {
        // The directory returned by list, not the path asked for. For a selected file, this is its
        // parent.
        directory = dir;
        pathTextView.setText(dir);
        // Directories come first, then names in case-insensitive order.
        Collections.sort(listed, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                if (a.directory != b.directory) {
                    return a.directory ? -1 : 1;
                }
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        entries.clear();
        // The root gets no parent row.
        if (!"/".equals(dir)) {
            entries.add(null);
        }
        adapter.clear();
        for (Entry entry : listed) {
            // "." and ".." are dropped, because the parent row already covers going up.
            if (!".".equals(entry.name) && !"..".equals(entry.name)) {
                entries.add(entry);
            }
        }
        for (Entry entry : entries) {
            adapter.add(entry == null ? getString(R.string.parent_directory) : entry.directory ? entry.name + "/" : entry.name);
        }
    }

    protected static String join(String dir, String name) {
        // join("/", "a") gives "/a", and join("/a", "b") gives "/a/b".
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    protected static String parentOf(String path) {
        String parent = PathUtils.getParentPath(path);
        // A null or empty parent means the path is at the top, so "/" is used.
        return parent == null || parent.length() == 0 ? "/" : parent;
    }

    private void finishWith(String path, boolean isDirectory) {
        // The result goes back under the same "selectedFile" extra that set the start.
        setResult(RESULT_OK, new Intent().putExtra("selectedFile", path).putExtra("is_directory", isDirectory));
        finish();
    }
}
