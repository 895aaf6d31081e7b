/*
 * Holds the display data of one action reference: type icon, name, description, icon name and
 * path, and the enabled, visible and active flags. Only the name can change after construction.
 * setName records each rename with the routed undo manager, so the rename can be reverted and
 * replayed. equals and hashCode cover every field, so two references built from the same values
 * compare equal.
 */
package ch.talnofen.ppam.androidautomagic;

import ch.talnofen.ppam.androidautomagic.model.NotificationIcon;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoableAction;

public class ActionReference {

    public enum ActionReferenceType {
        ACTION,
        WEAR_ACTION,
        TRIGGER
    }

    private NotificationIcon type;
    private String name;
    private String description;
    private boolean enabled;
    private boolean visible;
    private String iconName;
    private String iconPath;
    private boolean active;

    /**
     * Copies every field from another reference by plain assignment, so the copy shares the
     * strings and the icon type object.
     */
    public ActionReference(ActionReference pActionReference) {
        type = pActionReference.type;
        name = pActionReference.name;
        description = pActionReference.description;
        enabled = pActionReference.enabled;
        visible = pActionReference.visible;
        iconName = pActionReference.iconName;
        iconPath = pActionReference.iconPath;
        active = pActionReference.active;
    }

    public ActionReference(NotificationIcon pType, String pName, String pDescription, boolean pEnabled, boolean pVisible, String pIconName, String pIconPath,
                           boolean pActive) {
        type = pType;
        name = pName;
        description = pDescription;
        enabled = pEnabled;
        visible = pVisible;
        iconName = pIconName;
        iconPath = pIconPath;
        active = pActive;
    }

    public String getName() {
        return name;
    }

    public void setName(final String pName) {
        // Undo recording is skipped when no logger is routed or when it reports busy. A redo that
        // runs while the manager is busy therefore adds no second entry. The name below is
        // assigned in every case.
        final UndoManager undoLogger = LogRouter.activeLogger;
        if (undoLogger != null) {
            if (!undoLogger.isBusy()) {
                final String logId = undoLogger.begin("rename action reference");

                undoLogger.addAction(new UndoableAction(logId, UndoManager.ChangeKind.STRUCTURAL) {
                    // Captured when the entry is built, before the assignment below, so it holds
                    // the name being replaced.
                    private String previousName = name;

                    @Override
                    public void undo()
                    {
                        // Restores the field directly rather than through setName, so undoing
                        // records nothing new.
                        name = previousName;
                    }

                    @Override
                    public void redo()
                    {
                        setName(pName);
                    }
                });

                // Closes the group opened with the same id; begin and end bracket the single
                // rename entry.
                undoLogger.end(logId);
            }
        }

        name = pName;
    }

    public String getDescription() {
        return description;
    }

    public NotificationIcon getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getIconName() {
        return iconName;
    }

    public String getIconPath() {
        return iconPath;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return "ClickableActionReference{" +
                "name=" + name +
                "}";
    }

    /**
     * Compares all eight fields, with a null check only on name.
     */
    @Override
    public boolean equals( final Object o )
    {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        final ActionReference that = ( ActionReference ) o;

        if ( active != that.active ) return false;
        if ( visible != that.visible ) return false;
        if ( enabled != that.enabled ) return false;
        if ( !iconPath.equals( that.iconPath ) ) return false;
        if ( !iconName.equals( that.iconName ) ) return false;
        //noinspection SimplifiableIfStatement
        if ( name != null ? !name.equals( that.name ) : that.name != null ) return false;
        if ( type != that.type ) return false;
        return description.equals( that.description );

    }

    /**
     * Combines the same fields as equals in a multiply-by-31 chain. Because setName changes name,
     * the hash changes after a rename, so a reference must not be renamed while it is stored as a
     * hash key.
     */
    @Override
    public int hashCode()
    {
        int result = type.hashCode();
        result = 31 * result + ( name != null ? name.hashCode() : 0 );
        result = 31 * result + description.hashCode();
        result = 31 * result + ( enabled ? 1 : 0 );
        result = 31 * result + ( visible ? 1 : 0 );
        result = 31 * result + iconName.hashCode();
        result = 31 * result + iconPath.hashCode();
        result = 31 * result + ( active ? 1 : 0 );
        return result;
    }
}
