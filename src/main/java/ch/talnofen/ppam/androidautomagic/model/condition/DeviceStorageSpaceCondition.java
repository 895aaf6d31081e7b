/*
 * Decides whether the free or used space of a storage location is above or below a byte threshold,
 * and lets the user configure that check. The check runs off the calling thread: execute resolves
 * the path, reads block figures through StatFs, stores them as flow variables, and then reports
 * the outcome to the flow. The four settings fields are shared by the check, the XML round trip,
 * the editor view, equals and hashCode. The editor fills its widgets from an existing condition,
 * keeps the default name in step with every edit, and readFromView copies the widgets back into
 * the fields.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DataSizes;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Condition that compares the free or used space of a storage location with a size.
 */
public class DeviceStorageSpaceCondition extends Condition {

    private static final Logger logger = Logger.getLogger(DeviceStorageSpaceCondition.class.getName());

    /**
     * Storage location to measure, which may hold variable placeholders that are resolved against
     * the flow context when the check runs.
     */
    private String path = "";
    /**
     * True compares against available space and false compares against used space.
     */
    private boolean freeSpace = true;
    /**
     * True means the measured size must be strictly greater than size, and false means strictly
     * smaller, so a size exactly equal to the threshold fails in both modes.
     */
    private boolean over = false;
    /**
     * Threshold in bytes, 10 * 1024 * 1024 = 10,485,760 by default, the same fallback used when
     * reading XML and the editor fields.
     */
    private long size = 10 * 1024 * 1024;

    @Override
    public String getDefaultName(Context context) {
        return buildName(context, path, freeSpace, over, size);
    }

    /**
     * Shared by getDefaultName and the editor listeners so a saved condition and one being edited
     * get the same label; the comparison is rendered as a bare ">" or "<" and the size is passed
     * through DataSizes.formatSize.
     */
    private String buildName(Context context, String s, boolean freeSpace, boolean over, long size) {
        return context.getResources().getString(R.string.condition_device_storage_space_default_name,
                context.getResources().getString(freeSpace ? R.string.free_space : R.string.used_space),
                over ? ">" : "<",
                DataSizes.formatSize(size),
                s);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection input,
                         final FlowItem item, final ExecutionContext executionContext) {

        new BackgroundTask2<Boolean>() {
            @Override
            protected void onFinished() {
                try {
                    Boolean result = getResult();
                    // Boolean.TRUE.equals maps a null result to false instead of failing on
                    // unboxing.
                    flow.conditionEvaluated(flowContext, input, (ConditionElement) item, DeviceStorageSpaceCondition.this, Boolean.TRUE.equals(result), null, executionContext);
                } catch (Throwable t) {
                    // If anything in the try block throws, the error is logged and the flow is
                    // still told the condition evaluated, as false with the throwable attached, so
                    // the flow is not left waiting.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, DeviceStorageSpaceCondition.this) + " failed", t);
                    }

                    flow.conditionEvaluated(flowContext, input, (ConditionElement) item, DeviceStorageSpaceCondition.this, false, t, executionContext);
                }
            }

            @Override
            public Boolean doInBackground() {
                // The path is resolved here rather than when it is stored, so variables take the
                // values they hold at run time.
                String finalPath = VariableResolver.formatWithFlowContext(flowContext, path);
                StatFs statFs = new StatFs(finalPath);

                long availableBlocks;
                long blockCount;
                long blockSize;
                long freeBlocks;
                // The long getters exist from JELLY_BEAN_MR2 (API 18) on; older releases only have
                // the int getters, whose values are widened to long, and keeping each call in its
                // own helper confines the deprecated calls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    availableBlocks = getAvailableBlocksLong(statFs);
                    blockCount = getBlockCountLong(statFs);
                    blockSize = getBlockSizeLong(statFs);
                    freeBlocks = getFreeBlocksLong(statFs);
                } else {
                    availableBlocks = getAvailableBlocks(statFs);
                    blockCount = getBlockCount(statFs);
                    blockSize = getBlockSize(statFs);
                    freeBlocks = getFreeBlocks(statFs);
                }

                // Worked example with blockSize 4096, blockCount 1000 and availableBlocks 250:
                // availableSize is 1,024,000 and usedSize is 750 * 4096 = 3,072,000; with free
                // space, "below" and the default 10,485,760 threshold, 1,024,000 < 10,485,760
                // makes the condition true.
                long availableSize = availableBlocks * blockSize;
                // Used space is the total minus the blocks available to the app, not minus
                // freeBlocks, so blocks that are free but not available count as used; freeBlocks
                // is only exposed as a variable.
                long usedSize = (blockCount - availableBlocks) * blockSize;

                boolean fulfilled;
                if (freeSpace) {
                    if (over) {
                        fulfilled = availableSize > size;
                    } else {
                        fulfilled = availableSize < size;
                    }
                } else {
                    if (over) {
                        fulfilled = usedSize > size;
                    } else {
                        fulfilled = usedSize < size;
                    }
                }

                // The figures are stored for later flow elements only after the comparison is
                // done; the keys must match those listed by getVariables.
                flowContext.getVariables().set(Variables.STORAGE_AVAILABLE_BLOCKS, availableBlocks);
                flowContext.getVariables().set(Variables.STORAGE_FREE_BLOCKS, freeBlocks);
                flowContext.getVariables().set(Variables.BLOCK_COUNT, blockCount);
                flowContext.getVariables().set(Variables.STORAGE_BLOCK_SIZE, blockSize);
                flowContext.getVariables().set(Variables.STORAGE_AVAILABLE_SIZE, availableSize);
                flowContext.getVariables().set(Variables.STORAGE_USED_SIZE, usedSize);

                return fulfilled;
            }
        }.start();
    }

    /**
     * Deprecated int getter, reached only below API 18.
     */
    private long getFreeBlocks(StatFs statFs) {
        //noinspection deprecation
        return statFs.getFreeBlocks();
    }

    private long getFreeBlocksLong(StatFs statFs) {
        return statFs.getFreeBlocksLong();
    }

    private long getBlockSize(StatFs statFs) {
        //noinspection deprecation
        return statFs.getBlockSize();
    }

    private long getBlockSizeLong(StatFs statFs) {
        return statFs.getBlockSizeLong();
    }

    private long getBlockCount(StatFs statFs) {
        //noinspection deprecation
        return statFs.getBlockCount();
    }

    private long getBlockCountLong(StatFs statFs) {
        return statFs.getBlockCountLong();
    }

    private long getAvailableBlocks(StatFs statFs) {
        //noinspection deprecation
        return statFs.getAvailableBlocks();
    }

    private long getAvailableBlocksLong(StatFs statFs) {
        return statFs.getAvailableBlocksLong();
    }

    @Override
    public void writeXml(ActionManagerService amService, XmlSerializer serializer, boolean reduced) throws IOException {
        // Each setting is written as its own element; readXml matches them by tag name, so their
        // order in the file does not matter.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "path").text(path).endTag("", "path");
        serializer.startTag("", "freeSpace").text(String.valueOf(freeSpace)).endTag("", "freeSpace");
        serializer.startTag("", "over").text(String.valueOf(over)).endTag("", "over");
        serializer.startTag("", "size").text(String.valueOf(size)).endTag("", "size");
    }

    @Override
    public void readXml(ActionManagerService amService, XmlPullParser parser, ImportState importState)
            throws IOException, XmlPullParserException {
        // Holds the element whose text is being read; clearing it at every end tag stops
        // whitespace between elements from being assigned to the previous field.
        String currentTag = null;
        for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        // Text inside tags that are not recognised is ignored.
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("path".equals(currentTag)) {
                            path = text;
                        } else if ("freeSpace".equals(currentTag)) {
                            freeSpace = Boolean.parseBoolean(text);
                        } else if ("over".equals(currentTag)) {
                            over = Boolean.parseBoolean(text);
                        } else if ("size".equals(currentTag)) {
                            // Size text that cannot be parsed falls back to the 10,485,760-byte
                            // default.
                            size = EditTextValidator.parseDurationOrDefault(text, 10 * 1024 * 1024);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The closing condition element ends the read and leaves the parser after this
                    // condition's data; reaching END_DOCUMENT also ends the loop.
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
            }

        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup rootLayout, Condition2 condition) {
        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_device_storage_space, rootLayout);

        final EditText pathEditText = (EditText) rootLayout.findViewById(R.id.file_path_edit_text);
        Button pickerButton = (Button) rootLayout.findViewById(R.id.file_picker_button);
        final RadioButton freeSpaceRadioButton = (RadioButton) rootLayout.findViewById(R.id.free_space_radio_button);
        final RadioButton usedSpaceRadioButton = (RadioButton) rootLayout.findViewById(R.id.used_space_radio_button);
        final ToggleButton fileSizeToggleButton = (ToggleButton) rootLayout.findViewById(R.id.file_size_comparison_toggle_button);
        final EditText byteSizeEditText = (EditText) rootLayout.findViewById(R.id.byte_size_edit_text);

        // An existing condition of this type fills the widgets; any other input gives the
        // defaults: external storage root, free space, "below", 10,485,760 bytes.
        if (condition instanceof DeviceStorageSpaceCondition) {
            DeviceStorageSpaceCondition originalCondition = (DeviceStorageSpaceCondition) condition;
            pathEditText.setText(originalCondition.path);
            if (originalCondition.freeSpace) {
                freeSpaceRadioButton.setChecked(true);
            } else {
                usedSpaceRadioButton.setChecked(true);
            }
            fileSizeToggleButton.setChecked(originalCondition.over);
            byteSizeEditText.setText(DataSizes.formatSize(originalCondition.size));
        } else {
            pathEditText.setText(Environment.getExternalStorageDirectory().getAbsolutePath());
            freeSpaceRadioButton.setChecked(true);
            fileSizeToggleButton.setChecked(false);
            freeSpaceRadioButton.setChecked(true);
            byteSizeEditText.setText(DataSizes.formatSize(10 * 1024 * 1024));
        }

        ScriptHelper.attach(conditionActivity.getApplicationContext(), pathEditText);

        // After each edit the default name is rebuilt from the current widget values instead of
        // the stored fields, which readFromView only updates later.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // An unreadable size field falls back to 10,485,760 bytes for the label.
                long byteSize = EditTextValidator.readDuration(byteSizeEditText, 10 * 1024 * 1024);
                conditionActivity.setDefaultName(buildName(conditionActivity, pathEditText.getText().toString(),
                        freeSpaceRadioButton.isChecked(), fileSizeToggleButton.isChecked(), byteSize));
            }
        };

        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                long byteSize = EditTextValidator.readDuration(byteSizeEditText, 10 * 1024 * 1024);
                conditionActivity.setDefaultName(buildName(conditionActivity, pathEditText.getText().toString(),
                        freeSpaceRadioButton.isChecked(), fileSizeToggleButton.isChecked(), byteSize));
            }
        };

        // Only the free-space radio button gets the listener; the used-space button is never
        // consulted and matters only through freeSpaceRadioButton.isChecked().
        freeSpaceRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        fileSizeToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickFileIntent = new Intent(conditionActivity, FilePickerActivity.class);
                pickFileIntent.putExtra("selectedFile", pathEditText.getText().toString());
                pickFileIntent.putExtra("selectDirectories", true);
                // The request code passed here is the one onActivityResult checks before using the
                // result.
                ActivityLauncher.startActivityForResultSafely(conditionActivity, pickFileIntent, 9);
            }
        });

        // The watchers are attached after the initial setText calls, so those calls do not fire
        // them and the name has to be set once explicitly below.
        pathEditText.addTextChangedListener(textWatcher);
        byteSizeEditText.addTextChangedListener(textWatcher);
        long byteSize = EditTextValidator.readDuration(byteSizeEditText, 10 * 1024 * 1024);
        conditionActivity.setDefaultName(buildName(conditionActivity, pathEditText.getText().toString(),
                freeSpaceRadioButton.isChecked(), fileSizeToggleButton.isChecked(), byteSize));
    }

    @Override
    public void onActivityResult(ConditionActivity actionActivity, ViewGroup rootLayout, int requestCode, int resultCode, Intent data) {
        // The path field is changed only for a successful result carrying this view's request code
        // and a non-null selectedFile extra; anything else keeps the current path.
        if (resultCode == Activity.RESULT_OK && requestCode == 9 && data != null) {
            String selectedFile = data.getStringExtra("selectedFile");
            if (selectedFile != null) {
                ((EditText) rootLayout.findViewById(R.id.file_path_edit_text)).setText(selectedFile);
            }
        }
    }

    @Override
    public void readFromView(ViewGroup rootLayout) {
        path = ((EditText) rootLayout.findViewById(R.id.file_path_edit_text)).getText().toString();
        // Free space is taken from its radio button alone, so if it is unchecked the condition
        // measures used space.
        freeSpace = ((RadioButton) rootLayout.findViewById(R.id.free_space_radio_button)).isChecked();
        over = ((ToggleButton) rootLayout.findViewById(R.id.file_size_comparison_toggle_button)).isChecked();

        EditText byteSizeEditText = (EditText) rootLayout.findViewById(R.id.byte_size_edit_text);
        // Unparseable input is stored as the 10,485,760-byte default rather than rejected.
        size = EditTextValidator.readDuration(byteSizeEditText, 10 * 1024 * 1024);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DeviceStorageSpaceCondition that = (DeviceStorageSpaceCondition) o;

        // Compares the same four settings that hashCode mixes in, on top of the superclass
        // comparison, so equal objects get equal hashes.
        return freeSpace == that.freeSpace && over == that.over && size == that.size && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + (freeSpace ? 1 : 0);
        result = 31 * result + (over ? 1 : 0);
        // Folds both 32-bit halves of the long size into the int hash with an XOR.
        result = 31 * result + (int) (size ^ (size >>> 32));
        return result;
    }

    @Override
    public boolean matches(StringMatcher stringMatcher) {
        // Searches match the name or the configured path.
        return stringMatcher.matches(getName(), path);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the six keys written in doInBackground to the inherited set so the flow can offer
        // them as variables.
        Set<SettingKey> keys = super.getVariables();

        keys.add(Variables.STORAGE_AVAILABLE_BLOCKS);
        keys.add(Variables.STORAGE_FREE_BLOCKS);
        keys.add(Variables.BLOCK_COUNT);
        keys.add(Variables.STORAGE_BLOCK_SIZE);
        keys.add(Variables.STORAGE_AVAILABLE_SIZE);
        keys.add(Variables.STORAGE_USED_SIZE);

        return keys;
    }
}
