package ch.talnofen.ppam.androidautomagic.model;

import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

/**
 * Builds a layout into parent and reports which permissions it needs.
 */
public interface LayoutProvider {

    Permission[] EMPTY_ITEMS = new Permission[0];
    /**
     * Shared result for layouts that need no permissions; both flags are false and the permission
     * list is empty.
     */
    RequiredPermissions EMPTY_RESULT = new RequiredPermissions(false, false, EMPTY_ITEMS);

    RequiredPermissions getRequiredPermissions(ViewGroup parent);

}
