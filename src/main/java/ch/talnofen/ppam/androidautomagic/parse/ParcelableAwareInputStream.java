/*
 * Deserializes Java objects and replaces each SerializableParcelable it reads with the object its
 * getValue returns. resolveObject runs only because the constructor enables resolution.
 */
package ch.talnofen.ppam.androidautomagic.parse;

import ch.talnofen.ppam.androidautomagic.persistence.SerializableParcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class ParcelableAwareInputStream extends ObjectInputStream {

  public ParcelableAwareInputStream(InputStream in) throws IOException {
    super(in);
    enableResolveObject(true);
  }

  @Override
  protected Object resolveObject(Object obj) throws IOException {
    if (obj instanceof SerializableParcelable) {
      return ((SerializableParcelable) obj).getValue();
    } else {
      return super.resolveObject(obj);
    }
  }
}
