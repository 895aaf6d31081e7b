package ch.talnofen.ppam.androidautomagiclib.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the Orientation information out of a jpeg image.
 */
public class ExifOrientationReader {

    private static int readUnsignedShort(InputStream in) throws IOException {
        // Big-endian; end of stream yields -1 bytes, which produce a wrong value rather than an
        // error.
        return (in.read() << 8) | in.read();
    }

    /**
     * Reads the 'Orientation' property of an (optional) EXIF attribute in a JPEG image.
     *
     * @param is the source stream to scan
     * @return -1 if undefined, otherwise the orientation value
     */
    public static int readOrientation(InputStream is) throws IOException {
        int[] data = new int[100];
        int i;

        int flag = is.read();
        int mark = is.read();
        // Data must begin with the JPEG start-of-image marker FF D8.
        if ((flag != 0xff) || (mark != 0xd8)) { // Start Of Image
            return -1;
        }

        // read the segments
        while (true) {

            // search for the marker start
            final int[] arr = new int[2];
            for (i = 0; i < 2; i++) {
                arr[i] = is.read();

            }
            flag = arr[0];
            if (flag != 0xff) {
                // marker: 0xff
                return -1;
            }

            mark = arr[1];

            // Every other segment is skipped using its length field, which includes its own two
            // bytes.
            if (mark == 0xe1) {
                break; // EXIF Attributes are in "EXIF Marker Segment" APP1
            }

            // app1 is not it, get to the next mark
            int readed = readUnsignedShort(is);
            int skip = readed - 2;
            while (skip > 0) {
                long skipped = is.skip(skip);
                if (skipped <= 0) {
                    if (is.read() < 0) {
                        return -1; // stream ended inside the segment
                    }
                    skipped = 1;
                }
                skip -= skipped;
            }
        }

        // We have the right mark!
        int length = readUnsignedShort(is); // length

        if (length < 8) {
            return -1;
        }
        // Example: an APP1 length of 108 leaves 100 bytes after the length field and the six-byte
        // "Exif\0\0" header.
        length -= 8; // for APP1 length field and "Exif", "\0", "\0"
        for (i = 0; i < 6; i++) {
            data[i] = is.read();
        }

        if ((data[0] != 'E') || (data[1] != 'x') || (data[2] != 'i') ||
                (data[3] != 'f') || (data[4] != '\0') || (data[5] != '\0')) {
            return -1; // no EXIF
        }

        // Only the first 100 bytes of the TIFF data are read, so an orientation entry beyond them
        // is not found.
        if (length > data.length) { // otherwise, use the existing room
            length = data.length; // but no more
        }

        for (i = 0; i < length; i++) {
            data[i] = is.read();
        }

        if (length < 12) {
            return -1; // minimum data missing
        }

        // identify Endian of TIFF segment
        boolean msb;
        // "II" marks little-endian and "MM" big-endian TIFF data; all later multi-byte values
        // follow this order.
        if ((data[0] == 0x49) && (data[1] == 0x49)) {
            msb = false;
        } else if ((data[0] == 0x4d) && (data[1] == 0x4d)) {
            msb = true;
        } else {
            return -1; // unknown endian
        }


        if (msb) {
            if (data[2] != 0x00) {
                return -1;
            }
            if (data[3] != 0x2a) {
                return -1;
            }
        } else {
            if (data[3] != 0x00) {
                return -1;
            }
            if (data[2] != 0x2a) {
                return -1;
            }
        }

        int pos;
        if (msb) {
            if (data[4] != 0x00) {
                return -1;
            }
            if (data[5] != 0x00) {
                return -1;
            }
            // Offset of the first directory, relative to the TIFF header; the upper two bytes must
            // be zero.
            pos = (data[6] << 8) + data[7];
        } else {
            if (data[7] != 0x00) {
                return -1;
            }
            if (data[6] != 0x00) {
                return -1;
            }
            pos = (data[5] << 8) + data[4];
        }

        // The directory entry count must lie inside the bytes read.
        if (pos > length - 2) {
            return -1; // runs out of given segment
        }

        // found data - get number of entries
        int entries;
        if (msb) {
            entries = (data[pos] << 8) + data[pos + 1];
        } else {
            entries = (data[pos + 1] << 8) + data[pos];
        }
        if (entries == 0) {
            return -1; // no entries, no data
        }

        // entries start after this pointer
        pos += 2;
        // Each directory entry is 12 bytes: tag, type, count, then the value.
        while (pos <= (length - 12)) {
            int type;

            if (msb) {
                type = (data[pos] << 8) + data[pos + 1];
            } else {
                type = (data[pos + 1] << 8) + data[pos];
            }

            // Tag 0x0112 is the orientation tag; its short value sits in the first two bytes of
            // the value field.
            if (type == 0x0112) {
                int XACode = 0;

                if (msb) {
                    int field_size;
                    if (data[pos + 8] != 0x00) {
                        return -1;
                    }
                    field_size = data[pos + 9];

                    // Values above 8 are rejected as invalid orientations.
                    if (field_size > 8) {
                        return -1;
                    }

                    XACode = data[pos + 9];
                }
                else {

                    int field_size;
                    if (data[pos + 9] != 0x00) {
                        return -1;
                    }
                    field_size = data[pos + 8];

                    if (field_size > 8) {
                        return -1;
                    }

                    XACode = data[pos + 8];
                }

                System.out.println("set_flag " + XACode);
                return (XACode);
            }

            // iterate
            entries--;
            if (entries == 0) {
                return -1;
            }
            pos += 12;
        }

        return -1;
    }

}
