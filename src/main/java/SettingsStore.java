/*
 * Holds UI state in public static fields and settings in key/value byte tables, persisting the
 * first four settings as ints in the "settings" record store. A write calls openOutput, writes to
 * the returned stream, then close, which replaces the store with the buffer. A read calls
 * openInput, then close. The stream, buffer and store are shared static fields, so only one
 * open/close sequence may run at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
   public static int page = 0;
   public static int mode = 0;
   public static int selectedItem = 0;
   public static int[] pageSelections = null;
   public static boolean dirty = false;
   public static boolean redrawBackground = false;
   public static boolean enabled = false;
   public static int index = 0;
   public static boolean firstRun = false;

   private static RecordStore store = null;
   private static ByteArrayOutputStream buffer = null;
   private static DataOutputStream output = null;
   private static DataInputStream input = null;
   private static int recordId = -1;
   // Row 0 holds the setting keys, row 1 their values; only the first 4 are persisted.
   private static byte[][] settingTable = new byte[][]{{11, 10, 9, 12, 8, 16}, {0, 0, 0, 0, 0, 0}};
   private static byte[][] itemTypeTable = new byte[][]{{9, 10, 11, 12, 15, 12}, {0, 0, 0, 0, 0, 0}};

   /**
    * An empty store gets the defaults written and firstRun set; otherwise the four stored ints are
    * read back into row 1 as bytes. The store opened here is closed before openOutput reopens it,
    * and close() shuts it on the read path.
    */
   public static void loadSettings() {
      try {
         store = RecordStore.openRecordStore("settings", true);
         if (store.getNumRecords() == 0) {
            firstRun = true;
            store.closeRecordStore();
            DataOutputStream stream = openOutput("settings", 1);

            for (int i = 0; i < 4; i++) {
               stream.writeInt(settingTable[1][i]);
            }

            stream = null;
            close();
         } else {
            DataInputStream stream = openInput("settings", 1);

            for (int i = 0; i < 4; i++) {
               settingTable[1][i] = (byte) stream.readInt();
            }

            stream = null;
            close();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Scans every column and keeps the last match, or -1 if the key is absent; so in itemTypeTable
    * key 12 resolves to column 5, not 3.
    */
   private static int indexOf(int key, byte[][] table) {
      int found = -1;

      for (int i = 0; i < table[0].length; i++) {
         if (table[0][i] == key) {
            found = i;
         }
      }

      return found;
   }

   /**
    * Values are cast to byte, so 200 is stored as -56. Keys 11, 10, 9 and 12 sit in the first four
    * columns and rewrite all four; key 8 or 16 changes memory only.
    */
   public static void setSetting(int key, int value) {
      int index = indexOf(key, settingTable);
      settingTable[1][index] = (byte)value;
      if (index < 4) {
         try {
            DataOutputStream output = openOutput("settings", 1);

            for (int i = 0; i < 4; i++) {
               output.writeInt(settingTable[1][i]);
            }

            output = null;
            close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * The key must exist in row 0, since a -1 result is used directly as an index.
    */
   public static int getSetting(int key) {
      int index = indexOf(key, settingTable);
      return settingTable[1][index];
   }

   public static void setItemType(int key, int value) {
      int index = indexOf(key, itemTypeTable);
      itemTypeTable[1][index] = (byte)value;
   }

   public static int getItemType(int key) {
      int i = indexOf(key, itemTypeTable);
      return itemTypeTable[1][i];
   }

   public static void setMode(int newMode) {
      mode = newMode;
   }

   public static int getMode() {
      return mode;
   }

   /**
    * Returns null if the store or record is missing; the stream is also kept in the shared field
    * so close() can close it.
    */
   public static DataInputStream openInput(String name, int id) {
      recordId = -1;

      try {
         RecordStore recordStore = RecordStore.openRecordStore(name, false);
         input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(id)));
         recordStore.closeRecordStore();
         recordStore = null;
      } catch (Exception e) {
         input = null;
      }

      return input;
   }

   /**
    * The store stays open and the id is only recorded; flushRecord does not use it.
    */
   public static DataOutputStream openOutput(String name, int id) {
      try {
         recordId = id;
         store = RecordStore.openRecordStore(name, true);
         buffer = new ByteArrayOutputStream();
         output = new DataOutputStream(buffer);
      } catch (Exception e) {
      }

      return output;
   }

   /**
    * The buffer is flushed first, because flushRecord needs the still-open store to get its name.
    */
   public static void close() {
      try {
         if (buffer != null) {
            flushRecord();
         }

         if (output != null) {
            output.close();
            output = null;
         }

         if (input != null) {
            input.close();
            input = null;
         }

         if (store != null) {
            store.closeRecordStore();
            store = null;
         }
      } catch (Exception ignored) {
      }
   }

   // Replaces the whole record store with the buffered data as a single record.
   private static void flushRecord() {
      // Recreating the store makes the new record its first, id 1, which is the id loadSettings
      // reads.
      try {
         byte[] data = buffer.toByteArray();
         buffer.close();
         buffer = null;
         String name = store.getName();
         store.closeRecordStore();
         RecordStore.deleteRecordStore(name);
         store = RecordStore.openRecordStore(name, true);
         store.addRecord(data, 0, data.length);
         recordId = -1;
      } catch (Exception e) {
      }
   }
}
