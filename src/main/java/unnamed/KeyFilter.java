package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordFilter;

/** Matches the record whose first UTF string is the key (RecordStoreHelper writes key, value). */
public final class KeyFilter implements RecordFilter {
    private final String key;

    public KeyFilter(final String key) {
        this.key = key;
    }

    public final boolean matches(final byte[] record) {
        try {
            return new DataInputStream(new ByteArrayInputStream(record)).readUTF().equals(this.key);
        }
        catch (Exception ex) {
            return false;
        }
    }
}
