package ch.talnofen.ppam.androidautomagic.wear2;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.jetbrains.annotations.NotNull;

public class AutomagicWearApplication extends Application {

    @NotNull
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();

        // Started on every process start; the service avoids registering twice.
        final Intent serviceIntent = new Intent(AutomagicWearApplication.this, AutomagicRunnerService.class);
        startService(serviceIntent);

    }
}
