/*
 * Reads named entries from one archive file. open checks the file header and reads the index
 * block, which maps lowercased names to absolute offsets. readEntry and openStream seek a fresh
 * file handle to one of those offsets and read one block. Each block may be packed, scrambled or
 * both: BlockReader descrambles it with the current key, verifies its checksum and passes packed
 * data to Unpacker. The key must be set before open because the index is itself a block, and the
 * constructor keeps that order.
 */
package app.imaging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;

public class ResourceArchive {

    /**
     * Reads a block header and its payload, which may be compressed
     * and may carry a checksum over the key-scrambled data.
     */
    private static class BlockReader {

        /**
         * One reader, and so one key, serves every block read from this archive.
         */
        private int key;

        // Descrambles data in place with a rolling key and returns the XOR checksum of the result.
        private static int xorWithKey(byte[] data, int size, int key) {
            int crc = 0;
            long keyStep = 286331153;
            // Whole little-endian 32-bit words are handled first; for example, a size of 6 gives
            // one word here and 2 trailing bytes below.
            int count = size / 4;
            for (int i = 0; i < count; i++) {
                // The key advances before each word, so each word is XORed with a different value.
                // The sum is done in long, truncated to int, and the multiply then wraps as int.
                key = (int) (key + keyStep) * 13;
                int data0 = data[i * 4] & 0xff;
                int data1 = (data[i * 4 + 1] & 0xff) << 8;
                int data2 = (data[i * 4 + 2] & 0xff) << 16;
                int data3 = (data[i * 4 + 3] & 0xff) << 24;
                int l = data0 | data1 | data2 | data3;
                l ^= key;
                // The checksum accumulates the descrambled words, not the stored bytes.
                crc ^= l;
                data[i * 4] = (byte) (l & 0xff);
                data[i * 4 + 1] = (byte) ((l >>> 8) & 0xff);
                data[i * 4 + 2] = (byte) ((l >>> 16) & 0xff);
                data[i * 4 + 3] = (byte) ((l >>> 24) & 0xff);
            }
            // Trailing bytes use successive low bytes of the last key, shifted 8 bits at a time,
            // and enter the checksum at the byte position they would hold in a word.
            size = size & 3;
            count = count * 4;
            for (int i = 0; i < size; i++) {
                int l = data[count + i] & 0xff;
                l = l ^ (key & 0xff);
                crc ^= ((l & 0xff) << (i * 8));
                data[count + i] = (byte) l;
                key >>>= 8;
            }
            return crc;
        }

        /**
         * The header is three little-endian ints. In h1, the low 16 bits are the block id, bit 31
         * means compressed and bit 30 means descramble and check. origSize is the unpacked size,
         * limited to 0x100000 bytes. A size of 0 returns an empty array without reading any
         * payload.
         */
        byte[] readBlock(RandomAccessFile file, byte[] intBuf) {
            try {
                try {
                    int h1 = readIntFromFile(file, intBuf);
                    int origSize = readIntFromFile(file, intBuf);
                    int crc = readIntFromFile(file, intBuf);
                    int id = h1 & 0xffff;
                    if (id != 0x27de)
                        throw new IOException("dl block id error: " + h1);

                    if (origSize < 0 || origSize > 0x100000)
                        throw new IOException("invalid unpack size :" + origSize);
                    // The size check above caps this allocation, since it happens before any
                    // payload is read.
                    byte[] result = new byte[origSize];
                    if (origSize != 0) {
                        if ((h1 & 0x80000000) != 0) {
                            Unpacker unpacker = new Unpacker();
                            // A packed payload carries its own two length ints. With bit 30 set,
                            // only its first firstLength bytes (literals and offsets) are
                            // descrambled and checked, and the control words after them are used
                            // as stored.
                            unpacker.readData(file, intBuf);
                            if ((h1 & 0x40000000) != 0 && xorWithKey(unpacker.data, unpacker.firstLength, key) != crc)
                                throw new IOException("crc error");
                            if (!unpacker.unpack(result, origSize))
                                throw new IOException("unpack error");
                        } else {
                            file.readFully(result, 0, origSize);
                            if ((h1 & 0x40000000) != 0 && xorWithKey(result, origSize, key) != crc)
                                throw new IOException("crc error");
                        }
                    }
                    return result;
                } catch (IOException ex) {
                    // IOExceptions pass through unchanged. Any other Exception from a malformed
                    // payload, such as an index out of bounds, becomes an IOException carrying its
                    // text.
                    throw ex;
                } catch (Exception ex) {
                    throw new IOException("unpack exception: " + ex.toString());
                }
            } catch (Throwable t) {
                // readBlock declares no checked exception, so the IOException reaches callers
                // undeclared through rethrow.
                throw rethrow(t);
            }
        }

        void setKey(int key) {
            this.key = key;
        }
    }

    // Decompressor driven by 32-bit control words stored after the literal/offset bytes.
    private static class Unpacker {

        byte[] data;
        /**
         * firstLength counts the literal and offset bytes at the start of data, and secondLength
         * counts the control-word bytes that follow them.
         */
        int firstLength;
        int secondLength;
        int dataStart;
        int readPos;
        /**
         * bitBuffer holds the current control word, and bitMask marks the next bit to test, moving
         * down from bit 31; a mask of 0 means a new word must be loaded.
         */
        int bitBuffer;
        int bitMask;

        private void clearData() {
            data = null;
        }

        void readData(RandomAccessFile file, byte[] intBuf) throws IOException {
            clearData();
            firstLength = readIntFromFile(file, intBuf);
            secondLength = readIntFromFile(file, intBuf);
            // The sum is taken in long so two large lengths cannot overflow past the check against
            // the bytes left in the file.
            if (firstLength < 0 || secondLength < 0
                    || (long) firstLength + secondLength > file.length() - file.getFilePointer())
                throw new IOException("invalid pack size: " + firstLength + ", " + secondLength);
            data = new byte[firstLength + secondLength];
            dataStart = firstLength;
            file.readFully(data, 0, data.length);
        }

        private boolean hasBit() {
            // True while bits remain in the loaded word or four more bytes remain to load another;
            // a partial trailing word is never used.
            return bitMask != 0 || readPos <= data.length - 4;
        }

        int readBit() {
            if (bitMask == 0) {
                int b1 = data[readPos] & 0xff;
                int b2 = (data[readPos + 1] & 0xff) << 8;
                int b3 = (data[readPos + 2] & 0xff) << 16;
                int b4 = (data[readPos + 3] & 0xff) << 24;
                bitBuffer = b1 | b2 | b3 | b4;
                readPos += 4;
                bitMask = 0x80000000;
            }
            // Returns the masked bit itself, which is non-zero rather than 1 when set; callers
            // only compare it with 0.
            int result = bitBuffer & bitMask;
            bitMask = bitMask >>> 1;
            return result;
        }

        boolean unpack(byte[] dest, int destSize) {
            if (data == null)
                return false;
            // Resetting these makes each call start at the first control word, with a new word
            // loaded on the first bit.
            bitBuffer = 0;
            bitMask = 0;
            readPos = dataStart;
            int destPos = 0;
            int srcPos = 0;
            if (destSize > dest.length)
                return false;
            while (destPos < destSize) {
                if (!hasBit())
                    return false;
                // Codes: 0 copies one literal byte. 111 reads one byte c, giving a distance of
                // (c>>1)+1 up to 128 and a length of 2 or 3. 110 reads one byte, giving a distance
                // up to 16 and a length of 2 to 17. 10 reads a two-byte little-endian c, giving a
                // distance up to 4096 and a length of 2 to 17.
                if (readBit() != 0) {
                    int displacement;
                    int length;
                    if (!hasBit())
                        return false;
                    if (readBit() != 0) {
                        if (!hasBit())
                            return false;
                        if (readBit() != 0) {
                            if (srcPos >= data.length)
                                return false;
                            int c = data[srcPos] & 0xff;
                            srcPos++;
                            displacement = -(c >> 1) - 1;
                            length = 2 + (c & 1);
                        } else {
                            if (srcPos >= data.length)
                                return false;
                            int c = data[srcPos] & 0xff;
                            srcPos++;
                            // For example, c = 0x35 gives displacement -4 and length 7.
                            displacement = -(c >> 4) - 1;
                            length = 2 + (c & 0xf);
                        }
                    } else {
                        if (srcPos + 1 >= data.length)
                            return false;
                        int c = data[srcPos] & 0xff;
                        srcPos++;
                        c |= (data[srcPos] & 0xff) << 8;
                        srcPos++;
                        displacement = -(c >> 4) - 1;
                        length = 2 + (c & 0xf);
                    }
                    // Rejects a match that reaches before the start of dest or runs past destSize.
                    if (destPos + displacement < 0 || length > destSize - destPos)
                        return false;
                    // Copying byte by byte lets a match overlap its own output: displacement -1
                    // with length 5 repeats the previous byte five times.
                    while (length != 0) {
                        dest[destPos] = dest[destPos + displacement];
                        length--;
                        destPos++;
                    }
                } else {
                    if (srcPos >= data.length)
                        return false;
                    dest[destPos] = data[srcPos];
                    srcPos++;
                    destPos++;
                }
            }
            // Stops once destSize bytes are written; any control bits or literals left over are
            // ignored.
            return true;
        }
    }

    private BlockReader blockReader = new BlockReader();
    private File file;
    /**
     * Maps each lowercased, slash-separated entry name to the absolute file offset of its block.
     */
    private HashMap index;

    public ResourceArchive(File file, int key) {
        setKey(key);
        open(file);
    }

    private static int readIntFromStream(ByteArrayInputStream stream, byte[] intBuf) {
        stream.read(intBuf, 0, 4);
        return intBuf[0] & 0xff | (intBuf[1] & 0xff) << 8 | (intBuf[2] & 0xff) << 16 | (intBuf[3] & 0xff) << 24;
    }

    private static int readIntFromFile(RandomAccessFile file, byte[] intBuf) throws IOException {
        // readFully throws EOFException if fewer than 4 bytes remain.
        file.readFully(intBuf, 0, 4);
        return intBuf[0] & 0xff | (intBuf[1] & 0xff) << 8 | (intBuf[2] & 0xff) << 16 | (intBuf[3] & 0xff) << 24;
    }

    public InputStream openStream(String entryName) throws IOException {
        // The whole entry is read into memory first, and the stream only wraps that array.
        byte[] data = readEntry(entryName);
        return new ByteArrayInputStream(data);
    }

    public byte[] readEntry(String entryName) throws IOException {
        if (index == null)
            throw new IOException("uliba not opened: " + entryName);
        // The name is lowercased but not slash-converted as stored names are, so a lookup must use
        // forward slashes; "Img\A.png" will not match a stored "img/a.png".
        Integer entryOffset = (Integer) index.get(entryName.toLowerCase(Locale.US));
        if (entryOffset == null)
            throw new IOException("file not found: " + entryName);
        // Each read opens its own handle and closes it in finally, so no handle stays open between
        // reads.
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            f.seek(entryOffset);
            byte[] intBuf = new byte[4];
            return blockReader.readBlock(f, intBuf);
        } finally {
            f.close();
        }
    }

    public void open(File file) {
        try {
            this.file = file;
            // The index is replaced before the checks below, so a failed open leaves an empty
            // index and later lookups report file not found.
            index = new HashMap();
            if (!file.isFile())
                throw new IOException("file not exist: " + file.getAbsolutePath());
            RandomAccessFile f = new RandomAccessFile(file, "r");
            try {
                byte[] intBuf = new byte[4];
                int signature = readIntFromFile(f, intBuf);
                // The number of entries to read from the index block.
                int headerArraySize = readIntFromFile(f, intBuf);
                // third header field is not used
                readIntFromFile(f, intBuf);
                if (signature != 0x67de)
                    throw new IOException("invalid format");
                // The index is an ordinary block, decoded with the current key.
                byte[] data = blockReader.readBlock(f, intBuf);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                // Each entry is a zero-terminated name, one byte per char, followed by its offset
                // as a little-endian int. A repeated name keeps the later offset. An index that ends
                // before the header's count of entries is an error.
                for (int i = 0; i < headerArraySize; i++) {
                    char ch;
                    String entryName = "";
                    // read() returns -1 at the end, which the char cast turns into 0xFFFF; a
                    // stored 0xFF byte becomes 0x00FF, so the two stay distinct.
                    while ((ch = (char)stream.read()) != 0) {
                        if (ch == (char)-1)
                            throw new IOException("index truncated");
                        entryName += ch;
                    }
                    int entryPos = readIntFromStream(stream, intBuf);
                    entryName = entryName.replace('\\', '/').toLowerCase(Locale.US);
                    index.put(entryName, entryPos);
                }
            } finally {
                f.close();
            }
        } catch (Throwable t) {
            // open and the constructor declare no exceptions, so failures reach callers undeclared
            // through rethrow.
            throw rethrow(t);
        }
    }

    public void setKey(int key) {
        // Affects only blocks read after this call; an index already loaded is kept.
        blockReader.setKey(key);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
