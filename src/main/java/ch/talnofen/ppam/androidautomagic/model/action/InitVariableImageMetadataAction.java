/*
 * Reads the metadata of an image file into a single map variable and can also decode an embedded
 * thumbnail into a bitmap variable. On a BackgroundTask2, execute resolves the path and variable
 * name and reads the metadata with ImageMetadataReader. It then flattens every tag of every
 * directory into an entry whose key comes from toVariableKey and whose value comes from
 * convertValue. onFinished stores the map and any thumbnail, then reports completion to the flow.
 * Four flags choose descriptions or raw values, date parsing, keys prefixed with the directory
 * name, and thumbnail extraction. The editor, XML, equality and getVariables methods all cover the
 * same six settings.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.ActivityResultHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.BitmapUtils;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.lang.KeyValuePair;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.jpeg.JpegComponent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import static ch.talnofen.ppam.androidautomagic.model.Variables.IMAGE_METADATA;
import static ch.talnofen.ppam.androidautomagic.model.Variables.THUMBNAIL_IMAGE;

public class InitVariableImageMetadataAction extends Action {

    private static final Logger logger = Logger.getLogger(InitVariableImageMetadataAction.class.getName());

    /**
     * Stored unresolved and expanded against the flow context at each run, like the variable name.
     */
    private String filePath = "";
    private String variableName = IMAGE_METADATA.getKey();
    /**
     * When true, any tag the directory can read as a date is replaced by its epoch milliseconds.
     * This step runs after the raw or description choice, so it overrides that choice for date
     * tags.
     */
    private boolean parseDates = true;
    /**
     * Prefixing the directory name keeps tags with the same name in different directories apart;
     * without it, a later directory overwrites an earlier entry that has the same key.
     */
    private boolean includeDirectoryName = false;
    /**
     * When false, each entry holds the tag's description text instead of the object value the
     * directory stores.
     */
    private boolean getRawValues = false;
    /**
     * Only when this is set does the task decode a thumbnail and does getVariables report
     * THUMBNAIL_IMAGE.
     */
    private boolean extractThumbnail = false;

    @Override
    public String getDefaultName(final Context context) {
        return buildDefaultName(context, filePath, variableName);
    }

    private String buildDefaultName(final Context context, final String filePath, final String variableName) {
        return context.getResources().getString(R.string.action_init_variable_image_metadata_default_name, filePath, variableName);
    }

    @Override
    public void execute(final Flow flow,
                        final FlowContext context,
                        final FlowConnection fcon,
                        final FlowItem item,
                        final ExecutionContext executionContext) {
        // Returns at once; the flow only continues when onFinished calls actionFinished, which
        // happens on both success and failure.
        new BackgroundTask2() {
            private String resolvedName;
            // Written in the background step and read in onFinished. It stays null unless
            // extraction is enabled and decoding succeeds; if several directories provide
            // thumbnail data, the last decode wins.
            private Bitmap thumbnail;

            @Override
            public Object doInBackground() throws ImageProcessingException, IOException {
                return loadMetadata();
            }

            public LinkedHashMap<String, Object> loadMetadata() throws ImageProcessingException, IOException {
                final String resolvedFileName = VariableResolver.formatWithFlowContext(context, filePath);
                resolvedName = VariableResolver.formatWithFlowContext(context, variableName);

                // The stream is closed in finally, so it is released even when readMetadata
                // throws; that exception then leaves doInBackground and is handled through
                // onFinished.
                final InputStream fis = BitmapUtils.openImageStream(executionContext.getActionManager(), resolvedFileName);

                final Metadata metadata;
                try {
                    metadata = ImageMetadataReader.readMetadata(fis);
                } finally {
                    fis.close();
                }

                // CASE_INSENSITIVE_ORDER keeps the keys sorted alphabetically. When two tags map
                // to the same key, the later put replaces the earlier value, so only the last one
                // survives.
                final TreeMap<String, Object> resultMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

                for (Directory directory : metadata.getDirectories()) {
                    for (Tag tag : directory.getTags()) {
                        // For tag type 2 of a GpsDirectory, an extra entry holding a Location is
                        // added under "gps_location", or under that key with the directory prefix.
                        // The tag itself is still stored normally further down.
                        if (directory instanceof GpsDirectory && tag.getTagType() == 2) {
                            final GpsDirectory gpsDirectory = (GpsDirectory) directory;
                            final GeoLocation geoLocation = gpsDirectory.getGeoLocation();

                            if (geoLocation != null) {
                                // Only latitude and longitude are set; "Image" is passed as the
                                // provider string of the Location.
                                final Location location = new Location("Image");
                                location.setLatitude(geoLocation.getLatitude());
                                location.setLongitude(geoLocation.getLongitude());

                                resultMap.put(toVariableKey((includeDirectoryName ? directory.getName() + "/" : "") + "GPS Location"), location);
                            }

                        } else if (extractThumbnail && directory instanceof ExifThumbnailDirectory && tag.getTagType() == 0x0202) {
                            final ExifThumbnailDirectory exifThumbnail = (ExifThumbnailDirectory) directory;
                            if (exifThumbnail.hasThumbnailData()) {
                                thumbnail = BitmapFactory.decodeByteArray(exifThumbnail.getThumbnailData(), 0, exifThumbnail.getThumbnailData().length);
                            }
                        }

                        // The raw object is read first so it can be logged with its runtime type
                        // at FINE, even when the description replaces it afterwards.
                        Object object = directory.getObject(tag.getTagType());
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, tag.toString() + " -> " + object + (object != null ? " (" + object.getClass().getSimpleName() + ")" : ""));
                        }
                        if (!getRawValues) {
                            object = tag.getDescription();
                        }
                        if (parseDates) {
                            // getDate uses the device's default time zone; when it returns null,
                            // the value chosen above is kept unchanged.
                            final Date date = directory.getDate(tag.getTagType(), TimeZone.getDefault());
                            if (date != null) {
                                object = date.getTime();
                            }
                        }
                        String name = tag.getTagName();
                        if (includeDirectoryName) {
                            name = directory.getName() + "/" + name;
                        }
                        // Every value passes through convertValue, including descriptions and date
                        // milliseconds, which come back unchanged.
                        resultMap.put(toVariableKey(name), convertValue(object));
                    }
                }

                // Copying into a LinkedHashMap keeps the sorted key order in the stored variable.
                return new LinkedHashMap<String, Object>(resultMap);
            }

            @Override
            protected void onFinished() {
                try {
                    // The map is stored even when empty. THUMBNAIL_IMAGE is written only when a
                    // thumbnail was decoded, so otherwise any earlier value stays in place.
                    LinkedHashMap<String, Object> resultMap = (LinkedHashMap<String, Object>) getResult();

                    context.getVariables().set(resolvedName, resultMap);
                    if (thumbnail != null) {
                        executionContext.trackBitmap(thumbnail);
                        context.getVariables().set(THUMBNAIL_IMAGE, thumbnail);
                    }
                    flow.actionFinished(context, fcon, (ActionElement) item, InitVariableImageMetadataAction.this,
                            null, executionContext);
                } catch (Throwable exception) {
                    // Any Throwable from the block above, including a failed cast, is logged only
                    // at FINE and passed to the flow wrapped in an ActionException.
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, InitVariableImageMetadataAction.this), exception);
                    }
                    flow.actionFinished(context, fcon, (ActionElement) item, InitVariableImageMetadataAction.this,
                            new ActionException(exception.getMessage(), exception), executionContext);
                }
            }
        }.start();
    }

    /**
     * Normalises a metadata value. null, String, Boolean, Integer, Long, Double and Location pass
     * through unchanged, and each type listed below gets its own conversion. Any other type
     * becomes its toString, so a Short or Byte of 5 becomes the string "5".
     */
    private Object convertValue(final Object object) {
        if (object != null &&
                !(object instanceof String) &&
                !(object instanceof Boolean) &&
                !(object instanceof Integer) &&
                !(object instanceof Long) &&
                !(object instanceof Double) &&
                !(object instanceof Location)) {
            if (object instanceof Date) {
                // A Date becomes epoch milliseconds, the same form that parseDates produces.
                return ((Date) object).getTime();
            } else if (object instanceof Float) {
                return ((Float) object).doubleValue();
            } else if (object instanceof Rational) {
                // A Rational is kept as its string form rather than being turned into a number.
                return object.toString();
            } else if (object instanceof KeyValuePair) {
                final KeyValuePair point = (KeyValuePair) object;
                // For example, key "a" with value "b" gives "a-->b".
                return point.getKey() + "-->" + point.getValue();
            } else if (object instanceof JpegComponent) {
                final JpegComponent rational = (JpegComponent) object;
                // Formats name/id,table,horizontal/vertical; a component named "Y" with id 1,
                // table 0 and factors 2 and 2 gives "Y/1,0,2/2".
                return rational.getComponentName() + "/" + rational.getComponentId() + "," + rational.getQuantizationTableNumber() + "," + rational.getHorizontalSamplingFactor() + "/" + rational.getVerticalSamplingFactor();
            } else if (object instanceof byte[]) {
                return Values.toLongList((byte[]) object);
            } else if (object instanceof short[]) {
                return Values.toLongList((short[]) object);
            } else if (object instanceof int[]) {
                return Values.toLongList((int[]) object);
            } else if (object instanceof long[]) {
                return Values.toLongList((long[]) object);
            } else if (object instanceof double[]) {
                return Values.toDoubleList((double[]) object);
            } else if (object instanceof float[]) {
                return Values.toDoubleList((float[]) object);
            } else if (object instanceof String[]) {
                final String[] array = (String[]) object;
                return new ArrayList<String>(Arrays.asList(array));
            } else if (object instanceof Rational[]) {
                final ArrayList<String> result = new ArrayList<String>();
                final Rational[] array = (Rational[]) object;
                for (final Rational t : array) {
                    // Null elements are kept as null entries, so the list keeps the array's length
                    // and positions.
                    result.add(t != null ? t.toString() : null);
                }
                return result;
            } else if (object instanceof ArrayList) {
                final ArrayList<?> arrayList = (ArrayList<?>) object;
                final ArrayList<Object> result = new ArrayList<Object>();

                for (Object o : arrayList) {
                    result.add(convertValue(o));
                }

                return result;
            } else {
                return object.toString();
            }
        } else {
            return object;
        }
    }

    /**
     * Lowercases the key, keeps Java identifier characters, and replaces each run of other
     * characters with a single underscore. For example, "Exif IFD0/Date/Time" becomes
     * "exif_ifd0_date_time" and "(Comment)" becomes "_comment_". The directory prefix slash
     * therefore also turns into an underscore.
     */
    private static String toVariableKey(final String key) {
        boolean variableSeparatorAdded = false;
        final StringBuilder variableName = new StringBuilder(key.length());
        for (char c : key.toLowerCase().toCharArray()) {
            if (Character.isJavaIdentifierPart(c)) {
                variableName.append(c);
                // Resetting the flag after a kept character lets the next gap add its own
                // underscore, while consecutive separators still collapse into one.
                variableSeparatorAdded = false;
            } else {
                if (!variableSeparatorAdded) {
                    variableName.append('_');
                    variableSeparatorAdded = true;
                }
            }
        }
        return variableName.toString();
    }

    /**
     * Writes eight sibling elements; each tag name must match a key checked in readXml, otherwise
     * that setting falls back to its field default when read.
     */
    @Override
    public void writeXml(final ActionManagerService actionManagerService, final XmlSerializer out, final boolean isExport) throws IOException {
        out.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        out.startTag("", "name").text(name).endTag("", "name");
        out.startTag("", "path").text(filePath).endTag("", "path");
        out.startTag("", "variable").text(variableName).endTag("", "variable");
        out.startTag("", "parseDates").text(String.valueOf(parseDates)).endTag("", "parseDates");
        out.startTag("", "includeDirectoryName").text(String.valueOf(includeDirectoryName)).endTag("", "includeDirectoryName");
        out.startTag("", "getRawValues").text(String.valueOf(getRawValues)).endTag("", "getRawValues");
        out.startTag("", "extractThumbnail").text(String.valueOf(extractThumbnail)).endTag("", "extractThumbnail");
    }

    /**
     * Follows the same event loop as the other actions: the last START_TAG name selects the field
     * for the next TEXT event, and END_TAG clears it so whitespace between elements is ignored.
     * Booleans accept only "true", ignoring case, and a missing tag keeps the initial value of its
     * field.
     */
    @Override
    public void readXml(final ActionManagerService actionManagerService, final XmlPullParser in, final ImportState importState) throws IOException, XmlPullParserException {
        String key = null;
        while (true) {
            int eventType = in.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                key = in.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                final String thisTag = in.getName();
                if ("action".equals(thisTag)) {
                    break;
                }
                key = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String value = in.getText();

                if (key == null) {
                    continue;
                }

                if ("useDefaultName".equals(key)) {
                    useDefaultName = Boolean.parseBoolean(value);
                } else if ("name".equals(key)) {
                    name = value;
                } else if ("path".equals(key)) {
                    filePath = value;
                } else if ("variable".equals(key)) {
                    variableName = value;
                } else if ("parseDates".equals(key)) {
                    parseDates = Boolean.parseBoolean(value);
                } else if ("includeDirectoryName".equals(key)) {
                    includeDirectoryName = Boolean.parseBoolean(value);
                } else if ("getRawValues".equals(key)) {
                    getRawValues = Boolean.parseBoolean(value);
                } else if ("extractThumbnail".equals(key)) {
                    extractThumbnail = Boolean.parseBoolean(value);
                }
            }
        }
    }

    /**
     * Copies all six settings only from an earlier action of this class. Otherwise it applies
     * defaults that match the field initializers: an empty path, IMAGE_METADATA, date parsing on
     * and the other three flags off.
     */
    @Override
    public void createEditorView(final ActionActivity actionActivity, final ViewGroup root, final ActionConfig oldAction) {
        final LayoutInflater viewInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewInflater.inflate(R.layout.action_init_variable_image_metadata, root);

        final EditText filePathEditText = (EditText) root.findViewById(R.id.file_path_edit_text);
        final Button filePickerButton = (Button) root.findViewById(R.id.file_picker_button);
        final EditText variableEditText = (EditText) root.findViewById(R.id.variable_edit_text);
        final CheckBox parseDatesCheckBox = (CheckBox) root.findViewById(R.id.parse_dates_check_box);
        final CheckBox includeDirectoryNameCheckBox = (CheckBox) root.findViewById(R.id.include_directory_name_check_box);
        final CheckBox getRawValuesCheckBox = (CheckBox) root.findViewById(R.id.get_raw_values_check_box);
        final CheckBox extractThumbnailCheckBox = (CheckBox) root.findViewById(R.id.extract_thumbnail_check_box);

        if (oldAction instanceof InitVariableImageMetadataAction) {
            final InitVariableImageMetadataAction oldMetadataAction = (InitVariableImageMetadataAction) oldAction;

            filePathEditText.setText(oldMetadataAction.filePath);
            variableEditText.setText(oldMetadataAction.variableName);
            parseDatesCheckBox.setChecked(oldMetadataAction.parseDates);
            includeDirectoryNameCheckBox.setChecked(oldMetadataAction.includeDirectoryName);
            getRawValuesCheckBox.setChecked(oldMetadataAction.getRawValues);
            extractThumbnailCheckBox.setChecked(oldMetadataAction.extractThumbnail);
        } else {
            filePathEditText.setText("");
            variableEditText.setText(IMAGE_METADATA.getKey());
            parseDatesCheckBox.setChecked(true);
            includeDirectoryNameCheckBox.setChecked(false);
            getRawValuesCheckBox.setChecked(false);
            extractThumbnailCheckBox.setChecked(false);
        }

        // Only the path and variable fields are watched, because the check boxes do not affect the
        // default name.
        final SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, filePathEditText.getText().toString(),
                        EditTextValidator.validateVariableName(variableEditText, true)));
            }
        };

        ScriptHelper.attach(actionActivity.getApplicationContext(), filePathEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), variableEditText);

        filePathEditText.addTextChangedListener(simpleTextWatcher);
        variableEditText.addTextChangedListener(simpleTextWatcher);

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ActivityResultHelper.pickFile(actionActivity, ActivityResultHelper.RequestCode.FILE,
                        filePathEditText.getText().toString());
            }
        });

        // The setText calls above ran before the watchers were attached, so the default name is
        // computed here once for the initial values.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, filePathEditText.getText().toString(),
                EditTextValidator.validateVariableName(variableEditText, true)));
    }

    /**
     * Handles only RESULT_OK for the FILE request code with non-null data, and passes the result
     * to ActivityResultHelper together with the path field.
     */
    @Override
    public void onActivityResult(final ActionActivity actionActivity,
                                 final ViewGroup root,
                                 final int requestCode,
                                 final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (ActivityResultHelper.isFor(ActivityResultHelper.RequestCode.FILE, requestCode) && data != null) {
                final EditText filePathEditText = (EditText) root.findViewById(R.id.file_path_edit_text);
                ActivityResultHelper.handleResult(actionActivity, ActivityResultHelper.RequestCode.FILE, requestCode, resultCode, data, filePathEditText, false);
            }
        }
    }

    /**
     * Copies the two text fields and four check boxes back without validation; the layout must
     * already have been inflated into this root.
     */
    @Override
    public void readEditorView(final ViewGroup root) {
        filePath = ((EditText) root.findViewById(R.id.file_path_edit_text)).getText().toString();
        variableName = ((EditText) root.findViewById(R.id.variable_edit_text)).getText().toString();
        parseDates = ((CheckBox) root.findViewById(R.id.parse_dates_check_box)).isChecked();
        includeDirectoryName = ((CheckBox) root.findViewById(R.id.include_directory_name_check_box)).isChecked();
        getRawValues = ((CheckBox) root.findViewById(R.id.get_raw_values_check_box)).isChecked();
        extractThumbnail = ((CheckBox) root.findViewById(R.id.extract_thumbnail_check_box)).isChecked();
    }

    /**
     * Compares the base class state and then all six settings, using getClass so that subclass
     * instances never compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) return false;

        final InitVariableImageMetadataAction that = (InitVariableImageMetadataAction) o;

        if (parseDates != that.parseDates) return false;
        if (includeDirectoryName != that.includeDirectoryName) return false;
        if (getRawValues != that.getRawValues) return false;
        if (extractThumbnail != that.extractThumbnail) return false;
        if (!filePath.equals(that.filePath)) return false;

        return variableName.equals(that.variableName);
    }

    @Override
    public int hashCode() {
        // Mixes the same six settings that equals compares, with each boolean counted as 1 or 0.
        int result = super.hashCode();
        result = 31 * result + filePath.hashCode();
        result = 31 * result + variableName.hashCode();
        result = 31 * result + (parseDates ? 1 : 0);
        result = 31 * result + (includeDirectoryName ? 1 : 0);
        result = 31 * result + (getRawValues ? 1 : 0);
        result = 31 * result + (extractThumbnail ? 1 : 0);
        return result;
    }

    @Override
    public boolean matchesFilter(final StringMatcher matcher) {
        // The check box settings are not searched; only the name, path and variable name are.
        return matcher.matches(getName(), filePath, variableName);
    }

    /**
     * Reports the map variable as a MAP key only when its name contains no placeholder, and
     * THUMBNAIL_IMAGE only when extraction is enabled. The individual metadata keys inside the map
     * are not listed.
     */
    @Override
    public Set<SettingKey> getVariables() {
        final Set<SettingKey> result = super.getVariables();

        if (!VariableResolver.containsPlaceholder(variableName)) {
            result.add(new SettingKey(variableName, SettingKey.ValueType.MAP));
        }
        if (extractThumbnail) {
            result.add(THUMBNAIL_IMAGE);
        }

        return result;
    }

}
