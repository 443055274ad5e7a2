import java.io.UnsupportedEncodingException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved game: a RecordStore whose records are written in order, so the first write after
 * clear() is record 1 again.
 */
public final class SaveStore {
   public RecordStore recordStore;
   private String name;

   public SaveStore(String name) throws RecordStoreException {
      this.name = name;
      this.recordStore = RecordStore.openRecordStore(name, true);
   }

   /**
    * A RecordStore never hands out a record id twice, so the store is deleted and made anew.
    */
   public final void clear() throws RecordStoreException {
      this.recordStore.closeRecordStore();
      RecordStore.deleteRecordStore(this.name);
      this.recordStore = RecordStore.openRecordStore(this.name, true);
   }

   public final void writeString(String text) throws RecordStoreException, UnsupportedEncodingException {
      this.writeBytes(text.getBytes("UTF-8"));
   }

   public final void writeBytes(byte[] data) throws RecordStoreException {
      this.recordStore.addRecord(data, 0, data.length);
   }

   /**
    * Returns null when the record does not exist.
    */
   public final String readString(int id) throws RecordStoreException, UnsupportedEncodingException {
      byte[] data;
      try {
         data = this.readBytes(id);
      } catch(InvalidRecordIDException e) {
         return null;
      }

      // a record written with no data reads back as null
      return data == null ? "" : new String(data, "UTF-8");
   }

   public final byte[] readBytes(int id) throws RecordStoreException {
      return this.recordStore.getRecord(id);
   }

   public final void close() throws RecordStoreException {
      this.recordStore.closeRecordStore();
   }

   // Big-endian, four bytes from offset.
   public static final void writeInt(int value, byte[] bytes, int offset) {
      bytes[offset] = (byte)(value >> 24);
      bytes[offset + 1] = (byte)(value >> 16);
      bytes[offset + 2] = (byte)(value >> 8);
      bytes[offset + 3] = (byte)value;
   }

   public static final int readInt(byte[] bytes, int offset) {
      return (unsignedByte(bytes[offset]) << 24) | (unsignedByte(bytes[offset + 1]) << 16) | (unsignedByte(bytes[offset + 2]) << 8) | unsignedByte(bytes[offset + 3]);
   }

   public static final int unsignedByte(byte b) {
      return b & 0xFF;
   }
}
