package ch.talnofen.ppam.androidautomagic.logging;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.util.ProcessUtils;
import ch.talnofen.ppam.androidautomagiclib.util.LineConsumer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Runs the command of the command output trigger's test button ("command", "workingDirectory",
 * "root" extras) the way the trigger runs it, and shows each line of its output as it comes.
 */
public class ProcessLogActivity extends Activity implements LineConsumer.LineListener {

    private TextView outputTextView;

    private Process process;

    private LineConsumer[] lineConsumers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        outputTextView = new TextView(this);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(outputTextView);
        setContentView(scrollView);

        String command = getIntent().getStringExtra("command");
        String workingDirectory = getIntent().getStringExtra("workingDirectory");
        boolean root = getIntent().getBooleanExtra("root", false);
        // An absent or empty directory gives null, and the process then uses the app's own working
        // directory.
        File workingDir = workingDirectory == null || workingDirectory.isEmpty() ? null : new File(workingDirectory);
        try {
            if (root) {
                // For root, su is started alone and the command is written to its standard input
                // below.
                process = Runtime.getRuntime().exec("su", null, workingDir);
            } else {
                // "sh -c" runs the whole command as one shell line, so pipes and quoting work.
                process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command}, null, workingDir);
            }
            // Both streams are read on their own threads, so the process cannot stall on a full
            // output pipe. The consumers start before the command is written, so no output is
            // missed.
            lineConsumers = new LineConsumer[]{new LineConsumer(process.getInputStream(), 10, this), new LineConsumer(process.getErrorStream(), 10, this)};
            lineConsumers[0].start();
            lineConsumers[1].start();
            if (root) {
                OutputStream os = process.getOutputStream();
                // The trailing "exit" ends the su shell once the command has finished.
                os.write((command + "\nexit\n").getBytes());
                os.flush();
            }
        } catch (IOException e) {
            // A start failure is shown in place of the output.
            outputTextView.append(e.toString() + "\n");
        }
    }

    @Override
    public void onLine(final LineConsumer reader, final String line) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onLine comes from the consumer threads, so the append is posted to the UI
                // thread. The reader that sent the line selects its prefix.
                outputTextView.append((reader == lineConsumers[0] ? "stdout: " : "stderr: ") + line + "\n");
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (process != null) {
            // The command does not outlive the screen. Clearing the field keeps it from being
            // killed twice.
            ProcessUtils.killProcess(process, false, null, lineConsumers);
            process = null;
        }
        super.onDestroy();
    }
}
