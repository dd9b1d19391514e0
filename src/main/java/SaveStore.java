/*
 * Persists game data in one record store, using a table of six record ids that maps each slot
 * number to a record. loadRecords has to run before loadRecord or saveRecord. It either reads the
 * table or, for an empty or short store, adds six one-byte placeholder records and writes their
 * ids into record recordIds[0]. Slot 1 holds the data from GameCanvas.saveSlots, and any other
 * slot the data from GameCanvas.saveGame. Each method opens and closes the store itself, so no
 * handle is kept between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
    // Ids of the save records; the table itself is stored in the first record.
    public static int[] recordIds = new int[6];

    /**
     * Returns true only when the table was read. After creating the placeholders it returns false,
     * as it does on any exception, once the store is closed.
     */
    public static boolean loadRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("actionXiyou04", true);
            int numRecords = store.getNumRecords();
            System.out.println(new StringBuffer().append("dbnum=").append(numRecords).toString());
            byte index;
            // With fewer than six records, six new ones are added and their ids replace the table,
            // even when the store already held some.
            if (numRecords == 0 || numRecords < recordIds.length) {
                byte[] empty = new byte[]{ 0};
                for (index = 0;
                     index < recordIds.length;
                        index++)
                    recordIds[index] = store.addRecord(empty, 0, empty.length);
                // The store is closed before saveRecords, which opens it again on its own.
                store.closeRecordStore();
                saveRecords();
            } else {
                // The table is read from record 1, the first record a new store adds (the host's
                // enumeration order is not the order of adding), and must
                // hold six ints, 24 bytes.
                byte[] data = store.getRecord(1);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                for (index = 0;
                     index < recordIds.length;
                        index++)
                    recordIds[index] = input.readInt();
                input.close();
                store.closeRecordStore();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (RecordStoreException closing) {
            }
            return false;
        }
        return false;
    }

    /**
     * Writes the six ids as ints, 24 bytes, over record recordIds[0]; errors are printed and
     * otherwise ignored.
     */
    private static void saveRecords() {
        byte[] data;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            for (byte index = 0;
                 index < recordIds.length;
                    index++)
                output.writeInt(recordIds[index]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        data = bytes.toByteArray();
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("actionXiyou04", true)).setRecord(recordIds[0], data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        try {
            output.close();
            bytes.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty store returns false before any read. Any failure, such as a bad id or data that
     * ends early, closes the store and returns false, and for slot 1 it also calls
     * GameCanvas.resetSlots.
     */
    public static boolean loadRecord(int slot) {
        RecordStore store = null;
        try {
            int numRecords;
            if ((numRecords = (store = RecordStore.openRecordStore("actionXiyou04", true)).getNumRecords()) == 0) {
                store.closeRecordStore();
                return false;
            }
            byte[] data = store.getRecord(recordIds[slot]);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            if (slot == 1)
                GameCanvas.loadSlots(input);
            else
                GameCanvas.loadGame(input);
            input.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                if (store != null)
                    store.closeRecordStore();
            } catch (RecordStoreException closing) {
            }
            if (slot == 1)
                GameCanvas.resetSlots();
            return false;
        }
    }

    /**
     * Serializes first and returns false if that throws, leaving the stored record untouched;
     * otherwise the whole of record recordIds[slot] is overwritten.
     */
    public static boolean saveRecord(int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            if (slot == 1)
                GameCanvas.saveSlots(output);
            else
                GameCanvas.saveGame(output);
        } catch (Exception e) {
            return false;
        }
        byte[] data = bytes.toByteArray();
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("actionXiyou04", true)).setRecord(recordIds[slot], data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        }
    }
}
