package ch.talnofen.ppam.androidautomagic;

import android.accessibilityservice.AccessibilityButtonController;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.FingerprintGestureController;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.model.trigger.AccessibilityButtonTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.FingerprintGestureTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.KeyEventTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.NotificationScreenDisplayedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserInterfaceEventTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app's accessibility service. The system binds it once the user enables it in the
 * accessibility settings; while it is connected, instance is the running service. It keeps the
 * last events for the UI event picker, passes the events that UI event triggers wait for and the
 * toasts that notification screen triggers wait for to the action manager, hands key events to the
 * key event triggers and turns the accessibility button and fingerprint gestures on while triggers
 * use them.
 */
public class AccessibilityService extends android.accessibilityservice.AccessibilityService {

    private static final Logger logger = Logger.getLogger(AccessibilityService.class.getName());

    public static final String ACTION_TRIGGER_ACCESSIBILITY_EVENT = "ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_ACCESSIBILITY_EVENT";
    public static final String ACTION_TRIGGER_ACCESSIBILITY_BUTTON = "ch.talnofen.ppam.androidautomagic.intent.action.TriggerAccessibilityButton";
    public static final String ACTION_TRIGGER_FINGERPRINT_GESTURE = "ch.talnofen.ppam.androidautomagic.intent.action.TriggerFingerprintGesture";
    public static final String ACTION_TRIGGER_NOTIFICATION_SCREEN_DISPLAYED = "ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_SCREEN_DISPLAYED";

    /**
     * The buffer holds at most 30 events; once it is full, each new event drops the oldest one.
     */
    private static final int MAX_RECENT_EVENTS = 30;

    /**
     * Set while the system has the service connected and cleared on unbind and destroy. It is
     * volatile so threads that read it without a lock see the change. Callers must expect null,
     * since the service can go away at any time.
     */
    public static volatile AccessibilityService instance;

    /**
     * Guarded by this object's monitor: events are appended in onAccessibilityEvent and copied in
     * getRecentEvents.
     */
    private final LinkedList<RecentEvent> recentEvents = new LinkedList<RecentEvent>();

    /**
     * Non-null exactly while this callback is registered, so repeated refreshes register it only
     * once.
     */
    private AccessibilityButtonController.AccessibilityButtonCallback buttonCallback;

    /**
     * Non-null exactly while this callback is registered, so repeated refreshes register it only
     * once.
     */
    private FingerprintGestureController.FingerprintGestureCallback gestureCallback;

    /** The overlay control while it is shown. */
    private View overlayControl;

    /** The overlay that lists the last events while it is shown. */
    private View infosView;

    /**
     * One event as the UI event picker shows it.
     */
    public static class RecentEvent {
        /**
         * The package name and text are never null here: missing values are stored as "".
         */
        private final long time;
        private final int eventType;
        private final String packageName;
        private final String text;

        RecentEvent(long time, int eventType, String packageName, String text) {
            this.time = time;
            this.eventType = eventType;
            this.packageName = packageName;
            this.text = text;
        }

        public long getTime() {
            return time;
        }

        public int getEventType() {
            return eventType;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getText() {
            return text;
        }
    }

    /** Whether the system has connected the service. */
    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Set before refresh, so a trigger that registers during the refresh already sees the
        // service as running.
        instance = this;
        refresh();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        // The overlay control was added through this service's window manager, so it is removed
        // while the service still exists.
        hideOverlayControl();
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
        // nothing to stop
    }

    /**
     * The last events, oldest first.
     */
    public synchronized List<RecentEvent> getRecentEvents() {
        // The copy is taken under the lock, so callers can iterate over it while new events
        // arrive.
        return new ArrayList<RecentEvent>(recentEvents);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        CharSequence packageName = event.getPackageName();
        List<CharSequence> texts = event.getText();
        // Only the first text of the event is kept; an event without text is recorded with "".
        CharSequence text = texts.isEmpty() ? null : texts.get(0);
        synchronized (this) {
            recentEvents.add(new RecentEvent(System.currentTimeMillis(), event.getEventType(),
                    packageName == null ? "" : packageName.toString(), text == null ? "" : text.toString()));
            // Trimmed from the oldest end: when a 31st event is added, the first one is dropped.
            while (recentEvents.size() > MAX_RECENT_EVENTS) {
                recentEvents.removeFirst();
            }
        }

        // Only event types with at least one registered UI event trigger reach the action manager;
        // a type without an entry counts as zero.
        Integer count = UserInterfaceEventTrigger.registrationCounts.get(event.getEventType());
        if (count != null && count > 0) {
            Intent intent = new Intent(this, ActionManagerService.class);
            intent.setAction(ACTION_TRIGGER_ACCESSIBILITY_EVENT);
            // The event is copied because the system recycles the event passed in once this
            // callback returns.
            intent.putExtra("accessibility_event", AccessibilityEvent.obtain(event));
            startService(intent);
        }
        // toasts: notification events that carry no notification
        if (NotificationScreenDisplayedTrigger.activeRegistrations > 0 && event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
                && !(event.getParcelableData() instanceof Notification)) {
            // The title is the first event text and may be null; package_name is null when the
            // event has no package.
            startService(new Intent(ACTION_TRIGGER_NOTIFICATION_SCREEN_DISPLAYED).setClass(this, ActionManagerService.class)
                    .putExtra("package_name", packageName == null ? null : packageName.toString()).putExtra("title", text));
        }
    }

    /**
     * Key events reach the key event triggers while at least one is registered; a trigger that
     * blocks the key consumes the event.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        ActionManagerService service = ActionManagerHolder.getService();
        // Returning false leaves the key to the system when there is no action manager or no key
        // event trigger.
        if (service == null || KeyEventTrigger.registrationCount <= 0) {
            return false;
        }
        String keyName = KeyEvent.keyCodeToString(event.getKeyCode());
        // keyCodeToString gives, for example, "KEYCODE_VOLUME_UP", which becomes "VOLUME_UP". A
        // result without the prefix, such as the plain number returned for an unknown code, stays
        // as it is.
        if (keyName.startsWith("KEYCODE_")) {
            keyName = keyName.substring("KEYCODE_".length());
        }
        boolean consumed = false;
        // The loop runs over a copy, so triggers added or removed while a key is handled do not
        // break it. Every key event trigger sees the key even after another has consumed it. A
        // trigger that throws is logged and does not stop the others.
        for (Map.Entry<String, Trigger2> entry : new ArrayList<Map.Entry<String, Trigger2>>(service.getTriggers().entrySet())) {
            if (entry.getValue() instanceof KeyEventTrigger) {
                try {
                    consumed |= ((KeyEventTrigger) entry.getValue()).handleKeyEvent(service, event, keyName);
                } catch (RuntimeException e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Key event trigger " + entry.getKey() + " failed", e);
                    }
                }
            }
        }
        return consumed;
    }

    /**
     * Requests the event types and the key event filtering that the registered triggers need.
     */
    public void refresh() {
        // Before the service is connected there is no info, and nothing is changed.
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            return;
        }
        int eventTypes = 0;
        // The event type bits of all types that have registrations are ORed together; for example,
        // clicked (1) and focused (8) give 9.
        for (Map.Entry<Integer, Integer> entry : UserInterfaceEventTrigger.registrationCounts.entrySet()) {
            if (entry.getValue() != null && entry.getValue() > 0) {
                eventTypes |= entry.getKey();
            }
        }
        // The recent events for the picker are collected for every type.
        info.eventTypes = eventTypes == 0 ? AccessibilityEvent.TYPES_ALL_MASK : eventTypes | AccessibilityEvent.TYPES_ALL_MASK;
        if (KeyEventTrigger.registrationCount > 0) {
            // Key filtering is requested only while key event triggers exist; clearing the flag
            // stops onKeyEvent from being called.
            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        } else {
            info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        }
        setServiceInfo(info);
        // Both calls fetch the service info again after setServiceInfo, so they build on the flags
        // just set.
        refreshConfiguration();
        updateAccessibilityButton();
    }

    /**
     * Listens for fingerprint gestures while a fingerprint gesture trigger is registered.
     */
    public void refreshConfiguration() {
        // Fingerprint gestures and the accessibility button need Android 8.0 (API 26) or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            return;
        }
        FingerprintGestureController controller = getFingerprintGestureController();
        if (FingerprintGestureTrigger.registrationCount > 0) {
            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FINGERPRINT_GESTURES;
            setServiceInfo(info);
            if (gestureCallback == null) {
                gestureCallback = new FingerprintGestureController.FingerprintGestureCallback() {
                    @Override
                    public void onGestureDetected(int gesture) {
                        // Each gesture becomes a start request to the action manager, with the
                        // gesture code in the "gesture" extra.
                        Intent intent = new Intent(AccessibilityService.this, ActionManagerService.class);
                        intent.setAction(ACTION_TRIGGER_FINGERPRINT_GESTURE);
                        intent.putExtra("gesture", gesture);
                        startService(intent);
                    }
                };
                // With a null handler, the callbacks come on the main thread.
                controller.registerFingerprintGestureCallback(gestureCallback, null);
            }
        } else {
            info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_FINGERPRINT_GESTURES;
            setServiceInfo(info);
            if (gestureCallback != null) {
                controller.unregisterFingerprintGestureCallback(gestureCallback);
                gestureCallback = null;
            }
        }
    }

    /**
     * Shows the accessibility button while an accessibility button trigger is registered.
     */
    public void updateAccessibilityButton() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            return;
        }
        AccessibilityButtonController controller = getAccessibilityButtonController();
        // The button flag stays set while at least one accessibility button trigger is registered;
        // the callback is registered once.
        if (AccessibilityButtonTrigger.registeredCount > 0) {
            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_ACCESSIBILITY_BUTTON;
            setServiceInfo(info);
            if (buttonCallback == null) {
                buttonCallback = new AccessibilityButtonController.AccessibilityButtonCallback() {
                    @Override
                    public void onClicked(AccessibilityButtonController controller) {
                        Intent intent = new Intent(AccessibilityService.this, ActionManagerService.class);
                        intent.setAction(ACTION_TRIGGER_ACCESSIBILITY_BUTTON);
                        startService(intent);
                    }
                };
                controller.registerAccessibilityButtonCallback(buttonCallback);
            }
        } else {
            info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_ACCESSIBILITY_BUTTON;
            setServiceInfo(info);
            if (buttonCallback != null) {
                controller.unregisterAccessibilityButtonCallback(buttonCallback);
                buttonCallback = null;
            }
        }
    }

    /**
     * Shows or hides the overlay control.
     */
    public void setOverlayVisible(boolean visible) {
        if (visible) {
            showOverlayControl();
        } else {
            hideOverlayControl();
        }
    }

    /**
     * Shows or hides the overlay that lists the last events (package and text) over the screen,
     * for finding the elements that the control UI action works on.
     */
    public void setInfosVisible(boolean visible) {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Any list already shown is removed first, so only one list window exists and showing it
        // again rebuilds it from the current events.
        if (infosView != null) {
            windowManager.removeView(infosView);
            infosView = null;
        }
        if (visible) {
            StringBuilder text = new StringBuilder();
            for (RecentEvent event : getRecentEvents()) {
                text.append(event.getPackageName()).append(": ").append(event.getText()).append('\n');
            }
            TextView view = new TextView(this);
            view.setText(text);
            // Not focusable and not touchable, so keys and touches pass through to the app
            // underneath.
            windowManager.addView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT));
            infosView = view;
        }
    }

    public boolean isOverlayShown() {
        return overlayControl != null;
    }

    /**
     * Shows a small panel over the other apps: Copy elements puts the script calls for the
     * elements of the active window on the clipboard, Close removes the panel.
     */
    public void showOverlayControl() {
        // Only one panel is shown at a time.
        if (overlayControl != null) {
            return;
        }
        LinearLayout panel = new LinearLayout(this);
        Button copyButton = new Button(this);
        copyButton.setText(R.string.overlay_control_copy_elements);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder script = new StringBuilder();
                // With no active window the root is null, and an empty script is put on the
                // clipboard.
                appendElementCalls(getRootInActiveWindow(), script);
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("script", script.toString()));
            }
        });
        Button closeButton = new Button(this);
        closeButton.setText(R.string.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlayControl();
            }
        });
        panel.addView(copyButton);
        panel.addView(closeButton);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Not focusable but touchable: the buttons work while keys still go to the app underneath.
        params.gravity = Gravity.TOP | Gravity.END;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(panel, params);
        overlayControl = panel;
    }

    private void hideOverlayControl() {
        if (overlayControl != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlayControl);
            overlayControl = null;
        }
    }

    /** One call per element: by view id where the element has one, else by its text. */
    private static void appendElementCalls(AccessibilityNodeInfo node, StringBuilder script) {
        if (node == null) {
            return;
        }
        // A view id wins over text. A node with id "x:id/ok" gives the line clickById("x:id/ok");.
        // A node with neither an id nor text adds no line, but its children are still visited.
        if (node.getViewIdResourceName() != null) {
            script.append("clickById(\"").append(node.getViewIdResourceName()).append("\");\n");
        } else if (node.getText() != null && node.getText().length() > 0) {
            script.append("click(\"").append(node.getText()).append("\");\n");
        }
        // Depth first: each parent comes before its children.
        for (int i = 0; i < node.getChildCount(); i++) {
            appendElementCalls(node.getChild(i), script);
        }
    }
}
