/*
 * Models one user-designed widget: a stack of drawable elements, a grid of clickable cells whose
 * gestures map to actions, and settings for size, scaling and timed refresh. Rendering draws the
 * elements in list order onto a bitmap. refresh() hands that bitmap to the overlays, saves it as a
 * PNG into one of three rotating external cache files, then updates every bound home screen widget
 * id. As a TriggerListener the widget receives two kinds of intent: refresh intents, sent by an
 * AlarmManager alarm keyed by the widget name, and cell-click intents, which run the cell's action
 * in a one-off Flow. Most setters record undo steps through the UndoManager held in
 * LogRouter.activeLogger. readXml and writeXml persist the whole state, storing cell actions by
 * name.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.ActionPlugin;
import ch.talnofen.ppam.androidautomagic.CustomAppWidgetProvider;
import ch.talnofen.ppam.androidautomagic.LogRouter;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.WearWidgetOverlayManager;
import ch.talnofen.ppam.androidautomagic.WidgetActivity;
import ch.talnofen.ppam.androidautomagic.WidgetListActivity;
import ch.talnofen.ppam.androidautomagic.WidgetOverlayManager;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Nameable;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.DoNothingAction;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowListener;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.model.trigger.EmptyTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.parse.Describable;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.util.AlarmScheduler;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.PermissionUtils;
import ch.talnofen.ppam.androidautomagic.common.gesture.GestureType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.BufferAccessStream;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.XmlPathMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoableAction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Repräsentiert ein Widget
 */
public class Widget implements Describable, Nameable, TriggerListener {

    private static final Logger logger = Logger.getLogger(Widget.class.getName());

    /**
     * Tag paths for readXml, matched against a stack of open tag names whose bottom entry is
     * "widget". Each scalar path names the end tag whose collected text sets one field.
     */
    private static final String[] NAME_PATH = {"widget", "name"};

    private static final String[] WIDTH_PATH = {"widget", "width"};

    private static final String[] HEIGHT_PATH = {"widget", "height"};

    /**
     * Stored under the tag bitmapScalingFactor, the multiplier that turns widget units into bitmap
     * pixels in renderToBitmap.
     */
    private static final String[] SCALING_PATH = {"widget", "bitmapScalingFactor"};

    private static final String[] STRETCH_PATH = {"widget", "stretchToFillArea"};

    private static final String[] AUTO_REFRESH_PATH = {"widget", "autoRefresh"};

    private static final String[] AUTO_REFRESH_FREQUENCY_PATH = {"widget", "autoRefreshFrequency"};

    private static final String[] WAKE_DEVICE_PATH = {"widget", "wakeDevice"};

    /**
     * Two layouts are read for clickable actions. A cell tag inside a row holds action tags that
     * may carry a gestureType attribute. An action tag placed directly in a row gets a new cell of
     * its own, with the CLICK gesture.
     */
    private static final String[] CLICKABLE_ROW_PATH = {"widget", "clickable", "row"};
    private static final String[] CLICKABLE_CELL_PATH = {"widget", "clickable", "row", "cell"};
    private static final String[] CLICKABLE_ROW_ACTION_PATH = {"widget", "clickable", "row", "action"};
    private static final String[] CLICKABLE_CELL_ACTION_PATH = {"widget", "clickable", "row", "cell", "action"};

    private static final String[] CLICKABLE_FEEDBACK_PATH = {"widget", "clickableFeedback"};

    /**
     * Text of this tag is a comma-separated list of app widget ids, as written by joinWidgetIds
     * and split by splitWidgetIds.
     */
    private static final String[] WIDGET_IDS_PATH = {"widget", "widgetIds"};

    /**
     * Each element tag is handed whole to the element class chosen by its type attribute, which
     * then reads its own content.
     */
    private static final String[] ELEMENT_PATH = {"widget", "elements", "element"};

    /**
     * Maps the type attribute to the class that readXml instantiates through its no-argument
     * constructor. elementTypeNames below is the inverse and is used by writeXml, so a new element
     * class has to be entered in both maps or it cannot be written and read back.
     */
    private static HashMap<String, Class> elementTypes = new HashMap<String, Class>();

    static {
        elementTypes.put("text", ExtendedElement.class);
        elementTypes.put("rectangle", ListElement.class);
        elementTypes.put("ellipse", ShapeElement.class);
        elementTypes.put("background", EmptyElement.class);
        elementTypes.put("image", ImageElement.class);
    }

    /**
     * imageLock keeps drawing in renderToBitmap and PNG compression in saveImage from overlapping,
     * so a save never reads a half-drawn frame. cacheLock serializes whole saveImage calls, which
     * share imageCounter, the cache files and imageUri.
     */
    private final Object imageLock = new Object();
    private final Object cacheLock = new Object();
    /**
     * One task per widget, created with the widget and returned unchanged by getRefreshTask.
     */
    private RefreshTask refreshTask = new RefreshTask();
    private static HashMap<Class, String> elementTypeNames = new HashMap<Class, String>();

    static {
        elementTypeNames.put(ExtendedElement.class, "text");
        elementTypeNames.put(ListElement.class, "rectangle");
        elementTypeNames.put(ShapeElement.class, "ellipse");
        elementTypeNames.put(EmptyElement.class, "background");
        elementTypeNames.put(ImageElement.class, "image");
    }

    private String name;
    private int width;
    private int height;
    private boolean autoRefresh;
    private long autoRefreshFrequency;
    private boolean wakeDevice;
    private int bitmapScalingFactor;
    private boolean stretchToFillArea;
    /**
     * App widget ids bound to this widget. refresh updates each of them after saving the image,
     * and writeXml stores them as a comma-separated list.
     */
    private HashSet<Integer> widgetIds;
    /**
     * Clickable grid indexed as [row][column]. handleIntent reads cell x of row y as
     * clickableRows.get(y).get(x), and rows may hold different numbers of cells.
     */
    private ArrayList<ArrayList<ClickableActions>> clickableRows;
    private boolean clickableFeedback;
    /**
     * Paint order, first to last. The constructor puts the background element at index 0, so it is
     * drawn under everything else.
     */
    private ArrayList<WidgetElement2> elements;
    /**
     * PendingIntent of the most recently scheduled refresh alarm, or null. unregisterAlarm looks
     * the intent up again when this is null.
     */
    private PendingIntent alarmIntent;
    /**
     * Public and written directly by undo, so an assignment made straight to this field records no
     * undo step and skips the change check in setSelectedElement.
     */
    public WidgetElement2 selectedElement;
    private Uri imageUri;
    /**
     * Slot (0 to 2) of the cache file that saveImage writes next.
     */
    private int imageCounter;

    /**
     * A new widget starts with one background element at index 0 and a size of 200 by 250 units.
     * Its scaling factor is 1, and auto refresh is off with a one-hour period (1000 * 60 * 60 =
     * 3,600,000 ms).
     */
    public Widget(String name) {
        this.name = name;
        this.elements = new ArrayList<WidgetElement2>();
        EmptyElement backgroundElement = new EmptyElement();
        backgroundElement.setParent(this);
        elements.add(backgroundElement);

        width = 200;
        height = 250;
        autoRefresh = false;
        autoRefreshFrequency = 1000L * 60L * 60L;
        wakeDevice = false;
        bitmapScalingFactor = 1;
        widgetIds = new HashSet<Integer>();
        clickableRows = new ArrayList<ArrayList<ClickableActions>>();
        clickableFeedback = true;
    }

    /**
     * Erstellt eine Kopie des angegebenen Widgets unter neuem Namen.
     * @param widget Widget, das als Vorlage für das neue Widget dient.
     * @param name Name des neuen Widgets
     */
    public Widget(Widget widget, String name){
        // The delegated constructor adds a fresh background element. The element list is cleared
        // below, so only copies of the source's elements remain.
        this(name);

        this.width = widget.width;
        this.height = widget.height;
        this.autoRefresh = widget.autoRefresh;
        this.autoRefreshFrequency = widget.autoRefreshFrequency;
        this.wakeDevice = widget.wakeDevice;
        this.bitmapScalingFactor = widget.bitmapScalingFactor;
        this.stretchToFillArea = widget.stretchToFillArea;
        // Widget ids are not copied, so the copy starts with no bound home screen widgets. The
        // clickable rows are rebuilt cell by cell, so editing either grid does not change the
        // other, but the ActionConfig objects inside the cells stay shared.
        this.widgetIds = new HashSet<Integer>();
        this.clickableRows = new ArrayList<ArrayList<ClickableActions>>();
        for (ArrayList<ClickableActions> row : widget.clickableRows) {
            ArrayList<ClickableActions> clickableActionses = new ArrayList<ClickableActions>();
            for (ClickableActions clickableActions : row) {
                ClickableActions newClickableActions = new ClickableActions(clickableActions);
                clickableActionses.add(newClickableActions);
            }
            clickableRows.add(clickableActionses);
        }
        this.clickableFeedback = true;

        this.elements.clear();

        // Elemente übernehmen.
        for (WidgetElement2 element : widget.elements) {
            // Each element is copied and then reparented to the new widget. The source's order is
            // kept, including its background at index 0.
            WidgetElement2 newElement = element.copy();
            this.elements.add(newElement);
            newElement.setParent(this);
        }
    }

    /**
     * Records an undo step only when the selection actually changes. Undo writes the earlier
     * element straight back into the field. Redo calls this setter again with the new element.
     */
    public void setSelectedElement(WidgetElement2 element) {
        if (selectedElement != element) {
            // Like the setters below, this records an undo step only when an UndoManager is
            // present and not busy. The step is added between begin and end under one name, and it
            // captures the old value before the field is changed.
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null && !undoManager.isBusy()) {
                String undoName = undoManager.begin("change selection");
                undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.SELECTION) {
                    private WidgetElement2 selectedElement = Widget.this.selectedElement;

                    @Override
                    public void undo() {
                        Widget.this.selectedElement = selectedElement;
                    }

                    @Override
                    public void redo() {
                        Widget.this.setSelectedElement(element);
                    }
                });
                undoManager.end(undoName);
            }

            this.selectedElement = element;
        }
    }

    /**
     * Returns the same task instance on every call.
     */
    public RefreshTask getRefreshTask() {
        return refreshTask;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    /**
     * Only stores the flag. Alarms are scheduled in registerAlarm, which checks this flag, so a
     * change affects scheduling only the next time registerAlarm runs.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String undoName = undoManager.begin("change autorefresh state");
            undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                private boolean oldAutoRefresh = Widget.this.autoRefresh;

                @Override
                public void undo() {
                    Widget.this.autoRefresh = oldAutoRefresh;
                }

                @Override
                public void redo() {
                    // Inside the anonymous class the name autoRefresh refers to the method
                    // parameter, not the field, so redo reapplies the new value. The other setters
                    // work the same way.
                    Widget.this.setAutoRefresh(autoRefresh);
                }
            });
            undoManager.end(undoName);
        }

        this.autoRefresh = autoRefresh;
    }

    public long getAutoRefreshFrequency() {
        return autoRefreshFrequency;
    }

    public void setAutoRefreshFrequency(long autoRefreshFrequency) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String undoName = undoManager.begin("change autorefresh frequency");
            undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                private long oldAutoRefreshFrequency = Widget.this.autoRefreshFrequency;

                @Override
                public void undo() {
                    Widget.this.autoRefreshFrequency = oldAutoRefreshFrequency;
                }

                @Override
                public void redo() {
                    Widget.this.setAutoRefreshFrequency(autoRefreshFrequency);
                }
            });
            undoManager.end(undoName);
        }
        // Clamps the period to at least ten seconds. Passing 5,000 stores 10,000, while 7,200,000
        // is stored unchanged. Redo passes the raw argument, and it is clamped again here.
        this.autoRefreshFrequency = Math.max(1000L * 10L, autoRefreshFrequency);
    }

    public boolean isWakeDevice() {
        return wakeDevice;
    }

    public void setWakeDevice(boolean wakeDevice) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String undoName = undoManager.begin("change wake device");
            undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                private boolean oldWakeDevice = Widget.this.wakeDevice;

                @Override
                public void undo() {
                    Widget.this.wakeDevice = oldWakeDevice;
                }

                @Override
                public void redo() {
                    Widget.this.setWakeDevice(wakeDevice);
                }
            });
            undoManager.end(undoName);
        }
        this.wakeDevice = wakeDevice;
    }

    /**
     * Returns the live set. Ids added or removed through it record no undo step.
     */
    public HashSet<Integer> getWidgetIds() {
        return widgetIds;
    }

    public ArrayList<ArrayList<ClickableActions>> getClickableRows() {
        return clickableRows;
    }

    /**
     * The given list is stored as is, not copied, so later changes to that list object show up in
     * the grid. Undo removes the same object.
     */
    public void addClickableRow(final ArrayList<ClickableActions> row) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String undoName = undoManager.begin("add clickable row");
            undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                @Override
                public void undo() {
                    Widget.this.clickableRows.remove(row);
                }

                @Override
                public void redo() {
                    Widget.this.addClickableRow(row);
                }
            });
            undoManager.end(undoName);
        }

        clickableRows.add(row);
    }

    /**
     * Needs at least one row; with none, get(size - 1) or remove(-1) throws. The last row is
     * captured before removal so that undo can append it back as the last row.
     */
    public void removeLastClickableRow() {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String undoName = undoManager.begin("remove last clickable row");
            undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                private ArrayList<ClickableActions> row = Widget.this.clickableRows.get(Widget.this.clickableRows.size() - 1);

                @Override
                public void undo() {
                    Widget.this.clickableRows.add(row);
                }

                @Override
                public void redo() {
                    Widget.this.removeLastClickableRow();
                }
            });
            undoManager.end(undoName);
        }

        clickableRows.remove(clickableRows.size() - 1);
    }

    /**
     * Appends the cell to the end of an existing row; row must be a valid index.
     */
    public void addClickableCell(final int row, final ClickableActions cell) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String undoName = undoManager.begin("add clickable cell");
            undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                @Override
                public void undo() {
                    Widget.this.clickableRows.get(row).remove(cell);
                }

                @Override
                public void redo() {
                    Widget.this.addClickableCell(row, cell);
                }
            });
            undoManager.end(undoName);
        }

        clickableRows.get(row).add(cell);
    }

    /**
     * Removes the last cell of a row and drops the row once it is empty. Example: with rows
     * [[a],[b]], removeLastClickableCell(1) leaves [[a]]. Undo then finds size 1 == row and
     * appends a new row [b]. A row that still has cells just gets its cell appended back.
     */
    public void removeLastClickableCell(final int row) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String undoName = undoManager.begin("remove last clickable cell");
            undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                private ClickableActions cell =
                        Widget.this.clickableRows.get(row).get(Widget.this.clickableRows.get(row).size() - 1);

                @Override
                public void undo() {
                    if (Widget.this.clickableRows.size() == row) {
                        Widget.this.clickableRows.add(new ArrayList<ClickableActions>(Arrays.asList(cell)));
                    } else {
                        Widget.this.clickableRows.get(row).add(cell);
                    }
                }

                @Override
                public void redo() {
                    Widget.this.removeLastClickableCell(row);
                }
            });
            undoManager.end(undoName);
        }

        ArrayList<ClickableActions> clickableRow = clickableRows.get(row);
        clickableRow.remove(clickableRow.size() - 1);
        if (clickableRow.isEmpty()) {
            clickableRows.remove(row);
        }
    }

    public boolean isClickableFeedback() {
        return clickableFeedback;
    }

    /**
     * The feedback flag is stored and persisted here; nothing else in this class reads it.
     */
    public void setClickableFeedback(boolean clickableFeedback) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String undoName = undoManager.begin("change clickable feedback");
            undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                private boolean oldClickableFeedback = Widget.this.clickableFeedback;

                @Override
                public void undo() {
                    Widget.this.clickableFeedback = oldClickableFeedback;
                }

                @Override
                public void redo() {
                    Widget.this.setClickableFeedback(clickableFeedback);
                }
            });
            undoManager.end(undoName);
        }
        this.clickableFeedback = clickableFeedback;
    }

    /**
     * Schedules the first refresh alarm only when auto refresh is on. The widget is added as
     * trigger listener either way, because cell clicks also arrive through handleIntent.
     */
    public void registerAlarm(final ActionManagerService amService) {
        if (autoRefresh) {
            AlarmManager am = (AlarmManager) amService.getSystemService(Context.ALARM_SERVICE);

            long startTime = System.currentTimeMillis();

            int WRITE_OFF = 50;

            // Anchors the schedule at the start of the current day, as computed by
            // DateFormatUtil.withTimeOfDay, plus WRITE_OFF. The first alarm is requested for that
            // anchor plus one period, for example 01:00:00.050 with a one-hour period.
            startTime = DateFormatUtil.withTimeOfDay(startTime, 0, 0, 0) + WRITE_OFF;

            if (wakeDevice) {
                // The request code is the name's hashCode, and FLAG_CANCEL_CURRENT replaces any
                // earlier intent with that code. The two branches differ only in using RTC_WAKEUP
                // or RTC, which depends on wakeDevice.
                alarmIntent = Preconditions.requireNonNull(
                        PendingIntent.getService(amService, name.hashCode(), createRefreshIntent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                AlarmScheduler.schedule(am, true, false, false, AlarmManager.RTC_WAKEUP, startTime + autoRefreshFrequency, alarmIntent);
            } else {
                alarmIntent = Preconditions.requireNonNull(
                        PendingIntent.getService(amService, name.hashCode(), createRefreshIntent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                AlarmScheduler.schedule(am, true, false, false, AlarmManager.RTC, startTime + autoRefreshFrequency, alarmIntent);
            }
        }

        // Registration happens whether or not auto refresh is on, so click intents are handled for
        // every registered widget.
        amService.addTriggerListener(this);
    }

    /**
     * When no intent is remembered, FLAG_NO_CREATE looks up an existing intent without creating
     * one. That lookup uses the current name for both the request code and the extra, so it finds
     * only an intent built under the same name. The trigger listener is removed in every case.
     */
    public void unregisterAlarm(ActionManagerService amService) {
        PendingIntent pendingIntent = alarmIntent;
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getService(amService, name.hashCode(), createRefreshIntent(), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        }

        if (pendingIntent != null) {
            final AlarmManager am = (AlarmManager) amService.getSystemService(Context.ALARM_SERVICE);
            // Cancels both the alarm and the PendingIntent itself, so a later FLAG_NO_CREATE
            // lookup no longer returns it.
            am.cancel(pendingIntent);
            pendingIntent.cancel();
            alarmIntent = null;
        }

        amService.removeTriggerListener(this);
    }

    /**
     * Builds an explicit intent aimed at ActionManagerService. The widget.source extra carries the
     * name that handleIntent compares, so intents built before a rename no longer match this
     * widget.
     */
    private Intent createRefreshIntent() {
        Intent intent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_REFRESH");
        intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
        intent.putExtra("widget.source", name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        return intent;
    }

    /**
     * Union of the getLinks results of all elements. Null results are skipped, and duplicates
     * collapse in the set.
     */
    public Set<String> collectElementNames() {
        HashSet<String> names = new HashSet<String>();
        for (WidgetElement2 element : elements) {
            HashSet<String> elementNames = element.getLinks();
            if (elementNames != null) {
                names.addAll(elementNames);
            }
        }
        return names;
    }

    /**
     * Returns true when the intent names this widget and is consumed. Returns false when it names
     * another widget, carries another action, or points at a cell outside the grid.
     */
    @Override
    public boolean handleIntent(final ActionManagerService amService, BroadcastReceiver broadcastReceiver, Intent intent) {
        if ("ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_REFRESH".equals(intent.getAction())) {
            if (name.equals(intent.getStringExtra("widget.source"))) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Action matches, updating widget '" + name + "'");
                }

                // Refreshes first, then re-arms the alarm. The next time is computed by
                // AlarmScheduler.nextTriggerTime from the midnight anchor, the period and the
                // current time, so each handled refresh intent schedules the following one.
                refresh(amService, null);

                final AlarmManager am = (AlarmManager) amService.getSystemService(Context.ALARM_SERVICE);

                long startTime = System.currentTimeMillis();

                int WRITE_OFF = 50;

                startTime = DateFormatUtil.withTimeOfDay(startTime, 0, 0, 0) + WRITE_OFF;

                if (wakeDevice) {
                    alarmIntent = Preconditions.requireNonNull(PendingIntent
                            .getService(amService, name.hashCode(), createRefreshIntent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    AlarmScheduler.schedule(am, true, false, false, AlarmManager.RTC_WAKEUP, AlarmScheduler
                            .nextTriggerTime(startTime, autoRefreshFrequency, System.currentTimeMillis()), alarmIntent);
                } else {
                    alarmIntent = Preconditions.requireNonNull(PendingIntent
                            .getService(amService, name.hashCode(), createRefreshIntent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    AlarmScheduler.schedule(am, true, false, false, AlarmManager.RTC, AlarmScheduler
                            .nextTriggerTime(startTime, autoRefreshFrequency, System.currentTimeMillis()), alarmIntent);
                }

                return true;
            }
        } else if ("ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_CLICK_CELL".equals(intent.getAction())) {
            if (name.equals(intent.getStringExtra("widget.source"))) {
                // A missing gesture_type extra means CLICK, while an unknown name makes
                // GestureType.valueOf throw IllegalArgumentException. Missing coordinates read as
                // -1 and missing velocities as 0.
                final GestureType gestureType = GestureType.valueOf(Preconditions.firstNonNull(intent.getStringExtra("gesture_type"), GestureType.CLICK.name()));
                final int x = intent.getIntExtra("x", -1);
                final int y = intent.getIntExtra("y", -1);
                final int screenX = intent.getIntExtra("screen_x", -1);
                final int screenY = intent.getIntExtra("screen_y", -1);
                final float swipeVelocityX = intent.getFloatExtra("swipe_velocity_x", 0f);
                final float swipeVelocityY = intent.getFloatExtra("swipe_velocity_y", 0f);
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Action matches, executing script @" + x + "/" + y + " of widget '" + name + "'");
                }

                // Without a cell position the intent still counts as handled, but nothing runs.
                if (x == -1 || y == -1) {
                    return true;
                }

                // Rejects cells outside the ragged grid. With 2 rows and 3 cells in row 0, y = 2
                // returns false, and so does x = 3 with y = 0.
                if (y > clickableRows.size() - 1 || x > clickableRows.get(y).size() - 1) {
                    return false;
                }

                ClickableActions clickableActions = clickableRows.get(y).get(x);
                if (clickableActions != null) {
                    // A gesture with no mapping in this cell is consumed silently. A
                    // DoNothingAction mapping is only logged.
                    ClickableAction clickableAction = clickableActions.getActions().get(gestureType);
                    if (clickableAction == null) {
                        return true;
                    }

                    ActionConfig prepare = clickableAction.getAction();
                    if (prepare instanceof DoNothingAction) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, "No action was assigned to cell " + x + "/" + y + " in widget '" + name + "'");
                        }
                    } else {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Action matches, executing action " + prepare.getName() + " of widget '" + name + "'");
                        }

                        // Screen position and swipe velocity are passed on so that
                        // executeClickAction can expose them as variables.
                        executeClickAction(amService, prepare, x, y, screenX, screenY, swipeVelocityX, swipeVelocityY, gestureType);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Calls reset on every ImageElement and leaves other element kinds alone.
     */
    public void clearImageCaches() {
        for (WidgetElement2 element : elements) {
            if (element instanceof ImageElement) {
                ((ImageElement) element).reset();
            }
        }
    }

    /**
     * Renders a fresh bitmap on the calling thread and offers it to the overlays. A background
     * task then saves it and updates the bound home screen widgets. refreshFinished, when not
     * null, runs only after those updates complete without error.
     */
    public void refresh(final ActionManagerService amService, final Runnable refreshFinished) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Refreshing widget " + getName());
        }

        // Passing null makes renderToBitmap allocate a new bitmap. The bitmap shared with the
        // overlays is therefore never one that an earlier refresh may recycle.
        final Bitmap bitmapToRecycle = renderToBitmap(null);

        WidgetActivity.notifyWidgetChanged();
        WidgetListActivity.notifyWidgetChanged();

        // Both overlay managers receive the bitmap before it is saved. Their results decide, in
        // the background step, whether saveImage may recycle it.
        final boolean wasOverlayUpdated = WidgetOverlayManager.instance.refreshMatchingOverlays(this, bitmapToRecycle);

        final boolean wearOverlayUpdated = WearWidgetOverlayManager.INSTANCE.refreshOverlaysFor(this, bitmapToRecycle);

        PowerManager pm = (PowerManager) amService.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock is held from here until onFinished. It is released there, after an
        // isHeld check, whether or not the refresh failed.
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AM:WidgetRefresh");
        wakeLock.acquire();
        new BackgroundTask2<Object>() {
            @Override
            public Object doInBackground() {
                // the bitmap may only be recycled when no overlay still shows it
                boolean renderAsBitmap = !wasOverlayUpdated && !wearOverlayUpdated;
                saveImage(amService, bitmapToRecycle, renderAsBitmap);

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult is called inside the try, so a Throwable it throws is logged and
                    // skips both the widget updates and the callback.
                    getResult();

                    for (Integer widgetId : widgetIds) {
                        // Runs only after the background save has returned, so each bound app
                        // widget is updated after the new cache file was written.
                        CustomAppWidgetProvider.updateAppWidget(amService, AppWidgetManager.getInstance(amService), widgetId);
                    }

                    if (refreshFinished != null) {
                        refreshFinished.run();
                    }
                } catch (Throwable ignore) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not refresh widget", ignore);
                    }
                }

                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }.start();
    }

    /**
     * Builds a throwaway Flow in which the trigger container holds one EmptyTrigger connected
     * straight to a single ActionElement for the chosen action. The flow is then executed with
     * variables that describe the click. LogRouter is suspended while the flow and variables are
     * assembled and resumed just before execution.
     */
    private void executeClickAction(ActionManagerService amService, ActionConfig prepare, int x, int y, int screenX, int screenY, float swipeVelocityX, float swipeVelocityY, GestureType gestureType) {
        LogRouter.suspend();

        Flow flow = new Flow();
        flow.setSilent(false);
        flow.setKeepAwake(true);
        flow.setQuiet(true);
        // The flow name is a fixed prefix followed by the widget name, so each widget's click runs
        // carry its name.
        flow.setName("可点击组件" + name);

        final Context context = amService;
        flow.addFlowExecutionListener(new FlowListener() {
            @Override
            public void onConditionEvaluated(Flow f, FlowContext flowContext, FlowConnection connection,
                    Condition2 condition, ExecutionContext executionContext) {
            }

            @Override
            public void onConditionFailed(Flow f, FlowContext flowContext, FlowConnection connection,
                    Condition2 condition, boolean not, Throwable throwable, ExecutionContext executionContext) {
            }

            @Override
            public void onActionExecuted(Flow f, FlowContext flowContext, FlowConnection connection,
                    ActionConfig action, ExecutionContext executionContext) {
            }

            @Override
            public void onActionFailed(Flow f, FlowContext flowContext, FlowConnection connection, ActionConfig action,
                    Throwable throwable, ExecutionContext executionContext) {
                // Only action failures are reported. The toast shows the exception message, or the
                // exception's simple class name when the message is null or empty. The other
                // listener callbacks do nothing.
                if (throwable != null) {
                    String detailMessage = throwable.getMessage();
                    if (detailMessage == null || "".equals(detailMessage)) {
                        detailMessage = throwable.getClass().getSimpleName();
                    }

                    Toast toast = Toast.makeText(context,
                            context.getString(R.string.action_executed_error_toast, detailMessage),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            @Override
            public void onFlowCreated(Flow f, ExecutionContext executionContext, Variables variables) {
            }

            @Override
            public void onFlowChanged(Flow f, ExecutionContext executionContext, Variables variables) {
            }

            @Override
            public void onFlowDeleted(Flow f, ExecutionContext executionContext, Variables variables) {
            }

            @Override
            public void onFlowStarted(Flow f, FlowContext flowContext, ExecutionContext executionContext) {
            }

            @Override
            public void onFlowStopped(Flow f, FlowContext flowContext, ExecutionContext executionContext,
                    boolean interrupted) {
            }
        });

        // The synthetic trigger is both added to the trigger container and passed to Variables, so
        // the click variables are created for this one trigger.
        EmptyTrigger locationHelper = new EmptyTrigger("组件点击");
        ActionElement actionElement = new ActionElement(flow, prepare);
        FlowConnection trueConnection = new FlowConnection(actionElement, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH);
        ExecutionContext executionContext = new ExecutionContext(amService);
        flow.getTriggerContainer().addTrigger(locationHelper);
        flow.addConnection(flow.getTriggerContainer(), trueConnection);

        // Variables are layered over the service's global variables. Widget name, cell x and y (as
        // long) and gesture name are always set. Screen coordinates are set only when both are
        // present. Swipe velocities are set only when at least one is non-zero, so a plain click
        // with velocity (0, 0) leaves them unset.
        Variables variables = new Variables(amService.getGlobalVariables(), locationHelper);
        variables.set(Variables.WIDGET_NAME, this.name);
        variables.set(Variables.WIDGET_CELL_X, (long) x);
        variables.set(Variables.WIDGET_CELL_Y, (long) y);
        variables.set(Variables.GESTURE, gestureType.name());
        if (screenX != -1 && screenY != -1) {
            variables.set(Variables.SCREEN_X, (long) screenX);
            variables.set(Variables.SCREEN_Y, (long) screenY);
        }
        if (!MathUtils.isZero(swipeVelocityX) || !MathUtils.isZero(swipeVelocityY)) {
            variables.set(Variables.SWIPE_VELOCITY_X, (double) swipeVelocityX);
            variables.set(Variables.SWIPE_VELOCITY_Y, (double) swipeVelocityY);
        }

        LogRouter.resume();
        flow.execute(executionContext, false, false, variables);
    }

    /**
     * Lists the two intent actions that handleIntent checks for.
     */
    @Override
    public String[] getActions() {
        return new String[]{"ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_REFRESH", "ch.talnofen.ppam.androidautomagic.intent.action.WIDGET_CLICK_CELL"};
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Renaming changes the request code and widget.source extra used for alarms and clicks. It
     * also changes the cache file names used by saveImage and deleteCachedImages, so alarms and
     * files made under the old name are no longer found from this widget.
     */
    @Override
    public void setName(String name) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String undoName = undoManager.begin("change widget name");
            undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                private String oldName = Widget.this.name;

                @Override
                public void undo() {
                    Widget.this.name = oldName;
                }

                @Override
                public void redo() {
                    Widget.this.setName(name);
                }
            });
            undoManager.end(undoName);
        }
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Width and height are widget units. renderToBitmap multiplies them by bitmapScalingFactor to
     * get the bitmap size in pixels.
     */
    public void setWidth(int width) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String undoName = undoManager.begin("change widget width");
            undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                private int oldWidth = Widget.this.width;

                @Override
                public void undo() {
                    Widget.this.width = oldWidth;
                }

                @Override
                public void redo() {
                    Widget.this.setWidth(width);
                }
            });
            undoManager.end(undoName);
        }
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String undoName = undoManager.begin("change widget height");
            undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                private int oldHeight = Widget.this.height;

                @Override
                public void undo() {
                    Widget.this.height = oldHeight;
                }

                @Override
                public void redo() {
                    Widget.this.setHeight(height);
                }
            });
            undoManager.end(undoName);
        }
        this.height = height;
    }

    public int getBitmapScalingFactor() {
        return bitmapScalingFactor;
    }

    /**
     * A factor of 2 doubles both bitmap dimensions, so a 200 by 250 widget renders at 400 by 500
     * pixels. Elements still draw in unscaled units because renderToBitmap applies canvas.scale.
     */
    public void setBitmapScalingFactor(int bitmapScalingFactor) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String undoName = undoManager.begin("change image quality");
            undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                private int oldBitmapScalingFactor = Widget.this.bitmapScalingFactor;

                @Override
                public void undo() {
                    Widget.this.bitmapScalingFactor = oldBitmapScalingFactor;
                }

                @Override
                public void redo() {
                    Widget.this.setBitmapScalingFactor(bitmapScalingFactor);
                }
            });
            undoManager.end(undoName);
        }
        this.bitmapScalingFactor = bitmapScalingFactor;
    }

    public boolean isStretchToFillArea() {
        return stretchToFillArea;
    }

    public void setStretchToFillArea(boolean stretchToFillArea) {
        UndoManager undoManager = LogRouter.activeLogger;
        if (undoManager != null && !undoManager.isBusy()) {
            String undoName = undoManager.begin("change stretch to fill area");
            undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                private boolean oldStretchToFillArea = Widget.this.stretchToFillArea;

                @Override
                public void undo() {
                    Widget.this.stretchToFillArea = oldStretchToFillArea;
                }

                @Override
                public void redo() {
                    Widget.this.setStretchToFillArea(stretchToFillArea);
                }
            });
            undoManager.end(undoName);
        }
        this.stretchToFillArea = stretchToFillArea;
    }

    /**
     * Ignores an element that is already in the list, as judged by contains. A new element is
     * appended last and so is drawn on top of all others. Undo removes it and clears its parent.
     */
    public void addElement(final WidgetElement2 element) {
        if (!elements.contains(element)) {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null && !undoManager.isBusy()) {
                String undoName = undoManager.begin("add widget element");
                undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                    @Override
                    public void undo() {
                        Widget.this.elements.remove(element);
                        element.setParent(null);
                    }

                    @Override
                    public void redo() {
                        Widget.this.addElement(element);
                    }
                });
                undoManager.end(undoName);
            }

            element.setParent(this);
            elements.add(element);
        }
    }

    /**
     * Does nothing for an element that is not in the list. Undo reparents the element and appends
     * it at the end of the list.
     */
    public void removeElement(final WidgetElement2 element) {
        if (elements.contains(element)) {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null && !undoManager.isBusy()) {
                String undoName = undoManager.begin("remove widget element");
                undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                    @Override
                    public void undo() {
                        element.setParent(Widget.this);
                        Widget.this.elements.add(element);
                    }

                    @Override
                    public void redo() {
                        Widget.this.removeElement(element);
                    }
                });
                undoManager.end(undoName);
            }

            elements.remove(element);
            element.setParent(null);
        }
    }

    /**
     * Swaps the element with its successor, so it is drawn later and ends up above that neighbour.
     * The last element cannot move up. Example: in [bg, a, b], moving a up gives [bg, b, a].
     */
    public void moveElementUp(final WidgetElement2 element) {
        int element_undo_index = elements.indexOf(element);
        int index = element_undo_index;
        if (index != -1 && index < elements.size() - 1) {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null && !undoManager.isBusy()) {
                String undoName = undoManager.begin("move widget element layer up");
                undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                    @Override
                    public void undo() {
                        Widget.this.moveElementDown(element);
                    }

                    @Override
                    public void redo() {
                        Widget.this.moveElementUp(element);
                    }
                });
                undoManager.end(undoName);
            }

            elements.remove(index);
            elements.add(index + 1, element);
        }
    }

    /**
     * Swaps the element with its predecessor, but only from index 2 onward, so this method never
     * moves anything into index 0. In [bg, a, b], moving b down gives [bg, b, a], while a stays
     * put.
     */
    public void moveElementDown(final WidgetElement2 element) {
        int element_undo_index = elements.indexOf(element);
        int index = element_undo_index;
        if (index != -1 && index > 1) {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null && !undoManager.isBusy()) {
                String undoName = undoManager.begin("move widget element layer down");
                undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                    @Override
                    public void undo() {
                        Widget.this.moveElementUp(element);
                    }

                    @Override
                    public void redo() {
                        Widget.this.moveElementDown(element);
                    }
                });
                undoManager.end(undoName);
            }

            elements.remove(index);
            elements.add(index - 1, element);
        }
    }

    /**
     * Returns the live list. Changes made through it skip undo recording and parent assignment.
     */
    public ArrayList<WidgetElement2> getElements() {
        return elements;
    }

    /**
     * Writes scalar settings, then the clickable grid with each action stored by name and gesture,
     * then ids and elements. Each element tag gets a type attribute looked up in elementTypeNames
     * by the element's exact runtime class.
     */
    @Override
    public void writeXml(final ActionManagerService amService, final XmlSerializer ser, boolean includeVariables) throws IOException {
        ser.startTag(XmlPullParser.NO_NAMESPACE, "name")
                .text(name).endTag(XmlPullParser.NO_NAMESPACE, "name");
        ser.startTag(XmlPullParser.NO_NAMESPACE, "width")
                .text(String.valueOf(width)).endTag(XmlPullParser.NO_NAMESPACE, "width");
        ser.startTag(XmlPullParser.NO_NAMESPACE, "height")
                .text(String.valueOf(height)).endTag(XmlPullParser.NO_NAMESPACE, "height");
        ser.startTag(XmlPullParser.NO_NAMESPACE, "bitmapScalingFactor")
                .text(String.valueOf(bitmapScalingFactor)).endTag(XmlPullParser.NO_NAMESPACE, "bitmapScalingFactor");
        ser.startTag(XmlPullParser.NO_NAMESPACE, "stretchToFillArea")
                .text(String.valueOf(stretchToFillArea)).endTag(XmlPullParser.NO_NAMESPACE, "stretchToFillArea");
        ser.startTag(XmlPullParser.NO_NAMESPACE, "autoRefresh")
                .text(String.valueOf(autoRefresh)).endTag(XmlPullParser.NO_NAMESPACE, "autoRefresh");
        ser.startTag(XmlPullParser.NO_NAMESPACE, "autoRefreshFrequency")
                .text(String.valueOf(autoRefreshFrequency)).endTag(XmlPullParser.NO_NAMESPACE, "autoRefreshFrequency");
        ser.startTag(XmlPullParser.NO_NAMESPACE, "wakeDevice")
                .text(String.valueOf(wakeDevice)).endTag(XmlPullParser.NO_NAMESPACE, "wakeDevice");
        // An empty grid still writes an empty clickable tag, and a cell with no mappings writes an
        // empty cell tag.
        ser.startTag(XmlPullParser.NO_NAMESPACE, "clickable");
        for (ArrayList<ClickableActions> clickableActionses : clickableRows) {
            ser.startTag(XmlPullParser.NO_NAMESPACE, "row");
            for (ClickableActions clickableActions : clickableActionses) {
                ser.startTag(XmlPullParser.NO_NAMESPACE, "cell");
                // EnumMap iterates in GestureType declaration order, so the action tags of a cell
                // come out in a fixed order.
                for (Map.Entry<GestureType, ClickableAction> entry : clickableActions.getActions().entrySet()) {
                    String gesture = entry.getKey().name();
                    ActionConfig action = entry.getValue().getAction();
                    ser.startTag(XmlPullParser.NO_NAMESPACE, "action")
                            .attribute(XmlPullParser.NO_NAMESPACE, "gestureType", gesture)
                            .text(action.getName())
                            .endTag(XmlPullParser.NO_NAMESPACE, "action");
                }
                ser.endTag(XmlPullParser.NO_NAMESPACE, "cell");
            }
            ser.endTag(XmlPullParser.NO_NAMESPACE, "row");
        }
        ser.endTag(XmlPullParser.NO_NAMESPACE, "clickable");
        ser.startTag(XmlPullParser.NO_NAMESPACE, "clickableFeedback")
                .text(String.valueOf(clickableFeedback)).endTag(XmlPullParser.NO_NAMESPACE, "clickableFeedback");
        ser.startTag(XmlPullParser.NO_NAMESPACE, "widgetIds");
        ser.text(joinWidgetIds(widgetIds));
        ser.endTag(XmlPullParser.NO_NAMESPACE, "widgetIds");

        ser.startTag(XmlPullParser.NO_NAMESPACE, "elements");
        for (WidgetElement2 element : elements) {
            ser.startTag(XmlPullParser.NO_NAMESPACE, "element").attribute(XmlPullParser.NO_NAMESPACE, "type", elementTypeNames.get(element.getClass()));
            element.writeXml(amService, ser, includeVariables);
            ser.endTag(XmlPullParser.NO_NAMESPACE, "element");
        }
        ser.endTag(XmlPullParser.NO_NAMESPACE, "elements");
    }

    /**
     * Joins the ids with commas and drops the trailing one. {7, 12} gives "7,12" or "12,7"
     * depending on HashSet order, and an empty set gives no text.
     */
    private String joinWidgetIds(HashSet<Integer> widgetIds) {
        StringBuilder sb = new StringBuilder(widgetIds.size() * 4);
        for (Integer i : widgetIds) {
            sb.append(i).append(',');
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * StringTokenizer skips empty tokens, so empty text or ",," yields an empty set. A token that
     * is not a number makes Integer.valueOf throw NumberFormatException.
     */
    private HashSet<Integer> splitWidgetIds(String widgetIds) {
        HashSet<Integer> result = new HashSet<Integer>();
        StringTokenizer st = new StringTokenizer(widgetIds, ",");
        while (st.hasMoreTokens()) {
            result.add(Integer.valueOf(st.nextToken()));
        }
        return result;
    }

    /**
     * Expects the parser to sit inside the widget tag. The context stack starts as ["widget"].
     * Each start tag pushes its name and each end tag pops it, and the loop stops when the
     * widget's own end tag empties the stack. Scalar values are applied at end tags from the last
     * text seen.
     */
    @Override
    public void readXml(final ActionManagerService amService, XmlPullParser parser, final ImportState importState) throws IOException, XmlPullParserException {
        // The grid and the element list are replaced, not merged, so a widget read from XML has no
        // constructor-made background unless the XML contains one.
        clickableRows = new ArrayList<ArrayList<ClickableActions>>();
        elements = new ArrayList<WidgetElement2>();
        // selectionTypeValue only feeds the error message of a failed element read.
        String selectionTypeValue = "";
        String value = "";

        Stack<String> context = new Stack<String>();
        context.push("widget");

        GestureType gestureType = null;

        try {
            int eventType;
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Clearing the text at every start tag keeps an empty tag from taking the
                    // previous tag's text.
                    value = "";
                    context.push(parser.getName());

                    if (XmlPathMatcher.matches(CLICKABLE_ROW_PATH, context)) {
                        clickableRows.add(new ArrayList<ClickableActions>());
                    } else if (XmlPathMatcher.matches(CLICKABLE_ROW_ACTION_PATH, context)) {
                        // An action directly inside a row gets a new cell and the CLICK gesture.
                        // Its action is attached when the matching end tag arrives.
                        gestureType = GestureType.CLICK;
                        clickableRows.get(clickableRows.size() - 1).add(new ClickableActions());
                    } else if (XmlPathMatcher.matches(CLICKABLE_CELL_PATH, context)) {
                        clickableRows.get(clickableRows.size() - 1).add(new ClickableActions());
                    } else if (XmlPathMatcher.matches(CLICKABLE_CELL_ACTION_PATH, context)) {
                        // A missing gestureType attribute defaults to CLICK. An unknown value
                        // throws from valueOf.
                        String gestureTypeAttribute = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "gestureType");
                        if (gestureTypeAttribute != null) {
                            gestureType = GestureType.valueOf(gestureTypeAttribute);
                        } else {
                            gestureType = GestureType.CLICK;
                        }
                    } else if (XmlPathMatcher.matches(ELEMENT_PATH, context)) {
                        // An unknown type attribute leaves clazz null. The resulting exception,
                        // like any failure inside the element's own readXml, is wrapped in an
                        // ActionException that names the type.
                        selectionTypeValue = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "type");
                        try {
                            Class clazz = elementTypes.get(selectionTypeValue);
                            WidgetElement2 element = (WidgetElement2) clazz.newInstance();
                            element.readXml(amService, parser, importState);
                            element.setParent(this);
                            elements.add(element);

                            // Pops this tag's name here. The loop depends on element.readXml
                            // having read through the element's end tag; otherwise that end tag
                            // would pop the stack a second time.
                            context.pop();
                        } catch (Exception e) {
                            throw new ActionException("Could not read widget element of type " + selectionTypeValue, e);
                        }
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    value = parser.getText();
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (XmlPathMatcher.matches(NAME_PATH, context)) {
                        name = value;
                    } else if (XmlPathMatcher.matches(WIDTH_PATH, context)) {
                        // Width, height and scaling factor are parsed with 200, 250 and 1 as
                        // defaults, the same values the constructor uses.
                        width = EditTextValidator.parseIntOrDefault(value, 200);
                    } else if (XmlPathMatcher.matches(HEIGHT_PATH, context)) {
                        height = EditTextValidator.parseIntOrDefault(value, 250);
                    } else if (XmlPathMatcher.matches(SCALING_PATH, context)) {
                        bitmapScalingFactor = EditTextValidator.parseIntOrDefault(value, 1);
                    } else if (XmlPathMatcher.matches(STRETCH_PATH, context)) {
                        stretchToFillArea = Boolean.parseBoolean(value);
                    } else if (XmlPathMatcher.matches(AUTO_REFRESH_PATH, context)) {
                        autoRefresh = Boolean.parseBoolean(value);
                    } else if (XmlPathMatcher.matches(AUTO_REFRESH_FREQUENCY_PATH, context)) {
                        // Parsed against the same ten-second minimum that setAutoRefreshFrequency
                        // enforces, with one hour as the default.
                        autoRefreshFrequency = EditTextValidator.parseLongInRange(value, 1000L * 10L, Long.MAX_VALUE, 1000L * 60L * 60L);
                    } else if (XmlPathMatcher.matches(WAKE_DEVICE_PATH, context)) {
                        wakeDevice = Boolean.parseBoolean(value);
                    } else if (XmlPathMatcher.matches(CLICKABLE_ROW_ACTION_PATH, context)) {
                        // Actions are resolved by name through the service. A name with no
                        // matching action leaves the cell without a mapping for that gesture
                        // instead of failing the read.
                        ActionConfig action = amService.getAction(value);
                        if (action != null) {
                            ArrayList<ClickableActions> clickableActionses = clickableRows.get(clickableRows.size() - 1);
                            clickableActionses.get(clickableActionses.size() - 1).getActions().put(gestureType, new ClickableAction(action));
                        }
                    } else if (XmlPathMatcher.matches(CLICKABLE_CELL_ACTION_PATH, context)) {
                        ActionConfig action = amService.getAction(value);
                        if (action != null) {
                            ArrayList<ClickableActions> clickableActionses = clickableRows.get(clickableRows.size() - 1);
                            clickableActionses.get(clickableActionses.size() - 1).getActions().put(gestureType, new ClickableAction(action));
                        }
                    } else if (XmlPathMatcher.matches(CLICKABLE_FEEDBACK_PATH, context)) {
                        clickableFeedback = Boolean.parseBoolean(value);
                    } else if (XmlPathMatcher.matches(WIDGET_IDS_PATH, context)) {
                        // Replaces the whole id set with the ids listed in the text.
                        widgetIds = splitWidgetIds(value);
                    }

                    context.pop();

                    // Emptying the stack means the widget's own end tag was just consumed, so
                    // reading stops there and leaves the parser for the caller.
                    if (context.isEmpty()) {
                        break;
                    }
                }
            }
        } finally {
            // Image elements are reset even when reading fails partway.
            for (WidgetElement2 element : elements) {
                if (element instanceof ImageElement) {
                    ImageElement widgetImage = (ImageElement) element;
                    widgetImage.reset();
                }
            }
        }
    }

    /**
     * Fits the drawing within maxWidth by maxHeight while keeping the aspect ratio. Example: 200
     * by 250 into 100 by 100 gives scale min(0.5, 0.4) = 0.4 and an 80 by 100 bitmap. Each side is
     * at least 1 pixel, and unlike renderToBitmap this path takes no lock.
     */
    public Bitmap renderBitmap(int maxWidth, int maxHeight) {

        double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);

        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        bitmap.eraseColor(0x00000000);
        canvas.save();
        canvas.scale((float) scale, (float) scale);

        drawElements(canvas);

        canvas.restore();
        return bitmap;
    }

    /**
     * Reuses the given bitmap only when it already has ARGB_8888 and width and height multiplied
     * by bitmapScalingFactor. Otherwise, or for null, it allocates a new one, so callers must use
     * the returned bitmap.
     */
    public Bitmap renderToBitmap(Bitmap bitmap) {
        synchronized (imageLock) {
            if (bitmap == null || bitmap.getWidth() != width * bitmapScalingFactor || bitmap.getHeight() != height * bitmapScalingFactor
                    || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                bitmap = Bitmap.createBitmap(width * bitmapScalingFactor, height * bitmapScalingFactor, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);

            // Cleared to transparent so that a reused bitmap keeps nothing of its earlier frame.
            bitmap.eraseColor(0x00000000);
            canvas.save();
            // Scaling the canvas lets elements draw in widget units whatever the pixel size.
            canvas.scale(bitmapScalingFactor, bitmapScalingFactor);

            drawElements(canvas);

            canvas.restore();
        }
        return bitmap;
    }

    /**
     * Draws in list order, so later elements paint over earlier ones.
     */
    private void drawElements(Canvas canvas) {
        for (int i = 0; i < elements.size(); i++) {
            WidgetElement2 element = elements.get(i);
            element.drawFill(canvas, this);
        }
    }

    /**
     * Draws one element through its draw method at the given scale. drawElements uses drawFill
     * instead.
     */
    public void drawElement(Canvas canvas, WidgetElement2 element, float scale) {
        element.draw(canvas, scale, this);
    }

    /**
     * Divides the height evenly among the rows, and each row's width evenly among its cells. Cells
     * with any real action are drawn with paintOn and the rest with paintOff. Example: height 250
     * with 2 rows gives 125 per row, and a 200-wide row of 4 cells gives 50 per cell, so cell 1 of
     * row 0 spans 53,3 to 97,122 after the inset. With no rows the loop never runs.
     */
    public void drawClickableGrid(Canvas canvas, float scale, Paint paintOn, Paint paintOff) {
        float cellHeight = ((float) height / clickableRows.size());
        for (int i = 0, clickableRowsSize = clickableRows.size(); i < clickableRowsSize; i++) {
            ArrayList<ClickableActions> row = clickableRows.get(i);
            float cellWidth = ((float) width / row.size());
            for (int ii = 0, rowSize = row.size(); ii < rowSize; ii++) {
                ClickableActions clickableActions = row.get(ii);

                // cells are inset by 3 on every side
                if (clickableActions.hasAnyAction()) {
                    canvas.drawRect(ii * cellWidth + 3, i * cellHeight + 3, (ii + 1) * cellWidth - 3, (i + 1) * cellHeight - 3, paintOn);
                } else {
                    canvas.drawRect(ii * cellWidth + 3, i * cellHeight + 3, (ii + 1) * cellWidth - 3, (i + 1) * cellHeight - 3, paintOff);
                }
            }
        }
    }

    public Uri getImageUri() {
        return imageUri;
    }

    @SneakyThrows
    public void saveImage(Context context, Bitmap bitmap, boolean recycle) {
        if (ActionManagerService.isExternalStorageAvailable() && PermissionUtils.hasStoragePermission(context)) {
            synchronized (cacheLock) {
                try {
                    // URL-encoding makes the name usable as a file name. Slot 0 of a widget named
                    // "My Widget" is "My+Widget_0.png".
                    String fileName = URLEncoder.encode(name, "utf-8") + "_" + imageCounter + ".png";

                    // With no cache directory available, the else branch clears imageUri so it
                    // does not point at an old file.
                    VirtualFile widgetImageDir = VirtualFile.fromFile(context.getExternalCacheDir());
                    if (widgetImageDir != null) {
                        VirtualFile widgetImageFile = new VirtualFile(widgetImageDir, fileName);

                        // The slot advances before the write, so a failed write still moves on to
                        // the next one: 0, 1, 2, then 0 again. Consecutive saves therefore use
                        // different file names and URIs.
                        imageCounter++;

                        // rotate between three cache files
                        if (imageCounter >= 3) {
                            imageCounter = 0;
                        }

                        BufferAccessStream os = null;
                        try {
                            os = new BufferAccessStream();
                            long startTime = System.currentTimeMillis();

                            // Only the in-memory compression runs under imageLock, so the lock is
                            // released before the slower file write.
                            synchronized (imageLock) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                            }
                            FileUtils.close(os);

                            OutputStream out = widgetImageFile.openOutputStream();
                            try {
                                // The copy is bounded by size() rather than the buffer's length,
                                // so only the bytes actually written are copied.
                                FileUtils.copyStream(new ByteArrayInputStream(os.getBuffer(), 0, os.size()), out);
                            } finally {
                                FileUtils.closeQuietly(out);
                            }

                            long endTime = System.currentTimeMillis();
                            if (logger.isLoggable(Level.FINE) && (endTime - startTime) > 200) {
                                logger.log(Level.FINE, "Saved widget image in " + (endTime - startTime) + " ms");
                            }
                        } catch (IOException e) {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, "Could not write cached image file to external cache file: " + widgetImageFile.getName(), e);
                            }
                        } finally {
                            FileUtils.closeQuietly(os);
                            // Recycling happens in finally, so the bitmap is released even when
                            // writing fails. A caller that passes recycle = true must not use the
                            // bitmap afterwards.
                            if (recycle) {
                                bitmap.recycle();
                            }
                        }

                        imageUri = Uri.withAppendedPath(Uri.parse("content://ch.talnofen.ppam.androidautomagic.WidgetImageProvider"), widgetImageFile.getName());
                    } else {
                        imageUri = null;

                        if (logger.isLoggable(Level.WARNING)) {
                            logger.log(Level.WARNING, "External cache dir is not available");
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Encoding problem", e);
                    }
                }
            }
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "External storage is not available, not updating widget " + name);
            }
        }
    }

    /**
     * Deletes the three slots that saveImage uses, built with the same name encoding, and ignores
     * failures per file. It finds only files saved under the current name.
     */
    public void deleteCachedImages(Context context) {
        VirtualFile widgetImageDir = VirtualFile.fromFile(context.getExternalCacheDir());
        if (widgetImageDir != null) {
            for (int i = 0; i < 3; i++) {
                try {
                    new VirtualFile(widgetImageDir, URLEncoder.encode(name, "utf-8") + "_" + i + ".png").delete();
                } catch (IOException ignore) {

                }
            }
        }
    }

    /**
     * Matches by identity, not equals, and returns the ClickableAction holders so callers can act
     * on each usage.
     */
    public HashSet<Object> findClickableActionUsages(ActionConfig actionConfig) {
        final HashSet<Object> usages = new HashSet<Object>();
        for (ArrayList<ClickableActions> clickableActionsList : clickableRows) {
            for (ClickableActions clickableActions : clickableActionsList) {
                for (ClickableAction clickableAction : clickableActions.getActions().values()) {
                    if (clickableAction.getAction() == actionConfig) {
                        usages.add(clickableAction);
                    }
                }
            }
        }
        return usages;
    }

    /**
     * Counts direct identity matches, one per gesture mapping. For every cell action that is an
     * ActionPlugin, it also adds the usages found inside it through Flow.countNestedActionUsages,
     * with a fresh visited set for each plugin.
     */
    public int countActionUsages(ActionManagerService context, ActionConfig action) {
        int count = 0;
        for (ArrayList<ClickableActions> clickableActionsList : clickableRows) {
            for (ClickableActions clickableActions : clickableActionsList) {
                for (ClickableAction clickableAction : clickableActions.getActions().values()) {
                    if (clickableAction.getAction() == action) {
                        count++;
                    }
                    if (clickableAction.getAction() instanceof ActionPlugin) {
                        ActionPlugin actionPlugin = (ActionPlugin) clickableAction.getAction();
                        count += Flow.countNestedActionUsages(context, new HashSet<ActionPlugin>(), actionPlugin, action);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Swaps by identity in every cell and gesture. Each swap goes through setAction and so gets
     * its own undo step. Returns whether at least one swap happened.
     */
    public boolean replaceAction(ActionConfig oldAction, ActionConfig newAction) {
        boolean replaced = false;
        for (ArrayList<ClickableActions> clickableActionsList : clickableRows) {
            for (ClickableActions clickableActions : clickableActionsList) {
                for (ClickableAction clickableAction : clickableActions.getActions().values()) {
                    if (clickableAction.getAction() == oldAction) {
                        clickableAction.setAction(newAction);
                        replaced = true;
                    }
                }
            }
        }
        return replaced;
    }

    /**
     * True when the matcher accepts the widget name or any element matches. Stops at the first
     * hit.
     */
    public boolean matchesFilter(StringMatcher matcher) {
        if (matcher.matches(name)) {
            return true;
        }
        for (WidgetElement2 element : elements) {
            if (element.matches(matcher)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mutable holder for the action of one gesture in one cell. Because the holder stays in the
     * map, replaceAction can swap its action in place.
     */
    public static class ClickableAction {

        private ActionConfig action;

        public ClickableAction(ActionConfig action) {
            this.action = action;
        }

        public ActionConfig getAction() {
            return action;
        }

        public void setAction(ActionConfig action) {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null && !undoManager.isBusy()) {
                String undoName = undoManager.begin("change clickable action");
                undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                    private ActionConfig oldAction = ClickableAction.this.action;

                    @Override
                    public void undo() {
                        ClickableAction.this.action = oldAction;
                    }

                    @Override
                    public void redo() {
                        ClickableAction.this.setAction(action);
                    }
                });
                undoManager.end(undoName);
            }
            this.action = action;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("ClickableAction");
            sb.append("{action=").append(action);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * The gesture-to-action map of one grid cell. In the has and describe methods, a
     * DoNothingAction entry counts as no action.
     */
    public static class ClickableActions {

        private EnumMap<GestureType, ClickableAction> actions;

        public ClickableActions() {
            actions = new EnumMap<>(GestureType.class);
        }

        /**
         * Copies the map with new holders around the same ActionConfig objects.
         */
        public ClickableActions(ClickableActions clickableActions) {
            this();
            for (Map.Entry<GestureType, ClickableAction> entry : clickableActions.actions.entrySet()) {
                ClickableAction clickableAction = entry.getValue();
                ClickableAction newClickableAction = new ClickableAction(clickableAction.action);
                actions.put(entry.getKey(), newClickableAction);
            }
        }

        public EnumMap<GestureType, ClickableAction> getActions() {
            return actions;
        }

        /**
         * Undo removes the gesture when it had no entry before, and otherwise restores the
         * previous holder.
         */
        public void putAction(final GestureType gestureType, final ClickableAction clickableAction) {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null && !undoManager.isBusy()) {
                String undoName = undoManager.begin("set clickable action for gesture " + gestureType.name().toLowerCase());
                undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                    private ClickableAction action = actions.get(gestureType);

                    @Override
                    public void undo() {
                        if (action == null) {
                            actions.remove(gestureType);
                        } else {
                            actions.put(gestureType, action);
                        }
                    }

                    @Override
                    public void redo() {
                        ClickableActions.this.putAction(gestureType, clickableAction);
                    }
                });
                undoManager.end(undoName);
            }

            actions.put(gestureType, clickableAction);
        }

        /**
         * The previous holder is captured before removal so that undo can put it back under the
         * same gesture.
         */
        public void removeAction(final GestureType gestureType) {
            UndoManager undoManager = LogRouter.activeLogger;
            if (undoManager != null && !undoManager.isBusy()) {
                String undoName = undoManager.begin("remove clickable action for gesture " + gestureType.name().toLowerCase());
                undoManager.addAction(new UndoableAction(undoName, UndoManager.ChangeKind.STRUCTURAL) {
                    private ClickableAction action = actions.get(gestureType);

                    @Override
                    public void undo() {
                        actions.put(gestureType, action);
                    }

                    @Override
                    public void redo() {
                        ClickableActions.this.removeAction(gestureType);
                    }
                });
                undoManager.end(undoName);
            }

            actions.remove(gestureType);
        }

        public boolean hasAction(GestureType parameterType) {
            ClickableAction action = actions.get(parameterType);
            return action != null && !(action.getAction() instanceof DoNothingAction);
        }

        /**
         * True when any of the four swipe directions has a real action.
         */
        public boolean hasSwipeAction() {
            return hasAction(GestureType.SWIPE_LEFT) || hasAction(GestureType.SWIPE_RIGHT) ||
                    hasAction(GestureType.SWIPE_UP) || hasAction(GestureType.SWIPE_DOWN);
        }

        /**
         * True when any mapped action is not a DoNothingAction. An empty map gives false.
         */
        public boolean hasAnyAction() {
            for (ClickableAction action : actions.values()) {
                if (!(action.getAction() instanceof DoNothingAction)) return true;
            }
            return false;
        }

        public boolean hasActionFor(GestureType parameterType) {
            ClickableAction action = actions.get(parameterType);
            return action != null && !(action.getAction() instanceof DoNothingAction);
        }

        /**
         * Returns an empty string when the gesture has no real action, else the action's name.
         */
        public String getActionDescription(GestureType parameterType) {
            ClickableAction action = actions.get(parameterType);
            return action != null && !(action.getAction() instanceof DoNothingAction) ? action.getAction().getName() : "";
        }

        /**
         * Returns null when no gesture has a real action. With exactly one, it returns the gesture
         * label, a colon and the action name. As soon as a second real action is found, it returns
         * the MULTIPLE label. Label keys are "GestureType." followed by the gesture name.
         */
        public String describeActions() {
            String result = null;
            for (Map.Entry<GestureType, ClickableAction> action : actions.entrySet()) {
                if (!(action.getValue().getAction() instanceof DoNothingAction)) {
                    if (result == null) {
                        result = LocalizedLabels.getLabel("GestureType." + action.getKey().name()) + ": " + action.getValue().getAction().getName();
                    } else {
                        return LocalizedLabels.getLabel("GestureType.MULTIPLE");
                    }
                }
            }
            return result;
        }
    }

    /**
     * Runnable form of refresh. The private constructor leaves the widget's own field as the only
     * instance. Without a running service it only notifies WidgetActivity.
     */
    public class RefreshTask implements Runnable {
        private RefreshTask() {
        }

        @Override
        public void run() {
            WidgetActivity.notifyWidgetChanged();
            ActionManagerService amService = ActionManagerHolder.getService();
            if (amService != null) {
                refresh(amService, null);
            }
        }
    }

    @Override
    public String toString() {
        return "Widget{" +
                "name='" + name + '\'' +
                '}';
    }
}
