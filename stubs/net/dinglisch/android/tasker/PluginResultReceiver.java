package net.dinglisch.android.tasker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Stand-in for the result receiver of the plug-in maker's plug-in library: a ResultReceiver that a
 * host puts into the plug-in's intent and that hands the plug-in's result to its callback.
 */
public class PluginResultReceiver extends ResultReceiver {

    private final a callback;

    public PluginResultReceiver(Handler handler, a callback) {
        super(handler);
        this.callback = callback;
    }

    /**
     * Results arrive on the main thread of the context.
     */
    public PluginResultReceiver(Context context, a callback) {
        this(new Handler(context.getMainLooper()), callback);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        callback.a(resultCode, resultData);
    }
}
