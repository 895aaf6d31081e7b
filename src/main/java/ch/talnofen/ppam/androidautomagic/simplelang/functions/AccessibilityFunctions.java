package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FunctionDefinition.Visibility;
import ch.talnofen.ppam.androidautomagiclib.util.PickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Script functions of the action Control UI: they act on the elements of the active window
 * through the app's accessibility service. An element is found by its text or content
 * description (name(text)), by its view id (nameById(id)) or by view id and index among the
 * elements with that id (nameByIdAndIndex(id, index)). Global functions press home, back and the
 * other system buttons. Names it does not handle fall through to the parent registry.
 */
public class AccessibilityFunctions implements FunctionRegistry {

    /** Element functions that perform one accessibility action: name, action, description. */
    private static final Object[][] ELEMENT_ACTIONS = {
            {"click", AccessibilityNodeInfo.ACTION_CLICK, "Clicks the element"},
            {"longclick", AccessibilityNodeInfo.ACTION_LONG_CLICK, "Long clicks the element"},
            {"select", AccessibilityNodeInfo.ACTION_SELECT, "Selects the element"},
            {"clearSelection", AccessibilityNodeInfo.ACTION_CLEAR_SELECTION, "Clears the selection of the element"},
            {"expand", AccessibilityNodeInfo.ACTION_EXPAND, "Expands the element"},
            {"collapse", AccessibilityNodeInfo.ACTION_COLLAPSE, "Collapses the element"},
            {"cut", AccessibilityNodeInfo.ACTION_CUT, "Cuts the selected text of the element"},
            {"copy", AccessibilityNodeInfo.ACTION_COPY, "Copies the selected text of the element"},
            {"paste", AccessibilityNodeInfo.ACTION_PASTE, "Pastes the clipboard into the element"},
            {"dismiss", AccessibilityNodeInfo.ACTION_DISMISS, "Dismisses the element"},
            {"focus", AccessibilityNodeInfo.ACTION_FOCUS, "Gives the input focus to the element"},
    };

    /** Global functions: name, global action, description. */
    private static final Object[][] GLOBAL_ACTIONS = {
            {"home", AccessibilityService.GLOBAL_ACTION_HOME, "Presses the home button"},
            {"back", AccessibilityService.GLOBAL_ACTION_BACK, "Presses the back button"},
            {"notifications", AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, "Opens the notifications"},
            {"recents", AccessibilityService.GLOBAL_ACTION_RECENTS, "Opens the recent apps"},
            {"quickSettings", AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS, "Opens the quick settings"},
            {"powerDialog", AccessibilityService.GLOBAL_ACTION_POWER_DIALOG, "Opens the power dialog"},
            {"toggleSplitScreen", AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN, "Toggles the split screen"},
            {"lockScreen", AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, "Locks the screen"},
            {"takeScreenshot", AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT, "Takes a screenshot"},
    };

    /** Focus moves from the focused element: name, View focus direction. */
    private static final Object[][] FOCUS_MOVES = {
            {"focusUp", View.FOCUS_UP}, {"focusDown", View.FOCUS_DOWN}, {"focusLeft", View.FOCUS_LEFT},
            {"focusRight", View.FOCUS_RIGHT}, {"focusForward", View.FOCUS_FORWARD}, {"focusBackward", View.FOCUS_BACKWARD},
    };

    public static final FunctionDefinition[] definitions;

    static {
        ArrayList<FunctionDefinition> d = new ArrayList<FunctionDefinition>();
        for (Object[] a : ELEMENT_ACTIONS) {
            addElementFunctions(d, "Boolean", (String) a[0], "", (String) a[2]);
        }
        addElementFunctions(d, "Boolean", "check", "", "Checks the element when it is unchecked");
        addElementFunctions(d, "Boolean", "uncheck", "", "Unchecks the element when it is checked");
        addElementFunctions(d, "Boolean", "isChecked", "", "Returns whether the element is checked");
        addElementFunctions(d, "Boolean", "setSelection2", ", Number start, Number end", "Selects the text from start to end in the element");
        addElementFunctions(d, "Boolean", "setText2", ", String value", "Sets the text of the element");
        addElementFunctions(d, "String", "getText", "", "Returns the text of the element");
        addElementFunctions(d, "String", "getContentDescription", "", "Returns the content description of the element");
        addElementFunctions(d, "List", "getBounds", "", "Returns the bounds of the element on the screen as [left, top, right, bottom]");
        d.add(official("Boolean scrollForward(String text)", "Scrolls the element with the text forward."));
        d.add(official("Boolean scrollForwardById(String id)", "Scrolls the element with the id forward."));
        d.add(official("Boolean scrollBackward(String text)", "Scrolls the element with the text backward."));
        d.add(official("Boolean scrollBackwardById(String id)", "Scrolls the element with the id backward."));
        d.add(official("Boolean existsElementById(String id)", "Returns whether an element with the id exists."));
        d.add(official("Boolean existsElementByIdAndIndex(String id, Number index)", "Returns whether the index-th element with the id exists."));
        d.add(official("Number getNumberOfElementsWithId(String id)", "Returns the number of elements with the id."));
        d.add(official("List getTextInActiveWindow()", "Returns the texts of all elements in the active window."));
        d.add(official("List getContentDescriptionInActiveWindow()", "Returns the content descriptions of all elements in the active window."));
        d.add(official("Boolean touchGesture(List coordinates, Number duration)",
                "Touches the screen along the coordinates [x1, y1, x2, y2, ...] in duration ms."));
        for (Object[] f : FOCUS_MOVES) {
            d.add(official("Boolean " + f[0] + "()", "Moves the input focus from the focused element."));
        }
        for (Object[] g : GLOBAL_ACTIONS) {
            d.add(official("Boolean " + g[0] + "()", g[2] + "."));
        }
        definitions = d.toArray(new FunctionDefinition[d.size()]);
    }

    private static FunctionDefinition official(String signature, String description) {
        return new FunctionDefinition(Visibility.OFFICIAL, signature, description, description, PickerDialog.DEFAULT_CALLBACK);
    }

    private static void addElementFunctions(ArrayList<FunctionDefinition> d, String type, String name, String parameters, String description) {
        d.add(official(type + " " + name + "(String text" + parameters + ")", description + " with the text."));
        d.add(official(type + " " + name + "ById(String id" + parameters + ")", description + " with the id."));
        d.add(official(type + " " + name + "ByIdAndIndex(String id, Number index" + parameters + ")", description + " with the id and the index."));
    }

    private final FunctionRegistry parent;

    private final AccessibilityService service;

    private final HashMap<String, FunctionDefinition> functions;

    /**
     * The service may be null for parsing and checking; calls then fail when they run.
     */
    public AccessibilityFunctions(FunctionRegistry parent, AccessibilityService service) {
        this.parent = parent;
        this.service = service;
        functions = new HashMap<String, FunctionDefinition>(parent.getFunctions());
        for (FunctionDefinition definition : definitions) {
            functions.put(definition.getName(), definition);
        }
    }

    @Override
    public HashMap<String, FunctionDefinition> getFunctions() {
        return functions;
    }

    @Override
    public void execute(FlowElementHolder flowElementHolder, Stack<Object> stack, String name, ArrayList<Node2> arguments,
                        ExecutionContext executionContext, Variables variables) {
        FunctionDefinition definition = ownDefinition(name);
        if (definition == null) {
            parent.execute(flowElementHolder, stack, name, arguments, executionContext, variables);
            return;
        }
        if (service == null) {
            throw new EvaluationException("Accessibility service is not running, function " + name + " can not be executed");
        }

        for (Object[] g : GLOBAL_ACTIONS) {
            if (g[0].equals(name)) {
                stack.push(service.performGlobalAction((Integer) g[1]));
                return;
            }
        }
        for (Object[] f : FOCUS_MOVES) {
            if (f[0].equals(name)) {
                AccessibilityNodeInfo focused = root().findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                AccessibilityNodeInfo next = focused == null ? null : focused.focusSearch((Integer) f[1]);
                stack.push(next != null && next.performAction(AccessibilityNodeInfo.ACTION_FOCUS));
                return;
            }
        }
        if ("getTextInActiveWindow".equals(name) || "getContentDescriptionInActiveWindow".equals(name)) {
            ArrayList<String> texts = new ArrayList<String>();
            collectTexts(root(), "getTextInActiveWindow".equals(name), texts);
            stack.push(texts);
            return;
        }
        if ("touchGesture".equals(name)) {
            List<?> coordinates = (List<?>) stack.pop();
            long duration = Values.asNumber(stack.pop()).longValue();
            stack.push(touchGesture(coordinates, duration));
            return;
        }
        if ("existsElementById".equals(name) || "existsElementByIdAndIndex".equals(name) || "getNumberOfElementsWithId".equals(name)) {
            List<AccessibilityNodeInfo> nodes = findNodes(root(), Values.asString(stack.pop()), true, new ArrayList<AccessibilityNodeInfo>());
            if ("existsElementById".equals(name)) {
                stack.push(!nodes.isEmpty());
            } else if ("existsElementByIdAndIndex".equals(name)) {
                stack.push(Values.asInt(stack.pop()) < nodes.size());
            } else {
                stack.push((long) nodes.size());
            }
            return;
        }

        String base = name.endsWith("ByIdAndIndex") ? name.substring(0, name.length() - 12)
                : name.endsWith("ById") ? name.substring(0, name.length() - 4) : name;
        AccessibilityNodeInfo node = findElement(name, stack);

        if ("check".equals(base) || "uncheck".equals(base)) {
            boolean click = node.isChecked() != "check".equals(base);
            stack.push(!click || performOnSelfOrParent(node, AccessibilityNodeInfo.ACTION_CLICK, null));
        } else if ("isChecked".equals(base)) {
            stack.push(node.isChecked());
        } else if ("setSelection2".equals(base)) {
            Bundle args = new Bundle();
            args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, Values.asInt(stack.pop()));
            args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, Values.asInt(stack.pop()));
            stack.push(node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args));
        } else if ("setText2".equals(base)) {
            Bundle args = new Bundle();
            args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, Values.asString(stack.pop()));
            stack.push(node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args));
        } else if ("getText".equals(base)) {
            stack.push(node.getText() == null ? null : node.getText().toString());
        } else if ("getContentDescription".equals(base)) {
            stack.push(node.getContentDescription() == null ? null : node.getContentDescription().toString());
        } else if ("getBounds".equals(base)) {
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            stack.push(new ArrayList<Object>(Arrays.<Object>asList((long) bounds.left, (long) bounds.top, (long) bounds.right, (long) bounds.bottom)));
        } else if ("scrollForward".equals(base)) {
            stack.push(performOnSelfOrParent(node, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        } else if ("scrollBackward".equals(base)) {
            stack.push(performOnSelfOrParent(node, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        } else {
            for (Object[] a : ELEMENT_ACTIONS) {
                if (a[0].equals(base)) {
                    stack.push(performOnSelfOrParent(node, (Integer) a[1], null));
                    return;
                }
            }
            throw new EvaluationException("Unknown function " + name);
        }
    }

    private static FunctionDefinition ownDefinition(String name) {
        for (FunctionDefinition definition : definitions) {
            if (definition.getName().equals(name)) {
                return definition;
            }
        }
        return null;
    }

    private AccessibilityNodeInfo root() {
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        if (root == null) {
            throw new EvaluationException("No active window");
        }
        return root;
    }

    /**
     * Pops the element's text, or its id and index, and finds it. A text matches the text or the
     * content description of the element, ignoring case, as a part; an element with exactly that
     * text is preferred.
     */
    private AccessibilityNodeInfo findElement(String name, Stack<Object> stack) {
        String key = Values.asString(stack.pop());
        boolean byId = name.endsWith("ById") || name.endsWith("ByIdAndIndex");
        int index = name.endsWith("ByIdAndIndex") ? Values.asInt(stack.pop()) : 0;
        List<AccessibilityNodeInfo> nodes = findNodes(root(), key, byId, new ArrayList<AccessibilityNodeInfo>());
        if (!byId) {
            for (AccessibilityNodeInfo node : nodes) {
                if (key.equals(String.valueOf(node.getText())) || key.equals(String.valueOf(node.getContentDescription()))) {
                    return node;
                }
            }
        }
        if (index < 0 || index >= nodes.size()) {
            throw new EvaluationException("No element '" + key + "'" + (index > 0 ? " with index " + index : "") + " found");
        }
        return nodes.get(index);
    }

    /** The elements of the tree in order whose view id is the key, or whose text contains it. */
    private static List<AccessibilityNodeInfo> findNodes(AccessibilityNodeInfo node, String key, boolean byId, List<AccessibilityNodeInfo> found) {
        if (node == null) {
            return found;
        }
        if (byId ? key.equals(node.getViewIdResourceName()) : contains(node.getText(), key) || contains(node.getContentDescription(), key)) {
            found.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            findNodes(node.getChild(i), key, byId, found);
        }
        return found;
    }

    private static boolean contains(CharSequence text, String key) {
        return text != null && text.toString().toLowerCase().contains(key.toLowerCase());
    }

    /** Texts are often not clickable themselves: the action goes to the nearest element that supports it. */
    private static boolean performOnSelfOrParent(AccessibilityNodeInfo node, int action, Bundle args) {
        for (AccessibilityNodeInfo n = node; n != null; n = n.getParent()) {
            if ((n.getActions() & action) != 0) {
                return n.performAction(action, args);
            }
        }
        return node.performAction(action, args);
    }

    private static void collectTexts(AccessibilityNodeInfo node, boolean text, ArrayList<String> texts) {
        if (node == null) {
            return;
        }
        CharSequence value = text ? node.getText() : node.getContentDescription();
        if (value != null) {
            texts.add(value.toString());
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collectTexts(node.getChild(i), text, texts);
        }
    }

    private boolean touchGesture(List<?> coordinates, long duration) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            throw new EvaluationException("touchGesture requires Android 7.0");
        }
        if (coordinates.size() < 2 || coordinates.size() % 2 != 0) {
            throw new EvaluationException("touchGesture requires a list of x and y coordinates");
        }
        Path path = new Path();
        path.moveTo(Values.asFloat(coordinates.get(0)), Values.asFloat(coordinates.get(1)));
        for (int i = 2; i < coordinates.size(); i += 2) {
            path.lineTo(Values.asFloat(coordinates.get(i)), Values.asFloat(coordinates.get(i + 1)));
        }
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, Math.max(1, duration))).build();
        return service.dispatchGesture(gesture, null, null);
    }
}
