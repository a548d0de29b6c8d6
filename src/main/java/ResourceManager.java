import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Static reader for packed resource files. One data stream is kept open, so forward reads only
 * skip bytes, while backward or cross-file reads reopen the file.
 */
public final class ResourceManager {

    private static ResourceManager instance;

    private static int[] offsets;

    private static int[] stringOffsets;
    /**
     * -2 means the open stream's position is unknown and it must not be reused.
     */
    private static int dataPosition = -2;
    private static DataInputStream resourceStream = null;
    private static String currentResource;


    private static int stringIndex = -2;
    private static DataInputStream stringStream = null;
    private static int stringsResource = 0;

    /* Private constructor; the single instance is only used to locate resources */
    private ResourceManager() {
    }

    /**
     * One-time initialization: opens the resource file "r0", reads its offset table,
     * and loads the string table selected by storage slot 2.
     */
    public static void init() {
        // The instance exists only to reach getClass().getResourceAsStream.
        instance = instance == null ? new ResourceManager() : instance;
        try {
            currentResource = "r0";
            resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(currentResource));
            // Entries 0-25 are per-entry offsets, and entry 26 + file number holds the end offset
            // of that split file.
            offsets = new int[27];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = resourceStream.readInt();
            }
            // The table is 27 ints, so 27 * 4 = 108 bytes have been read and the stream sits at
            // offset 108.
            dataPosition = offsets.length * 4;

            stringIndex = -2;
            stringOffsets = new int[119];
            loadStrings(Storage.getIntSlot(2));
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads a resource by packed index from the data stream. Decodes the index to
     * determine which split resource file (r0, r1, ...) to open, reuses the open
     * stream when reading forward, reads raw bytes into a new array, and updates the
     * data position for the next sequential read.
     *
     * @param resourceIndex Packed resource index: (fileNumber << 16) | entry index;
     *                      the top bit selects a standalone resource file
     * @return Byte array containing the resource data, or null if none was read
     */
    public static byte[] readResource(int resourceIndex) {
        byte[] buffer = null;

        if (resourceIndex != -1) {
            try {
                // Extracts file number from high 16 bits
                int fileNumber = (resourceIndex & 0x7FFFFFFF) >> 16;
                // For example, 0x00010005 gives file "r1", entry 5, and 0x80000003 gives
                // standalone entry 3.
                DataInputStream dataStream;

                // Reuse needs a known position, a target at or past it (the stream cannot rewind),
                // the same split file and a clear standalone bit.
                if (dataPosition != -2 && offsets[resourceIndex & 0x7FFF] >= dataPosition
                        && currentResource.equals(new StringBuffer().append("r").append(fileNumber).toString())
                        // The open stream is only reused when the standalone flag is clear
                        && (resourceIndex & 0x80000000) == 0) {
                    // Offsets are absolute within the file, so only the gap from the current
                    // position is skipped.
                    resourceStream.skipBytes(offsets[resourceIndex & 0x7FFF] - dataPosition);
                    dataStream = resourceStream;
                } else {
                    // A stream that cannot be reused is closed first, and the file is reopened
                    // from its start.
                    if (resourceStream != null) {
                        resourceStream.close();
                        resourceStream = null;
                    }
                    currentResource = new StringBuffer().append("r").append(fileNumber).toString();
                    dataStream = openResource(resourceIndex);
                }
                buffer = new byte[resourceSize(resourceIndex)];
                dataStream.readFully(buffer);
                // Split reads leave the stream at offset plus length for the next forward read.
                // Standalone streams are closed, and the position becomes unknown.
                if ((resourceIndex & 0x80000000) == 0) {
                    dataPosition = offsets[resourceIndex & 0x7FFF] + buffer.length;
                    resourceStream = dataStream;
                } else {
                    dataPosition = -2;
                    dataStream.close();
                }
            } catch (Exception exception1) {
            }
        }
        return buffer;
    }

    /**
     * Opens the correct resource file for the given packed index, skips to the
     * entry's offset for split resources, and returns the DataInputStream.
     *
     * @param resourceIndex Packed resource index
     * @return DataInputStream positioned at the entry, or null on error
     */
    private static DataInputStream openResource(int resourceIndex) {
        DataInputStream inputStream = null;

        if (resourceIndex != -1) {
            try {
                String resourceName;
                if ((resourceIndex & 0x80000000) != 0) {
                    // A standalone file is named by the bare entry number, so 0x80000003 opens
                    // "3".
                    resourceName = new StringBuffer().append("").append(resourceIndex & 0x7FFF).toString();
                } else {
                    // Split resources: "r0", "r1"
                    resourceName = new StringBuffer().append("r").append((resourceIndex & 0x7FFFFFFF) >> 16).toString();
                }
                inputStream = new DataInputStream(instance.getClass()
                        .getResourceAsStream(resourceName));

                // Standalone files start at their data, so only split files need a skip.
                if ((resourceIndex & 0x80000000) == 0) {
                    inputStream.skipBytes(offsets[resourceIndex & 0x7FFF]);
                }
            } catch (Exception exception) {
            }
        }
        // Always marked unknown here; readResource sets the real position after reading.
        dataPosition = -2;

        return inputStream;
    }

    /**
     * Loads an image resource by index. Reads the raw bytes via readResource and
     * creates an Image from them.
     *
     * @param resourceIndex Packed resource index
     * @return Image object, or null on error
     */
    public static Image loadImage(int resourceIndex) {
        Image image = null;

        if (resourceIndex != -1) {
            byte[] buffer = readResource(resourceIndex);
            try {
                // A null buffer makes this throw, and the catch turns that into a null image.
                image = Image.createImage(buffer, 0, buffer.length);
            } catch (Exception e) {
                image = null;
            }
        }
        return image;
    }

    /**
     * Returns the byte size of a resource without reading data. For split resources
     * the size is the next valid offset minus the current one; the last entry of a
     * file ends at the offset stored at 26 + file number. Standalone resources store
     * their negated size in the table.
     *
     * @param resourceIndex Packed resource index
     * @return Size in bytes, or 0 for index -1
     */
    private static int resourceSize(int resourceIndex) {
        int sizeBytes = 0;

        if (resourceIndex != -1) {
            int i = resourceIndex & 0x7FFF;
            if ((resourceIndex & 0x80000000) == 0) {
                int i2;
                // Negative entries belong to standalone resources and are passed over. With
                // offsets[5]=100, offsets[6]=-40 and offsets[7]=300, entry 5 is 200 bytes.
                for (i2 = i + 1; offsets[i2] < 0; i2++) {

                }
                // If the next entry is in the end-offset area or does not lie further on, it
                // belongs to another file, so the size runs to this file's end offset.
                if (i2 < 26 && offsets[i2] > offsets[i]) {
                    return offsets[i2] - offsets[i];
                } else {
                    return offsets[26 + ((resourceIndex & 0x7FFFFFFF) >> 16)]
                            - offsets[i];
                }
            } else {
                // A stored -40 gives 40 bytes.
                sizeBytes = -offsets[i];
            }
        }
        return sizeBytes;
    }

    /**
     * Closes both the resource data stream and the string stream,
     * resetting their position trackers to -2 (no valid position).
     */
    public static void closeStreams() {
        try {
            if (resourceStream != null) {
                dataPosition = -2;
                resourceStream.close();
                resourceStream = null;
            }
            if (stringStream != null) {
                stringIndex = -2;
                stringStream.close();
                stringStream = null;
            }
        } catch (Exception exception3) {
        }
    }

    /**
     * Opens the string resource file "l{langId}". Skips the first 7 bytes and a UTF
     * string, then reads the string offset table. Does nothing if the file is missing.
     *
     * @param langId Number of the string file to use
     */
    private static void loadStrings(int langId) {
        try {
            InputStream inputStream;

            if ((inputStream = instance.getClass()
                    .getResourceAsStream(new StringBuffer().append("l").append(langId).toString()))
                    == null) {
                return;
            }
            stringStream = new DataInputStream(inputStream);
            // The string file has a 7-byte header and one UTF string before its table of 119
            // offsets.
            stringStream.skipBytes(7);
            stringStream.readUTF();
            for (int i = 0; i < stringOffsets.length; i++) {
                stringOffsets[i] = stringStream.readInt();
            }
            stringIndex = -2;
            stringsResource = langId;
            return;
        } catch (Exception exception2) {
            return;
        }
    }

    /**
     * Replaces only the first occurrence; input without oldValue comes back unchanged.
     */
    private static String replaceFirst(String input, String oldValue, String newValue)
    {
        int i;
        if((i = input.indexOf(oldValue))>= 0)
            return (new StringBuffer()).append(input.substring(0, i)).append(newValue).append(input.substring(i + oldValue.length())).toString();
        else
            return input;
    }

    /**
     * Synchronized because all callers share one string stream and its position.
     */
    public static synchronized String getString(int index)
    {
        return formatString(index, null);
    }

    public static synchronized String formatString(int index, String args[])
    {
        String s = null;
        if(index != -1)
            try
            {
                // The file is reopened when the position is unknown or the wanted string lies
                // behind it.
                if(stringIndex == -2 || index < stringIndex)
                {
                    if(stringStream != null)
                    {
                        stringStream.close();
                        stringStream = null;
                    }
                    stringStream = new DataInputStream(instance.getClass().getResourceAsStream((new StringBuffer()).append("l").append(stringsResource).toString()));
                    stringStream.skipBytes(stringOffsets[index]);
                } else
                {
                    // After string n has been read, stringIndex is n + 1. This skip relies on
                    // string n + 1 starting exactly where string n ends.
                    stringStream.skipBytes(stringOffsets[index] - stringOffsets[stringIndex]);
                }
                s = stringStream.readUTF();
                // After the last string (118), nothing follows, so the position is marked unknown.
                if(index < 118)
                    stringIndex = index + 1;
                else
                    stringIndex = -2;
                if(args != null)
                {
                    // A single argument fills "%U". Several arguments fill "%0U", "%1U" and so on,
                    // each only once.
                    if(args.length != 1)
                    {
                        for(int i = 0; i < args.length; i++)
                            s = replaceFirst(s, (new StringBuffer()).append("%").append(i).append("U").toString(), args[i]);

                    } else
                    {
                        s = replaceFirst(s, "%U", args[0]);
                    }
                }
            }
            catch(Exception e)
            {
            }
        return s;

    }
}
