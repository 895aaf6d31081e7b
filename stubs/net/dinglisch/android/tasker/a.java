package net.dinglisch.android.tasker;

import android.os.Bundle;

/**
 * Stand-in for the result callback of the plug-in maker's plug-in library: receives the result code
 * and extras that a plug-in sends back.
 */
public interface a {
    void a(int resultCode, Bundle resultData);
}
