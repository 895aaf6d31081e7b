package ch.talnofen.ppam.androidautomagic;

import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.model.FtpProtocol;
import ch.talnofen.ppam.androidautomagic.model.PrivacyMode;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

import java.io.IOException;
import java.util.List;

/**
 * Picks a file (or, with "selectDirectories", a directory) on an FTP server. The connection comes
 * from the extras "protocol", "server", "port", "username", "control_encoding", "verifyCertificates"
 * and "protType"; the password from {@link #password}, set by the caller just before the start.
 * It starts at the directory of "selectedFile" and returns the chosen path under the same extra.
 */
public class FTPFilePickerActivity extends RemoteFilePickerActivity {

    /** The password for the next start; kept out of the intent. */
    public static String password;

    @Override
    protected String list(String path, List<Entry> entries) throws IOException {
        FTPClient client = connect(getIntent());
        try {
            String dir = path;
            if (!client.changeWorkingDirectory(dir)) {
                dir = parentOf(path);
                if (!client.changeWorkingDirectory(dir)) {
                    throw new IOException(getString(R.string.could_not_change_to_directory, dir));
                }
            }
            for (FTPFile file : client.listFiles()) {
                entries.add(new Entry(file.getName(), file.isDirectory()));
            }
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

    private static FTPClient connect(Intent intent) throws IOException {
        FtpProtocol protocol = FtpProtocol.fromValue(String.valueOf(intent.getStringExtra("protocol")));
        boolean verifyCertificates = intent.getBooleanExtra("verifyCertificates", true);
        FTPClient client;
        if (protocol == FtpProtocol.FTP) {
            client = new FTPClient();
        } else {
            FTPSClient ftpsClient = new FTPSClient(protocol == FtpProtocol.FTPS);
            ftpsClient.setTrustManager(!verifyCertificates ? TrustManagerUtils.getAcceptAllTrustManager() : null);
            if (verifyCertificates) {
                ftpsClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            }
            client = ftpsClient;
        }
        String controlEncoding = intent.getStringExtra("control_encoding");
        if (controlEncoding != null && controlEncoding.length() > 0) {
            client.setControlEncoding(controlEncoding);
        }
        Object port = intent.getExtras() == null ? null : intent.getExtras().get("port");
        client.connect(intent.getStringExtra("server"), port == null ? 21 : Integer.parseInt(String.valueOf(port).trim()));
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            IOException refused = new IOException(client.getReplyString());
            client.disconnect();
            throw refused;
        }
        if (!client.login(intent.getStringExtra("username"), password)) {
            IOException refused = new IOException(client.getReplyString());
            client.disconnect();
            throw refused;
        }
        client.setFileType(FTPClient.BINARY_FILE_TYPE);
        client.enterLocalPassiveMode();
        if (client instanceof FTPSClient && PrivacyMode.fromCode(String.valueOf(intent.getStringExtra("protType"))) != PrivacyMode.CLEAR) {
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT(PrivacyMode.PRIVATE.getCode());
        }
        return client;
    }
}
