package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.InputDialogAction.FontSize;
import ch.talnofen.ppam.androidautomagic.model.action.InputDialogAction.InputDialogType;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Shows the dialog of the input dialog action and hands the answer to the flow: value (value list
 * and indices for several choices), index and operation "ok", "cancel" or "timeout". The action
 * leaves its settings with prepare before it starts this activity.
 */
public class InputDialogActivity extends Activity {

    private static Request pendingRequest;

    private Request request;
    private AlertDialog dialog;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static final class Request {
        String title;
        InputDialogType type;
        String prompt;
        ArrayList<String> inputValues;
        String defaultValue;
        ArrayList<String> defaultValues;
        long defaultTimeMillis;
        FontSize titleFontSize;
        FontSize promptFontSize;
        FontSize fontSize;
        boolean timeoutEnabled;
        long timeout;
        String defaultValueOnTimeout;
        ArrayList<String> timeoutDefaultValues;
        long timeoutDefaultTimeMillis;
        boolean showWhenLocked;
        boolean turnScreenOn;
        boolean keepScreenOn;
        boolean enlargeDialogWidth;
        boolean keyboardCapitalizeSentences;
        Flow flow;
        FlowContext flowContext;
        FlowConnection connection;
        ActionConfig action;
        ActionElement actionElement;
        ExecutionContext executionContext;
    }

    public static synchronized void prepare(String title, InputDialogType type, String prompt, String inputValues, String defaultValue,
                                            ArrayList<String> defaultValues, long defaultTimeMillis, FontSize titleFontSize,
                                            FontSize promptFontSize, FontSize fontSize, boolean timeoutEnabled, long timeout,
                                            String defaultValueOnTimeout, ArrayList<String> timeoutDefaultValues, long timeoutDefaultTimeMillis,
                                            boolean showWhenLocked, boolean turnScreenOn, boolean keepScreenOn, boolean enlargeDialogWidth,
                                            boolean keyboardCapitalizeSentences, Flow flow, FlowContext flowContext, FlowConnection connection,
                                            ActionConfig action, ActionElement actionElement, ExecutionContext executionContext) {
        Request r = new Request();
        r.title = title;
        r.type = type;
        r.prompt = prompt;
        r.inputValues = ListParser.parseLine(inputValues);
        r.defaultValue = defaultValue;
        r.defaultValues = defaultValues;
        r.defaultTimeMillis = defaultTimeMillis;
        r.titleFontSize = titleFontSize;
        r.promptFontSize = promptFontSize;
        r.fontSize = fontSize;
        r.timeoutEnabled = timeoutEnabled;
        r.timeout = timeout;
        r.defaultValueOnTimeout = defaultValueOnTimeout;
        r.timeoutDefaultValues = timeoutDefaultValues;
        r.timeoutDefaultTimeMillis = timeoutDefaultTimeMillis;
        r.showWhenLocked = showWhenLocked;
        r.turnScreenOn = turnScreenOn;
        r.keepScreenOn = keepScreenOn;
        r.enlargeDialogWidth = enlargeDialogWidth;
        r.keyboardCapitalizeSentences = keyboardCapitalizeSentences;
        r.flow = flow;
        r.flowContext = flowContext;
        r.connection = connection;
        r.action = action;
        r.actionElement = actionElement;
        r.executionContext = executionContext;
        pendingRequest = r;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, InputDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    private static synchronized Request takePendingRequest() {
        Request r = pendingRequest;
        pendingRequest = null;
        return r;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = takePendingRequest();
        if (request == null) {
            finish();
            return;
        }

        int flags = 0;
        if (request.showWhenLocked) {
            flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        }
        if (request.turnScreenOn) {
            flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        }
        if (request.keepScreenOn) {
            flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
        getWindow().addFlags(flags);

        dialog = buildDialog();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finishWithValue("", null, -1, null, "cancel");
            }
        });
        dialog.show();
        if (request.enlargeDialogWidth) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        if (request.timeoutEnabled) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishOnTimeout();
                }
            }, request.timeout);
        }
    }

    private AlertDialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(request.title);
        setSize(titleView, request.titleFontSize);
        builder.setCustomTitle(titleView);

        final ArrayList<String> items = request.inputValues;
        String[] labels = items.toArray(new String[0]);
        switch (request.type) {
            case SINGLE_CHOICE_MENU:
                builder.setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        finishWithValue(items.get(which), null, which, null, "ok");
                    }
                });
                return builder.create();
            case SINGLE_CHOICE: {
                final int[] checked = {items.indexOf(request.defaultValue)};
                builder.setSingleChoiceItems(labels, checked[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        checked[0] = which;
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        finishWithValue(checked[0] >= 0 ? items.get(checked[0]) : "", null, checked[0], null, "ok");
                    }
                });
                break;
            }
            case MULTI_CHOICE: {
                final boolean[] checked = new boolean[items.size()];
                for (int i = 0; i < checked.length; i++) {
                    checked[i] = request.defaultValues.contains(items.get(i));
                }
                builder.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        ArrayList<String> values = new ArrayList<>();
                        ArrayList<Integer> indices = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                values.add(items.get(i));
                                indices.add(i);
                            }
                        }
                        finishWithValue(null, values, -1, indices, "ok");
                    }
                });
                break;
            }
            default:
                builder.setView(buildInputView());
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        finishWithValue(readInput(), null, -1, null, "ok");
                    }
                });
                break;
        }
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                finishWithValue("", null, -1, null, "cancel");
            }
        });
        return builder.create();
    }

    private View inputView;

    private View buildInputView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (!"".equals(request.prompt)) {
            TextView promptView = new TextView(this);
            promptView.setText(request.prompt);
            setSize(promptView, request.promptFontSize);
            layout.addView(promptView);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(request.defaultTimeMillis);
        switch (request.type) {
            case DATE:
            case DATE_TIME: {
                DatePicker datePicker = new DatePicker(this);
                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                layout.addView(datePicker);
                if (request.type == InputDialogType.DATE) {
                    inputView = datePicker;
                    break;
                }
                TimePicker timePicker = new TimePicker(this);
                timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(calendar.get(Calendar.MINUTE));
                layout.addView(timePicker);
                inputView = layout;
                break;
            }
            case TIME: {
                TimePicker timePicker = new TimePicker(this);
                timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(calendar.get(Calendar.MINUTE));
                layout.addView(timePicker);
                inputView = timePicker;
                break;
            }
            default: {
                EditText editText = new EditText(this);
                editText.setText(request.defaultValue);
                editText.setInputType(inputType(request.type, request.keyboardCapitalizeSentences));
                setSize(editText, request.fontSize);
                layout.addView(editText);
                inputView = editText;
                break;
            }
        }
        return layout;
    }

    private static int inputType(InputDialogType type, boolean capitalizeSentences) {
        switch (type) {
            case SINGLE_LINE_TEXT:
                return InputType.TYPE_CLASS_TEXT | (capitalizeSentences ? InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : 0);
            case PASSWORD:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            case PIN:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            case NUMBER:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
            case PHONE:
                return InputType.TYPE_CLASS_PHONE;
            default:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | (capitalizeSentences ? InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : 0);
        }
    }

    /** Text types give the text (a number for NUMBER), date and time types the chosen time in milliseconds. */
    private Object readInput() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (inputView instanceof EditText) {
            String text = ((EditText) inputView).getText().toString();
            if (request.type == InputDialogType.NUMBER) {
                try {
                    return Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    return text;
                }
            }
            return text;
        }
        if (inputView instanceof DatePicker) {
            readDate((DatePicker) inputView, calendar);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
        } else if (inputView instanceof TimePicker) {
            readTime((TimePicker) inputView, calendar);
        } else {
            ViewGroup layout = (ViewGroup) inputView;
            readDate((DatePicker) layout.getChildAt(layout.getChildCount() - 2), calendar);
            readTime((TimePicker) layout.getChildAt(layout.getChildCount() - 1), calendar);
        }
        return calendar.getTimeInMillis();
    }

    private static void readDate(DatePicker picker, Calendar calendar) {
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
    }

    private static void readTime(TimePicker picker, Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, picker.getHour());
        calendar.set(Calendar.MINUTE, picker.getMinute());
    }

    private void setSize(TextView view, FontSize size) {
        if (size != null && size != FontSize.DEFAULT) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.getValue());
        }
    }

    private void finishOnTimeout() {
        if (request == null) {
            return;
        }
        switch (request.type) {
            case MULTI_CHOICE: {
                ArrayList<Integer> indices = new ArrayList<>();
                for (String value : request.timeoutDefaultValues) {
                    indices.add(request.inputValues.indexOf(value));
                }
                finishWithValue(null, request.timeoutDefaultValues, -1, indices, "timeout");
                break;
            }
            case SINGLE_CHOICE:
            case SINGLE_CHOICE_MENU:
                finishWithValue(request.defaultValueOnTimeout, null, request.inputValues.indexOf(request.defaultValueOnTimeout), null, "timeout");
                break;
            case DATE:
            case TIME:
            case DATE_TIME:
                finishWithValue(request.timeoutDefaultTimeMillis, null, -1, null, "timeout");
                break;
            default:
                finishWithValue(request.defaultValueOnTimeout, null, -1, null, "timeout");
                break;
        }
    }

    private void finishWithValue(Object value, ArrayList<String> values, int index, ArrayList<Integer> indices, String operation) {
        Request r = request;
        request = null;
        handler.removeCallbacksAndMessages(null);
        if (r != null) {
            Variables variables = r.flowContext.getVariables();
            if (values != null) {
                variables.set(Variables.VALUE_LIST, values);
                variables.set(Variables.INDICES, indices);
            } else {
                variables.set(Variables.VALUE, value);
                variables.set(Variables.INDEX, index >= 0 ? Integer.valueOf(index) : null);
            }
            variables.set(Variables.OPERATION, operation);
            r.flow.actionFinished(r.flowContext, r.connection, r.actionElement, r.action, null, r.executionContext);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closed without an answer: the flow goes on as after a cancel.
        if (request != null) {
            finishWithValue("", null, -1, null, "cancel");
        }
        super.onDestroy();
    }
}
