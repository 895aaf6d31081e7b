package net.dinglisch.android.tasker;

import android.os.Bundle;

/**
 * Stand-in for the result callback of the plug-in maker's plug-in library (not served by any
 * registry): receives the result code and extras that a plug-in sends back.
 */
public interface a {
    void a(int resultCode, Bundle resultData);
}
