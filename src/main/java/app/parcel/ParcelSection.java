package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import app.collection.SimpleMap;

import java.lang.reflect.Method;

/**
 * Reads and writes keyed sections of a parcel. Every section starts with
 * its length, followed by its key.
 */
public class ParcelSection extends ParcelSectionBase {
    /**
     * Prefix prepended by nested sections; each level adds two spaces.
     */
    public final String indent;
    public final Parcel parcel;

    public final int dataStart;  // Section start offset
    public final int dataEnd;    // Section end offset


    // Start offset of each written section, by key.
    public final SparseIntArray positions = new SparseIntArray();

    public int openKey = -1; // Open section key.

    // Points to the data offset to read next from (use inside sections that
    // have multiple record keys).
    public int readOffset = 0;
    // Currently read key.
    public int currentKey = -1;

    /**
     * Public constructor
     * @param p The parcel to wrap.
     */
    public ParcelSection(Parcel p) {
        // Wraps the parcel from its current position up to its current size, with fresh empty
        // method and class maps.
        this(p, p.dataPosition(), p.dataSize(),
                "",
                new SimpleMap<>(),
                new SimpleMap<>(),
                new SimpleMap<>());
    }

    /**
     *
     * @param p The parcel to wrap.
     * @param dataStart start of the data in the wrapped parcel.
     * @param dataEnd end of data in wrapped parcel.
     * @param indent prefix of this section
     * @param writerMethodMap Map of writer methods
     * @param readerMethodMap Map of reader methods
     * @param classNameMap Map of classes by name
     */
    public ParcelSection(Parcel p,
                            int dataStart,
                            int dataEnd,
                            String indent,
                            SimpleMap<String, Method> writerMethodMap,
                            SimpleMap<String, Method> readerMethodMap,
                            SimpleMap<String, Class> classNameMap) {
        super(writerMethodMap, readerMethodMap, classNameMap);
        this.parcel = p;
        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        // Reading starts at this section's own start, so seekKey scans only the headers inside it.
        this.readOffset = dataStart;
        this.indent = indent;
    }


    @Override
    public void beginSection(int key) {
        // Any open section is closed first, so its length is patched before a new header is
        // written.
        this.endSection();
        openKey = key;
        // Position within the overall parcel
        positions.put(key, parcel.dataPosition());
        // Reserve space for the size, written when the section is closed.
        parcel.writeInt(0);
        parcel.writeInt(key);
    }

    @Override
    public void endSection() {
        // A negative key means no section is open and there is nothing to patch.
        if(openKey < 0) return;

        // Start offset of the section that is open
        int index = positions.get(openKey);
        // Current data position
        int currentPosition = parcel.dataPosition();
        // Go to the start of this section
        parcel.setDataPosition(index);
        // Write the real length, overriding the old value
        parcel.writeInt(currentPosition - index);
        // Restore the data position.
        parcel.setDataPosition(currentPosition);
    }

    @Override
    public ParcelSectionBase openNested() {
        int currentPosition = parcel.dataPosition();
        // Before anything is read, the nested view runs to this section's end; otherwise it stops
        // at the offset of the next unread section.
        int end = (this.readOffset == dataStart)
                ? dataEnd
                : readOffset;
        String newIndent = indent + "  ";
        return new ParcelSection(parcel,
                currentPosition, end, newIndent,
                writeMethods, readMethods, classes);
    }


    @Override
    public boolean seekKey(int key) {
        // Each header is a length then a key; adding the length to readOffset jumps to the next
        // header.
        while(readOffset < dataEnd) {
            if(currentKey == key) return true;
            // Keys are ordered by their string form; stop once past the key.
            else if(String.valueOf(currentKey).compareTo(String.valueOf(key)) > 0) {
                return false;
            }


            // Otherwise read the next section header and keep looking.
            parcel.setDataPosition(readOffset);
            int nxt = parcel.readInt();
            currentKey = parcel.readInt();
            readOffset += nxt;
        }

        // Reached the end; check the last key read.
        return currentKey == key;
    }

}
