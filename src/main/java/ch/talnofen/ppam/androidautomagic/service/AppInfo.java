package ch.talnofen.ppam.androidautomagic.service;

import android.content.ComponentName;

/**
 * The app in the foreground, named by the component of its top activity.
 */
public class AppInfo {

    public final ComponentName componentName;

    public AppInfo(ComponentName componentName) {
        this.componentName = componentName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppInfo appInfo = (AppInfo) o;
        // Two infos that both hold null components are equal, and hashCode gives both 0, so they
        // fall into one bucket.
        return componentName != null ? componentName.equals(appInfo.componentName) : appInfo.componentName == null;
    }

    @Override
    public int hashCode() {
        return componentName != null ? componentName.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AppInfo{" + componentName + "}";
    }
}
