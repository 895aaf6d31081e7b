package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Picks a file (or, with "selectDirectories" or "showFoldersOnly", a directory) on the device.
 * It starts at the path of "selectedFile" and returns the chosen path under the same extra.
 */
public class FilePickerActivity extends Activity {

    private File directory;
    private boolean selectDirectories;
    private boolean foldersOnly;
    private final ArrayList<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_picker_activity);

        Intent intent = getIntent();
        foldersOnly = intent.getBooleanExtra("showFoldersOnly", false);
        selectDirectories = foldersOnly || intent.getBooleanExtra("selectDirectories", false);

        pathTextView = (TextView) findViewById(R.id.current_path_text_view);
        ListView listView = (ListView) findViewById(R.id.file_list_view);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    showDirectory(file);
                } else {
                    finishWith(file);
                }
            }
        });

        View selectButton = findViewById(R.id.select_directory_button);
        selectButton.setVisibility(selectDirectories ? View.VISIBLE : View.GONE);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(directory);
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        showDirectory(startDirectory(intent.getStringExtra("selectedFile")));
    }

    private static File startDirectory(String selectedFile) {
        if (selectedFile != null && selectedFile.trim().length() > 0) {
            File file = new File(extractPath(selectedFile));
            while (file != null && !file.isDirectory()) {
                file = file.getParentFile();
            }
            if (file != null) {
                return file;
            }
        }
        return Environment.getExternalStorageDirectory();
    }

    /** Lists the directory: the parent entry first, then directories and files by name. */
    public void showDirectory(File dir) {
        directory = dir;
        pathTextView.setText(dir.getAbsolutePath());
        entries.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                if (file.isDirectory() || !foldersOnly) {
                    entries.add(file);
                }
            }
        }
        File parent = dir.getParentFile();
        if (parent != null) {
            entries.add(0, parent);
        }
        adapter.clear();
        for (File file : entries) {
            if (file.equals(parent)) {
                adapter.add(getString(R.string.parent_directory));
            } else {
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }

    private void finishWith(File file) {
        setResult(RESULT_OK, new Intent().putExtra("selectedFile", file.getAbsolutePath()));
        finish();
    }

    /** The file path of a field's text: the text itself, or the path of a file: URI. */
    public static String extractPath(String text) {
        String trimmed = text.trim();
        if (trimmed.startsWith("file:")) {
            String path = Uri.parse(trimmed).getPath();
            return path == null ? "" : path;
        }
        return trimmed;
    }
}
