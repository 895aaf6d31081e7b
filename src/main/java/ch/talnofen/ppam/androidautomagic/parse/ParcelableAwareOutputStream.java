/*
 * Serializes Java objects and wraps each object that is Parcelable but not Serializable in a
 * SerializableParcelable before writing it. Serializable objects pass through unchanged.
 * replaceObject runs only because the constructor enables replacement.
 */
package ch.talnofen.ppam.androidautomagic.parse;

import android.os.Parcelable;

import ch.talnofen.ppam.androidautomagic.persistence.SerializableParcelable;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class ParcelableAwareOutputStream extends ObjectOutputStream {

  public ParcelableAwareOutputStream(OutputStream out) throws IOException {
    super(out);
    enableReplaceObject(true);
  }

  @Override
  protected Object replaceObject(Object obj) throws IOException {
    if (!(obj instanceof Serializable) && obj instanceof Parcelable) {
      return new SerializableParcelable((Parcelable) obj);
    } else {
      return super.replaceObject(obj);
    }
  }
}
