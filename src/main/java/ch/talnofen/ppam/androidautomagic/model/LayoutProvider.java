package ch.talnofen.ppam.androidautomagic.model;

import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

/**
 * Reports which permissions an element needs; parent is its editor, or null outside the editor.
 */
public interface LayoutProvider {

    Permission[] EMPTY_ITEMS = new Permission[0];
    /**
     * Shared result for elements that need no permissions; both flags are false and the permission
     * list is empty.
     */
    RequiredPermissions EMPTY_RESULT = new RequiredPermissions(false, false, EMPTY_ITEMS);

    RequiredPermissions getRequiredPermissions(ViewGroup parent);

}
