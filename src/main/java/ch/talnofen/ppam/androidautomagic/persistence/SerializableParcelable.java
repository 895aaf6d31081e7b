package ch.talnofen.ppam.androidautomagic.persistence;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Wraps a Parcelable so Java serialization can write it: the value is marshalled into a Parcel
 * when written and unmarshalled again when read.
 */
public class SerializableParcelable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * transient because a Parcelable is not Serializable; writeObject and readObject carry it
     * instead.
     */
    private transient Parcelable value;

    public SerializableParcelable(Parcelable value) {
        this.value = value;
    }

    public Parcelable getValue() {
        return value;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable also writes the class name, which readParcelable needs to recreate
            // the object. A null value is written as a null marker and read back as null.
            parcel.writeParcelable(value, 0);
            byte[] bytes = parcel.marshall();
            // The length prefix tells readObject how many bytes belong to the Parcel.
            out.writeInt(bytes.length);
            out.write(bytes);
        } finally {
            parcel.recycle();
        }
    }

    private void readObject(ObjectInputStream in) throws IOException {
        // A negative length throws NegativeArraySizeException. readFully throws EOFException when
        // fewer bytes follow.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it must be reset before
            // reading.
            parcel.setDataPosition(0);
            value = parcel.readParcelable(SerializableParcelable.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
