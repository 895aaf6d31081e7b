/*
 * Writes a map of named variables to an object stream and reads it back. The stream holds a count,
 * then each entry as a UTF key followed by one object. Values that are Parcelable but not
 * Serializable are marshalled through an Android Parcel and stored as ParcelData, which
 * readVariables recognizes and unmarshals back into the original value. A value that cannot be
 * stored is written as null, so callers of readVariables must accept null values.
 */
package ch.talnofen.ppam.androidautomagic.parse;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class VariableSerializer {

	private static final Logger logger = Logger.getLogger(VariableSerializer.class.getName());

	private VariableSerializer() {
		// utility class
	}

	public static void writeVariables(ObjectOutputStream oos, Map<String, Object> variables) throws IOException {
		// The count comes first so that readVariables knows how many key/value pairs follow; an
		// empty map writes only 0.
		oos.writeInt(variables.size());
		for (Map.Entry<String, Object> entry : variables.entrySet()) {
			oos.writeUTF(entry.getKey());
			// Strings, numbers and booleans are written directly, without the trial write used
			// below.
			if (entry.getValue() instanceof String || entry.getValue() instanceof Number
					|| entry.getValue() instanceof Boolean) {
				oos.writeObject(entry.getValue());
			} else if (entry.getValue() instanceof Serializable) {
				try {
					// serialize to a throwaway stream first so a failure does not corrupt the real stream
					ObjectOutputStream tmpOos = new ObjectOutputStream(new ByteArrayOutputStream());
					tmpOos.writeObject(entry.getValue());
					tmpOos.close();
					// This is reached only if the trial write succeeded, so the real stream gets
					// the whole object.
					oos.writeObject(entry.getValue());
				} catch (Exception e) {
					if (logger.isLoggable(Level.WARNING)) {
						logger.log(Level.WARNING,
								"Can not persist variable " + entry.getKey() + " of type " + entry.getValue()
										.getClass(), e);
					}
					// The null still fills the value slot, which keeps each key paired with
					// exactly one object for the reader.
					oos.writeObject(null);
				}
			} else if (entry.getValue() instanceof Parcelable) {
				byte[] data;
				Parcel p = Parcel.obtain();
				try {
					// writeValue stores the value's type along with its data, which lets readValue
					// rebuild it later.
					p.writeValue(entry.getValue());
					data = p.marshall();
				} catch (Exception e) {
					if (logger.isLoggable(Level.WARNING)) {
						logger.log(Level.WARNING,
								"Can not persist variable " + entry.getKey() + " of type " + entry.getValue()
										.getClass(), e);
					}
					data = null;
				} finally {
					// The parcel goes back to the pool whether or not marshalling failed.
					p.recycle();
				}
				if (data != null) {
					oos.writeObject(new ParcelData(data));
				} else {
					oos.writeObject(null);
				}
			} else {
				// A value that is neither Serializable nor Parcelable, including a null value, is
				// stored as null.
				oos.writeObject(null);
			}
		}
	}

	/**
	 * Failures for a single value are handled below. Any other exception, such as one from a
	 * truncated stream, is rethrown as a RuntimeException, and no map is returned.
	 */
	public static HashMap<String, Object> readVariables(Context context, ObjectInputStream ois) {
		HashMap<String, Object> variables = new HashMap<String, Object>();
		try {
			int tmpVariableCount = ois.readInt();
			for (int i = 0; i < tmpVariableCount; i++) {
				String key = ois.readUTF();
				Object value = null;
				try {
					value = ois.readObject();
					if (value instanceof ParcelData) {
						byte[] bytes = ((ParcelData) value).getBytes();
						Parcel p = Parcel.obtain();
						try {
							p.unmarshall(bytes, 0, bytes.length);
							// unmarshall leaves the position at the end of the data, so it must be
							// reset before reading.
							p.setDataPosition(0);
							// This class's class loader is used to resolve the concrete Parcelable
							// type.
							value = p.readValue(VariableSerializer.class.getClassLoader());
						} catch (Exception e) {
							if (logger.isLoggable(Level.SEVERE)) {
								logger.log(Level.SEVERE, "Could not read variable " + key, e);
							}
							// A failure here is both logged and shown to the user. The variable is
							// then kept with a null value.
							Toast.makeText(context, context.getString(R.string.could_not_read_global_variable, key),
									Toast.LENGTH_LONG).show();
							value = null;
						} finally {
							p.recycle();
						}
					}
				} catch (OptionalDataException e) {
					// OptionalDataException means primitive data was found where an object was
					// expected. That variable becomes null and reading continues.
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "Missing value for variable " + key, e);
					}
					value = null;
				}
				// If the stream holds a key twice, the later value replaces the earlier one.
				variables.put(key, value);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return variables;
	}

}
