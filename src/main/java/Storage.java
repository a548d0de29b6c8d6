/*
 * Keeps settings and numbered value slots in static fields and moves a single record to and from
 * an RMS RecordStore. openReader loads record 1 of a named store into an in-memory
 * DataInputStream. openWriter only buffers into memory, and the bytes are written as record 1 when
 * closeStreams runs, so a write must end with closeStreams to reach storage. All stream state is
 * static, so one reader and one writer can be open at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Storage {

    private static int soundLevel = 0;
    private static int screen = 5;
    public static int selectedItem = 0;
    public static int[] savedInts;
    public static boolean saveDirty;
    private static ByteArrayOutputStream recordBuffer = null;
    /**
     * Store name kept from openWriter for flushRecord.
     */
    private static String recordName = null;
    private static DataOutputStream recordWriter = null;
    private static DataInputStream recordReader = null;
    /**
     * Slot arrays of fixed size 10, 9 and 1; an index outside them throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] intSlots = new int[10];
    private static int[] smallSlots = new int[9];
    private static String[] stringSlots = new String[1];

    public static void setIntSlot(int slot, int value) {
        intSlots[slot] = value;
    }

    public static int getIntSlot(int slot) {
        return intSlots[slot];
    }

    public static void setSmallSlot(int slot, int value) {
        smallSlots[slot] = value;
    }

    public static int getSmallSlot(int slot) {
        return smallSlots[slot];
    }

    public static void setStringSlot(int slot, String value) {
        stringSlots[slot] = value;
    }

    public static String getStringSlot(int slot) {
        return stringSlots[slot];
    }

    public static void setSoundLevel(int level) {
        soundLevel = level;
    }

    public static int getSoundLevel() {
        return soundLevel;
    }

    public static void setScreen(int level) {
        screen = level;
    }

    public static int getScreen() {
        return screen;
    }

    /**
     * Opens an existing store without creating it and reads record 1 whole, so the store can be
     * closed at once. A missing store or record, or any other failure, returns null.
     */
    public static DataInputStream openReader(String name) {
        try {
        	RecordStore store=RecordStore.openRecordStore(name,false);
            try {
                recordReader = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } finally {
                store.closeRecordStore();
            }
            
        } catch (Exception e) {
            recordReader = null;
        }
        return recordReader;
    }

    /**
     * Replaces the buffer and writer from any earlier call; nothing is stored until closeStreams.
     */
    public static DataOutputStream openWriter(String name) {
        try {
            recordName = name;
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);
        } catch (Exception e) {
        }

        return recordWriter;
    }

    /**
     * Flushes a pending write before closing, then closes both streams; any exception is dropped.
     */
    public static void closeStreams() {
        try {
            if (recordBuffer != null) {
                flushRecord();
            }

            if (recordWriter != null) {
                recordWriter.close();
                recordWriter = null;
            }

            if (recordReader != null) {
                recordReader.close();
                recordReader = null;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Creates the store if needed. An existing record 1 is overwritten, and a store with no
     * records gets one added, which RMS numbers 1 in a new store. Exceptions are caught, so the
     * call returns normally whether or not the save happened.
     */
    private static void flushRecord() {
        try {
            byte[] data = recordBuffer.toByteArray();
            recordBuffer.close();
            recordBuffer = null;
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            
        } catch (Exception e) {
          
        }
       
    }

}
