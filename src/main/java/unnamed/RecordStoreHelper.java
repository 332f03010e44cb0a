/*
 * Stores string values under string keys in a MIDP record store whose name is the constructor
 * argument with a fixed prefix. Each record holds the key, then the value, both written with
 * writeUTF. save and load each open the store, find the record through findRecordId and close it
 * again, so store is non-null only during a call. findRecordId needs the store already open.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {
    public RecordStore store;
    public String storeName;

    public RecordStoreHelper(final String s) {
        this.store = null;
        this.storeName = "hyju_" + s;
        System.out.println(this.storeName);
    }

    public final void save(final String s, final String s2) {
        try {
            try {
                this.store = RecordStore.openRecordStore(this.storeName, true);
            }
            catch (Exception ex) {
                // A failure to open is replaced by an exception naming the store.
                throw new Exception("rms name = " + this.storeName);
            }
            // This is -1 when no record matches; getRecord(-1) then throws, and the record is
            // added instead of overwritten.
            final int recordId = this.findRecordId(s);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(s);
            dataOutputStream.writeUTF(s2);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            try {
                this.store.getRecord(recordId);
                this.store.setRecord(recordId, byteArray, 0, byteArray.length);
            }
            catch (Exception ex2) {
                try {
                    this.store.addRecord(byteArray, 0, byteArray.length);
                }
                catch (Exception ex3) {
                    // The store is closed before the add failure is passed on.
                    this.close();
                    throw ex3;
                }
            }
            this.close();
        }
        catch (Throwable thrown) {
            // rethrow lets checked RMS and I/O exceptions escape a method that declares none.
            throw rethrow(thrown);
        }
    }

    public final String load(final String s) {
        try {
            String utf = null;
            try {
                this.store = RecordStore.openRecordStore(this.storeName, true);
            }
            catch (Exception ex) {
                throw new Exception("rms name = " + this.storeName);
            }
            final int recordId = this.findRecordId(s);
            if (recordId > -1) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.store.getRecord(recordId));
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                // Skips the stored key; only the value is returned, or null when the key has no
                // record.
                dataInputStream.readUTF();
                utf = dataInputStream.readUTF();
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            this.close();
            return utf;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final int findRecordId(final String s) {
        RecordEnumeration enumerateRecords = null;
        int nextRecordId = -1;
        final KeyFilter filter = new KeyFilter(s);
        try {
            // Uses the KeyFilter built from the key, with no ordering; only the first match is
            // taken, and any exception leaves the result at -1.
            enumerateRecords = this.store.enumerateRecords(filter, null, false);
            if (enumerateRecords.hasNextElement()) {
                nextRecordId = enumerateRecords.nextRecordId();
            }
            enumerateRecords.destroy();
        }
        catch (Exception ex) {}
        return nextRecordId;
    }

    public final void close() {
        try {
            this.store.closeRecordStore();
            this.store = null;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // original throwable, checked or not, propagates unchanged. The throw before each call
        // only tells the compiler that the caller ends there.
        throw (T) thrown;
    }
}
