/*
 * Helps the user fill in a MAC address from a host name or IP address. A dialog, prefilled with a
 * local address, collects the host. A BackgroundTask resolves the host, pings it once, reads
 * `/proc/net/arp` and collects the MAC addresses listed for that IP. When the task finishes, it
 * writes the first MAC into the target field or shows an error dialog. The task keeps the ping
 * process in a field so that cancelling can destroy it.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.StreamCollector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains a collection of methods to show widgets that help the user to enter a MAC address 
 */
public final class MacAddressDialogs {
    private static final Logger logger = Logger.getLogger(MacAddressDialogs.class.getName());
    /**
     * Matches a line containing six colon-separated pairs of word characters. Group 1 is that
     * address.
     */
    private static final Pattern macPattern = Pattern.compile(".*(\\w{2}:\\w{2}:\\w{2}:\\w{2}:\\w{2}:\\w{2}).*");

    private MacAddressDialogs() {
    }

    public static void showHostAddressDialog(final Activity context, String localIP, final EditText result) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.enter_host_address_title);

        if (localIP.endsWith(".255")) {
            localIP = localIP.substring(0, localIP.length() - 3);
        }

        final String defaultLocalIP = localIP;
        LayoutInflater inflater = context.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.simple_edit_dialog, null);
        final EditText input = (EditText) dialogView.findViewById(R.id.edit_text);
        input.requestFocus();
        input.setText(defaultLocalIP);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        alert.setView(dialogView);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                lookupMacAddress(context, value, result);
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.setCancelable(true);
        final AlertDialog alertDialog = alert.create();
        // A freshly created dialog is expected to have a window, and Preconditions enforces this
        // before the soft keyboard is forced visible.
        Preconditions.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();
        // The text was set before the dialog was shown. This call places the cursor after the
        // prefilled address.
        input.setSelection(input.getText().length());
    }

    /**
     * Runs the lookup off the UI thread, with a progress message, and delivers the result to
     * onFinished.
     */
    private static void lookupMacAddress(final Activity context, final String host, final EditText macAddressEditText) {
        BackgroundTask backgroundTask = new BackgroundTask(context, context.getString(R.string.progress_please_wait_message), true) {
            // Set once the ping starts, and read by onCancelled. It stays null if cancellation
            // happens before exec.
            public Process p;

            @Override
            public Object doInBackground() throws IOException, InterruptedException {
                return runArpLookup();
            }

            public ArrayList<String> runArpLookup() throws IOException, InterruptedException {
                InetAddress address = InetAddress.getByName(host);
                // The numeric form is used both in the ping command and to match the first column
                // of the ARP table. A host name typed by the user therefore still matches its ARP
                // rows.
                String ip = address.getHostAddress();

                // a ping fills the ARP cache for the host
                p = Runtime.getRuntime().exec(new String[]{"sh", "-c", "ping -c 1 " + ip}, null, null);

                // Both output streams are read by collectors started before waitFor. A child
                // process whose pipes are not read can block once they fill.
                StreamCollector inputStreamCollector = new StreamCollector(p.getInputStream());
                StreamCollector errorStreamCollector = new StreamCollector(p.getErrorStream());
                inputStreamCollector.start();
                errorStreamCollector.start();
                inputStreamCollector.getOutput();
                errorStreamCollector.getOutput();

                p.waitFor();

                ArrayList<String> macList = new ArrayList<>();

                BufferedReader reader = new BufferedReader(new InputStreamReader(new VirtualFile("/proc/net/arp").openInputStream()));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Only rows whose first whitespace-separated column equals the IP are
                        // checked. Any header row or rows for other hosts fall through.
                        if (line.split("\\s+")[0].equals(ip)) {
                            Matcher m = macPattern.matcher(line);
                            if (m.matches()) {
                                String mac = m.group(1);
                                macList.add(mac);
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Found MAC " + mac + " for host '" + host + "' and IP " + ip);
                                }
                            }
                        }
                    }
                } finally {
                    // The reader is closed whether or not reading fails.
                    FileUtils.closeQuietly(reader);
                }

                return macList;
            }

            @Override
            public void onCancelled() {
                if (p != null) {
                    try {
                        p.destroy();
                    } catch (Exception ex) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, " Could not destroy process", ex);
                        }
                    }
                }
            }

            @Override
            protected void onFinished() {
                try {
                    // lets the compiler accept the UnknownHostException handler below
                    if (false) {
                        throw (UnknownHostException) null;
                    }
                    //noinspection unchecked
                    ArrayList<String> foundMacs = (ArrayList<String>) getResult();
                    // A null result, an empty list or an all-zero first entry all lead to the
                    // error dialog. Otherwise only the first MAC is written, and any later matches
                    // are ignored.
                    if ((foundMacs == null) || foundMacs.isEmpty() || foundMacs.get(0).equals("00:00:00:00:00:00")) {
                        showMacNotFoundError(context, host);
                    } else {
                        macAddressEditText.setText(foundMacs.get(0));
                    }
                } catch (UnknownHostException ex) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Could not lookup mac for host " + host + ", unknown host.");
                    }
                    showMacNotFoundError(context, host);
                } catch (Throwable ex) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not lookup mac for host " + host, ex);
                    }
                    showMacNotFoundError(context, host);
                }
            }
        };

        backgroundTask.execute();
    }

    /**
     * The message text is formatted with the host exactly as the user typed it.
     */
    private static void showMacNotFoundError(Activity context, String host) {
        new AlertDialog.Builder(context).setTitle(R.string.error_title)
                .setMessage(context.getString(R.string.could_not_find_mac_address_message, host))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setCancelable(true).show();
    }
}
