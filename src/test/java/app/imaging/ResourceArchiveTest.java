/*
 * Builds archive files byte by byte, little-endian, in a temporary folder. It checks that
 * ResourceArchive reads each kind of entry and rejects each kind of damage with its own
 * IOException message. archive writes the 12-byte header, then the index as a scrambled block,
 * then the entry blocks in order. block, plainBlock and packedBlock each write a 12-byte head (id
 * with flags, size, checksum) and a payload. They scramble it with KEY when asked, so the stored
 * checksum is the one the reader verifies.
 */
package app.imaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/**
 * Archives built here as ResourceArchive's comments describe them: a header (signature 0x67de,
 * entry count, unused), the index block, then one block per entry.
 */
public class ResourceArchiveTest {
    static final int KEY = 0x5eed1234;
    /**
     * Flags are OR-ed into the block's id word; PACKED and SCRAMBLED are its top two bits.
     */
    static final int PLAIN = 0x27de, PACKED = 0x80000000, SCRAMBLED = 0x40000000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Four little-endian bytes per value: ints(1) gives 01 00 00 00.
     */
    static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values)
            buffer.putInt(v);
        return buffer.array();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** XORs the first size bytes with the key stream; gives the checksum of the plain words. */
    static int scramble(byte[] data, int size, int key) {
        ByteBuffer words = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The key advances before each whole word, and the word is XORed with it. The size & 3
        // tail bytes then take the low bytes of the last key in turn, shifting it right by 8 after
        // each.
        int crc = 0, count = size / 4;
        for (int i = 0; i < count; i++) {
            // Computed in long and cast back to int, so the step wraps to 32 bits.
            key = (int) ((long) key + 286331153L) * 13;
            int word = words.getInt(i * 4);
            // The checksum covers the words before they are scrambled.
            crc ^= word;
            words.putInt(i * 4, word ^ key);
        }
        for (int i = 0; i < (size & 3); i++) {
            int b = data[count * 4 + i] & 0xff;
            // A tail byte enters the checksum at its place in a word: byte i is shifted left by 8
            // × i bits.
            crc ^= b << (i * 8);
            data[count * 4 + i] = (byte) (b ^ (key & 0xff));
            key >>>= 8;
        }
        return crc;
    }

    static byte[] block(int flags, int size, byte[] payload) {
        // Cloned, so scrambling never changes the caller's array.
        payload = payload.clone();
        // Unscrambled blocks store checksum 0.
        int crc = (flags & SCRAMBLED) != 0 ? scramble(payload, payload.length, KEY) : 0;
        return concat(ints(PLAIN | flags, size, crc), payload);
    }

    static byte[] plainBlock(byte[] data, boolean scrambled) {
        return block(scrambled ? SCRAMBLED : 0, data.length, data);
    }

    /** Lengths, literal and offset bytes (the part scrambled), then one control word, read from its top bit. */
    static byte[] packedBlock(int size, byte[] literals, int controlWord, boolean scrambled) {
        byte[] first = literals.clone();
        int crc = scrambled ? scramble(first, first.length, KEY) : 0;
        // The head has five ints: id with flags, unpacked size, checksum, literal byte count, and
        // control byte count 4. Only the literal bytes are scrambled and checksummed.
        return concat(ints(PLAIN | PACKED | (scrambled ? SCRAMBLED : 0), size, crc, first.length, 4), first, ints(controlWord));
    }

    /** Literals a, b; 111 (2 back, 2 long); 110 (4 back, 9 long); 10 (13 back, 17 long); literal z. */
    static final byte[] LITERALS = {'a', 'b', 2, 0x37, (byte) 0xCF, 0x00, 'z'};
    static final int CONTROL = 0b00111110100 << 21;
    /**
     * 13 + 13 + 4 + 1 = 31 characters, the size the read test declares for both packed entries.
     */
    static final String UNPACKED = "ababababababa" + "ababababababa" + "abab" + "z";

    File archive(int signature, Object... namesAndBlocks) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        int indexSize = 0;
        for (int i = 0; i < namesAndBlocks.length; i += 2)
            indexSize += ((String) namesAndBlocks[i]).length() + 5;
        // The first entry block follows the 12-byte header, the index block's 12-byte head and the
        // index itself. One entry named "a" starts at 12 + 12 + 6 = 30.
        int offset = 12 + 12 + indexSize;
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        for (int i = 0; i < namesAndBlocks.length; i += 2) {
            index.write(((String) namesAndBlocks[i]).getBytes(StandardCharsets.US_ASCII));
            index.write(0);
            // Offsets count from the start of the file and grow by the size of each earlier block.
            index.write(ints(offset + blocks.size()));
            blocks.write((byte[]) namesAndBlocks[i + 1]);
        }
        File file = folder.newFile();
        // The entry count is the number of name/block pairs.
        Files.write(file.toPath(), concat(ints(signature, namesAndBlocks.length / 2, 0),
                plainBlock(index.toByteArray(), true), blocks.toByteArray()));
        return file;
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void readsPlainScrambledAndPackedEntriesByLowercaseName() throws Exception {
        // Names are stored in mixed case, some with a backslash. Reads use another case and a
        // forward slash, and must still find them.
        File file = archive(0x67de,
                "Data\\Plain.TXT", plainBlock(bytes("plain text"), false),
                "odd.bin", plainBlock(bytes("ten bytes!"), true),
                "packed.txt", packedBlock(UNPACKED.length(), LITERALS, CONTROL, false),
                "both.txt", packedBlock(UNPACKED.length(), LITERALS, CONTROL, true),
                "empty", plainBlock(new byte[0], false));
        ResourceArchive archive = new ResourceArchive(file, KEY);
        assertArrayEquals(bytes("plain text"), archive.readEntry("DATA/plain.txt"));
        // "ten bytes!" is 10 bytes, not a multiple of 4, so the scrambling's two-byte tail is read
        // back too.
        assertArrayEquals(bytes("ten bytes!"), archive.readEntry("odd.bin"));
        assertEquals(UNPACKED, new String(archive.readEntry("packed.txt"), StandardCharsets.US_ASCII));
        try (InputStream in = archive.openStream("Both.txt")) {
            assertArrayEquals(bytes(UNPACKED), in.readAllBytes());
        }
        // A zero-length entry reads as an empty array, not as an error.
        assertEquals(0, archive.readEntry("empty").length);
    }

    static void fails(String message, ThrowingRunnable run) {
        IOException e = assertThrows(IOException.class, run);
        assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }

    @Test(timeout = 10000)
    public void openFailsOnAWrongSignatureAMissingFileOrAShortIndex() throws Exception {
        File wrong = archive(0x1234, "a", plainBlock(bytes("a"), false));
        fails("invalid format", () -> new ResourceArchive(wrong, KEY));
        File shortIndex = folder.newFile();
        // The header claims 2 entries, but the index holds one 6-byte entry ("a", zero byte,
        // offset 24).
        Files.write(shortIndex.toPath(), concat(ints(0x67de, 2, 0), plainBlock(concat(bytes("a\0"), ints(24)), true)));
        fails("index truncated", () -> new ResourceArchive(shortIndex, KEY));
        File missing = new File(folder.getRoot(), "none.dat");
        fails("file not exist", () -> new ResourceArchive(missing, KEY));
    }

    @Test
    public void readFailsOnAMissingEntryABadBlockOrATruncatedFile() throws Exception {
        byte[] badCrc = plainBlock(bytes("checked data"), true);
        // Byte 14 is the third payload byte after the 12-byte head. It is flipped after
        // scrambling, so the stored checksum no longer matches.
        badCrc[14] ^= 1;
        byte[] badId = plainBlock(bytes("x"), false);
        // Clears the low byte of the id word, so the block id no longer matches.
        badId[0] = 0;
        File file = archive(0x67de,
                "crc", badCrc,
                "id", badId,
                "size", block(0, 0x100001, new byte[0]),
                "pack", concat(ints(PLAIN | PACKED, 4, 0), ints(1000, 4)),
                "short", packedBlock(UNPACKED.length() + 30, LITERALS, CONTROL, false),
                "cut", block(0, 100, bytes("only part")));
        ResourceArchive archive = new ResourceArchive(file, KEY);
        fails("file not found", () -> archive.readEntry("none"));
        fails("crc error", () -> archive.readEntry("crc"));
        fails("dl block id error", () -> archive.readEntry("id"));
        fails("invalid unpack size", () -> archive.readEntry("size"));
        fails("invalid pack size", () -> archive.readEntry("pack"));
        fails("unpack error", () -> archive.readEntry("short"));
        assertThrows(EOFException.class, () -> archive.readEntry("cut"));
    }
}
