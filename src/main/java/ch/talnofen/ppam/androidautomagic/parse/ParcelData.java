/*
 * Wraps raw marshalled parcel bytes so they can pass through Java serialization.
 */
package ch.talnofen.ppam.androidautomagic.parse;

import java.io.Serializable;

public class ParcelData implements Serializable {

	private byte[] bytes;

	public ParcelData(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
