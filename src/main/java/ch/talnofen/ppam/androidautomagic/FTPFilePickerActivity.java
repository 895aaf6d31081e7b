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

import ch.talnofen.ppam.androidautomagic.model.FtpProtocol;
import ch.talnofen.ppam.androidautomagic.model.PrivacyMode;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.PathUtils;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Picks a file (or, with "selectDirectories", a directory) on an FTP server. The connection comes
 * from the extras "protocol", "server", "port", "username", "control_encoding", "verifyCertificates"
 * and "protType"; the password from {@link #password}, set by the caller just before the start.
 * It starts at the directory of "selectedFile" and returns the chosen path under the same extra.
 */
public class FTPFilePickerActivity extends Activity {

    /** The password for the next start; kept out of the intent. */
    public static String password;

    private String directory;
    private boolean selectDirectories;
    private final ArrayList<FTPFile> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_picker_activity);

        Intent intent = getIntent();
        selectDirectories = intent.getBooleanExtra("selectDirectories", false);

        pathTextView = (TextView) findViewById(R.id.current_path_text_view);
        ListView listView = (ListView) findViewById(R.id.file_list_view);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FTPFile file = entries.get(position);
                String path = file == null ? parentOf(directory) : join(directory, file.getName());
                if (file == null || file.isDirectory()) {
                    showDirectory(path);
                } else {
                    finishWith(path);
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

        String selectedFile = intent.getStringExtra("selectedFile");
        String start = "/";
        if (selectedFile != null && selectedFile.trim().startsWith("/")) {
            start = selectedFile.trim();
        }
        showDirectory(start);
    }

    /**
     * Lists the path on the server; when it is no directory (a selected file), its parent is listed.
     */
    public void showDirectory(final String path) {
        final Intent intent = getIntent();
        new BackgroundTask2<String>() {

            private FTPFile[] files;

            @Override
            public String doInBackground() throws IOException {
                FTPClient client = connect(intent);
                try {
                    String dir = path;
                    if (!client.changeWorkingDirectory(dir)) {
                        dir = parentOf(path);
                        if (!client.changeWorkingDirectory(dir)) {
                            throw new IOException(getString(R.string.could_not_change_to_directory, dir));
                        }
                    }
                    files = client.listFiles();
                    return dir;
                } finally {
                    try {
                        client.logout();
                    } catch (IOException ignored) {
                        // the listing is complete
                    }
                    client.disconnect();
                }
            }

            @Override
            protected void onFinished() {
                try {
                    show(getResult(), files);
                } catch (Exception e) {
                    Toast.makeText(FTPFilePickerActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }.start();
    }

    private static FTPClient connect(Intent intent) throws IOException {
        FtpProtocol protocol = FtpProtocol.fromValue(String.valueOf(intent.getStringExtra("protocol")));
        boolean verifyCertificates = intent.getBooleanExtra("verifyCertificates", true);
        FTPClient client;
        if (protocol == FtpProtocol.FTP) {
            client = new FTPClient();
        } else {
            FTPSClient ftpsClient = new FTPSClient(protocol == FtpProtocol.FTPS);
            ftpsClient.setTrustManager(!verifyCertificates ? TrustManagerUtils.getAcceptAllTrustManager() : null);
            client = ftpsClient;
        }
        String controlEncoding = intent.getStringExtra("control_encoding");
        if (controlEncoding != null && controlEncoding.length() > 0) {
            client.setControlEncoding(controlEncoding);
        }
        Object port = intent.getExtras() == null ? null : intent.getExtras().get("port");
        client.connect(intent.getStringExtra("server"), port == null ? 21 : Integer.parseInt(String.valueOf(port).trim()));
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            client.disconnect();
            throw new IOException(client.getReplyString());
        }
        if (!client.login(intent.getStringExtra("username"), password)) {
            client.disconnect();
            throw new IOException(client.getReplyString());
        }
        client.setFileType(FTPClient.BINARY_FILE_TYPE);
        client.enterLocalPassiveMode();
        if (client instanceof FTPSClient && PrivacyMode.fromCode(String.valueOf(intent.getStringExtra("protType"))) != PrivacyMode.CLEAR) {
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT(PrivacyMode.PRIVATE.getCode());
        }
        return client;
    }

    /** Shows the listing: the parent entry first, then directories and files by name. */
    private void show(String dir, FTPFile[] files) {
        directory = dir;
        pathTextView.setText(dir);
        entries.clear();
        if (files != null) {
            Arrays.sort(files, new Comparator<FTPFile>() {
                @Override
                public int compare(FTPFile a, FTPFile b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (FTPFile file : files) {
                if (!".".equals(file.getName()) && !"..".equals(file.getName())) {
                    entries.add(file);
                }
            }
        }
        if (!"/".equals(dir)) {
            entries.add(0, null);
        }
        adapter.clear();
        for (FTPFile file : entries) {
            if (file == null) {
                adapter.add(getString(R.string.parent_directory));
            } else {
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }

    private static String join(String dir, String name) {
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    private static String parentOf(String path) {
        String parent = PathUtils.getParentPath(path);
        return parent == null || parent.length() == 0 ? "/" : parent;
    }

    private void finishWith(String path) {
        setResult(RESULT_OK, new Intent().putExtra("selectedFile", path));
        finish();
    }
}
