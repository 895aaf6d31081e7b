/*
 * Holds one widget element's property values in a map keyed by each Property's key string. Typed
 * getters cast the stored object back to Integer, Double, Boolean or String. The set methods first
 * register an undo action with the UndoManager held in LogRouter.activeLogger, then store the
 * value and fire a PropertyChangeEvent whose source is the owning element. The deprecated put
 * methods store and notify by raw key without touching the undo manager.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

import android.graphics.RectF;

import ch.talnofen.ppam.androidautomagic.LogRouter;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoManager.ChangeKind;
import ch.talnofen.ppam.androidautomagiclib.util.undo.UndoableAction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

public class ElementProperties {
	/**
	 * Keys are Property.getKey() strings; each value is the boxed object written by the matching
	 * set or put method, so the getter used must match that type.
	 */
	@NonNull
	private HashMap<String, @NonNull Object> values;
	private WidgetElement2 owner;
	/**
	 * Built with the owner as event source, so listeners receive the element rather than this
	 * holder.
	 */
	private PropertyChangeSupport changeSupport;
	
	public ElementProperties(WidgetElement2 owner) {
		this.owner = owner;
		values = new HashMap<>();
		changeSupport = new PropertyChangeSupport(owner);
	}
	
	/**
	 * Copies the map entries but not the listeners, which start empty in the new change support;
	 * the stored Integer, Double, Boolean and String values are immutable, so sharing them between
	 * both maps is harmless.
	 */
	public ElementProperties(WidgetElement2 owner, ElementProperties srcProperties) {
		this.owner = owner;
		values = new HashMap<>(srcProperties.values);
		changeSupport = new PropertyChangeSupport(owner);
	}
	
	public void addPropertyListener(String propertyKey, PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(propertyKey, l);
	}
	
	public void addListener(PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(l);
	}
	
	public void removeListener(PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(l);
	}
	
	public void removePropertyListener(String propertyKey, PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(propertyKey, l);
	}
	
	/**
	 * Returns the live map, so writes through it skip both undo recording and change events.
	 */
	public @NonNull HashMap<String, @NonNull Object> getValues() {
		return values;
	}
	
	/**
	 * A present key holding a non-Integer makes the cast throw ClassCastException; only an absent
	 * key yields the default.
	 */
	public int getIntOrDefault(@NonNull Property property, int defaultValue) {
		if (!values.containsKey(property.getKey())) {
			return defaultValue;
		} else {
			@NonNull Integer value = (@NonNull Integer) values.get(property.getKey());
			return value;
		}
	}
	
	public void setInt(@NonNull final Property property, final int value) {
		final boolean valueExisted = values.containsKey(property.getKey());
		@Nullable final Object oldObject = values.get(property.getKey());
		@NonNull Integer newInteger = value;

		// An equal value records no undo step, but the store and fire below still run;
		// PropertyChangeSupport suppresses the event when old and new are equal and non-null.
		if (!newInteger.equals(oldObject)) {
			UndoManager undoManager = LogRouter.activeLogger;
			// With no active manager, or one reporting busy, the change is applied without an undo
			// entry.
			if (undoManager != null && !undoManager.isBusy()) {
				String changeId = undoManager.begin("change " + property.toString().toLowerCase());
				undoManager.addAction(new UndoableAction(changeId, ChangeKind.STRUCTURAL) {
					@Override
					public void undo() {
						if (valueExisted) {
							// Restores the previous entry exactly, removing the key if it did not
							// exist before, so getIntOrDefault falls back to its default again.
							values.put(property.getKey(), oldObject);
						} else {
							values.remove(property.getKey());
						}
						// The event is fired in reverse, new value as old and restored value as
						// new, so listeners see the undo as an ordinary change.
						changeSupport.firePropertyChange(property.getKey(), value, oldObject);
					}

					@Override
					public void redo() {
						// Redo replays through setInt, so it stores the value and fires the event
						// again; whether a fresh undo entry is recorded depends on isBusy at that
						// moment.
						setInt(property, value);
					}
				});
				undoManager.end(changeId);
			}
		}

		values.put(property.getKey(), newInteger);

		changeSupport.firePropertyChange(property.getKey(), oldObject, newInteger);
	}
	
	/** @deprecated use setInt instead (for the undo manager to work properly) */
	@Deprecated
	public void putInt(@NonNull final String key, final int value) {
		// The old value is read before the put so the event can report it.
		final Object oldObject = values.get(key);
		@NonNull Integer newInteger = value;
		
		values.put(key, newInteger);
		
		changeSupport.firePropertyChange(key, oldObject, newInteger);
	}
	
	public double getDouble(@NonNull Property property) {
		// A missing key yields null here, so the call to doubleValue throws NullPointerException;
		// use getDoubleOrDefault when the key may be absent.
		return ((@NonNull Double) values.get(property.getKey())).doubleValue();
	}
	
	public double getDoubleOrDefault(@NonNull Property property, double defaultValue) {
		if (!values.containsKey(property.getKey())) {
			return defaultValue;
		} else {
			return ((@NonNull Double) values.get(property.getKey())).doubleValue();
		}
	}
	
	public void setDouble(@NonNull final Property property, final double value) {
		final boolean valueExisted = values.containsKey(property.getKey());
		@Nullable final Object oldObject = values.get(property.getKey());
		@NonNull Double newDouble = value;

		// Double.equals compares bit patterns, so 0.0 and -0.0 count as different while NaN equals
		// NaN.
		if (!newDouble.equals(oldObject)) {
			UndoManager undoManager = LogRouter.activeLogger;
			if (undoManager != null && !undoManager.isBusy()) {
				String changeId = undoManager.begin("change " + property.toString().toLowerCase());
				undoManager.addAction(new UndoableAction(changeId, ChangeKind.STRUCTURAL) {
					@Override
					public void undo() {
						if (valueExisted) {
							values.put(property.getKey(), oldObject);
						} else {
							values.remove(property.getKey());
						}
						changeSupport.firePropertyChange(property.getKey(), value, oldObject);
					}

					@Override
					public void redo() {
						setDouble(property, value);
					}
				});
				undoManager.end(changeId);
			}
		}

		values.put(property.getKey(), newDouble);

		changeSupport.firePropertyChange(property.getKey(), oldObject, newDouble);
	}
	
	/** @deprecated use setDouble instead (for the undo manager to work properly) */
	@Deprecated
	public void putDouble(@NonNull final String key, final double value) {
		final Object oldObject = values.get(key);
		@NonNull Double newDouble = value;
		
		values.put(key, newDouble);
		
		changeSupport.firePropertyChange(key, oldObject, newDouble);
	}
	
	public boolean getBooleanOrDefault(@NonNull Property property, boolean defaultValue) {
		if (!values.containsKey(property.getKey())) {
			return defaultValue;
		} else {
			final @NonNull Object object = values.get(property.getKey());
			return (@NonNull Boolean) object;
		}
	}
	
	public void setBoolean(@NonNull final Property property, final boolean b) {
		final boolean valueExisted = values.containsKey(property.getKey());
		@Nullable final Object oldObject = values.get(property.getKey());
		@NonNull Boolean newBoolean = b;

		if (!newBoolean.equals(oldObject)) {
			UndoManager undoManager = LogRouter.activeLogger;
			if (undoManager != null && !undoManager.isBusy()) {
				String changeId = undoManager.begin("change " + property.toString().toLowerCase());
				undoManager.addAction(new UndoableAction(changeId, ChangeKind.STRUCTURAL) {
					@Override
					public void undo() {
						if (valueExisted) {
							values.put(property.getKey(), oldObject);
						} else {
							values.remove(property.getKey());
						}
						changeSupport.firePropertyChange(property.getKey(), b, oldObject);
					}

					@Override
					public void redo() {
						setBoolean(property, b);
					}
				});
				undoManager.end(changeId);
			}
		}

		values.put(property.getKey(), newBoolean);

		changeSupport.firePropertyChange(property.getKey(), oldObject, newBoolean);
	}
	
	/** @deprecated use setBoolean instead (for the undo manager to work properly) */
	@Deprecated
	public void putBoolean(@NonNull final String key, final boolean b) {
		final Object oldObject = values.get(key);
		@NonNull Boolean newBoolean = b;
		
		values.put(key, newBoolean);
		
		changeSupport.firePropertyChange(key, oldObject, newBoolean);
	}
	
	public @NonNull RectF readBounds(@NonNull RectF r) {
		// Reads the literal keys x, y, width and height; a missing one counts as 0. Example: x=10,
		// y=5, width=30, height=20 gives left 10, top 5, right 40, bottom 25.
		final @Nullable Double x = (Double) values.get("x");
		final @Nullable Double y = (Double) values.get("y");
		final @Nullable Double w = (Double) values.get("width");
		final @Nullable Double h = (Double) values.get("height");
		r.left = x == null ? 0.0f : x.floatValue();
		r.top = y == null ? 0.0f : y.floatValue();
		r.right = r.left + (w == null ? 0.0f : w.floatValue());
		r.bottom = r.top + (h == null ? 0.0f : h.floatValue());
		return r;
	}
	
	/**
	 * Each of the four setDouble calls is a separate undo entry and a separate event, in the order
	 * x, y, width, height, so listeners can observe a half-updated rectangle in between.
	 */
	public void setBounds(@NonNull RectF r) {
		LogRouter.logInfo("change bounds");
		setDouble(CommonProperty.X, r.left);
		setDouble(CommonProperty.Y, r.top);
		setDouble(CommonProperty.WIDTH, r.width());
		setDouble(CommonProperty.HEIGHT, r.height());
		LogRouter.logWarning("change bounds");
	}
	
	public String getString(@NonNull Property property) {
		// Returns null for a missing key; a non-String value throws ClassCastException.
		return (String) values.get(property.getKey());
	}
	
	public String getStringOrDefault(@NonNull Property property, String defaultValue) {
		if (!values.containsKey(property.getKey())) {
			return defaultValue;
		} else {
			return (String) values.get(property.getKey());
		}
	}
	
	public void setString(@NonNull final Property property, @NonNull final String value) {
		final boolean valueExisted = values.containsKey(property.getKey());
		@Nullable final Object oldObject = values.get(property.getKey());

		// The new value is non-null, so its equals handles a null or non-String old value.
		if (!value.equals(oldObject)) {
			UndoManager undoManager = LogRouter.activeLogger;
			if (undoManager != null && !undoManager.isBusy()) {
				String changeId = undoManager.begin("change " + property.toString().toLowerCase());
				undoManager.addAction(new UndoableAction(changeId, ChangeKind.STRUCTURAL) {
					@Override
					public void undo() {
						if (valueExisted) {
							values.put(property.getKey(), oldObject);
						} else {
							values.remove(property.getKey());
						}
						changeSupport.firePropertyChange(property.getKey(), value, oldObject);
					}

					@Override
					public void redo() {
						setString(property, value);
					}
				});
				undoManager.end(changeId);
			}
		}
		
		values.put(property.getKey(), value);
		
		changeSupport.firePropertyChange(property.getKey(), oldObject, value);
	}
	
	/** @deprecated use setString instead (for the undo manager to work properly) */
	@Deprecated
	public void putString(@NonNull final String key, @NonNull final String value) {
		final Object oldObject = values.get(key);

		values.put(key, value);

		changeSupport.firePropertyChange(key, oldObject, value);
	}
}
