/*
 * Build step: Debian's aapt always gives the type id 0x01 to "attr", even when the app has no
 * attributes, while R.java's ids start at drawable = 0x01. This drops that empty attr type from a
 * package aapt made and moves every other type, and each reference in its XML files, down by one,
 * so that the packaged table holds the ids R.java gives.
 * Usage: java src/build/ShiftTypes.java resources.ap_
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Runs as a single-file program. Every step is static and works on whole byte arrays held in
 * memory, so the archive is read fully before it is replaced.
 */
public class ShiftTypes {

    /**
     * Rebuilds the archive entry by entry into memory. resources.arsc is replaced by the shifted
     * table, entries ending in .xml are changed in place by xml, and all others are copied as
     * read.
     */
    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(apk.toFile()); ZipOutputStream to = new ZipOutputStream(out)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("resources.arsc")) data = table(data);
                else if (entry.getName().endsWith(".xml")) xml(data);
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                // Each entry keeps its own method. A stored entry must carry its size and CRC
                // before putNextEntry, or ZipOutputStream rejects it, so both are computed from
                // the bytes as they now are.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                to.putNextEntry(copy);
                to.write(data);
                to.closeEntry();
            }
        }
        // This runs only after the try block has closed the ZipOutputStream, which finishes the
        // central directory, and the ZipFile, so the file is no longer being read while it is
        // overwritten.
        Files.write(apk, out.toByteArray());
    }

    /**
     * Resource chunks are little-endian, so every buffer over them is read and written in that
     * order.
     */
    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The table with the attr type dropped from its one package and the other types moved down. */
    private static byte[] table(byte[] data) {
        ByteBuffer in = le(data);
        // The table header's own size is where the global string pool begins, and the package
        // chunk is taken to follow that pool directly.
        int tableHeader = in.getShort(2);
        int pool = tableHeader, pkg = pool + in.getInt(pool + 4);
        int pkgHeader = in.getShort(pkg + 2), pkgEnd = pkg + in.getInt(pkg + 4);
        // Offsets 268 and 276 of the package header hold the offsets, from the package start, of
        // its type-name and key-name string pools. They follow an 8-byte chunk header, a 4-byte id
        // and a 256-byte name.
        int types = pkg + in.getInt(pkg + 268), keys = pkg + in.getInt(pkg + 276);
        // Type id 1 names the pool's first string, so that string must be attr. Otherwise the
        // build stops with nothing written.
        if (!"attr".equals(firstString(in, types))) throw new IllegalStateException("no attr type");
        byte[] typePool = dropFirst(in, types);
        List<byte[]> chunks = new ArrayList<>();
        // Walks the chunks from the key pool to the package's end, stepping by each chunk's own
        // size, so the key pool is kept as it is.
        for (int at = keys; at < pkgEnd; at += in.getInt(at + 4)) {
            int type = in.getShort(at) & 0xffff;
            byte[] chunk = java.util.Arrays.copyOfRange(data, at, at + in.getInt(at + 4));
            // 0x0201 and 0x0202 are type and type-spec chunks, whose id byte sits at offset 8. Id
            // 1 is dropped, and every other id moves down by one, so 2 becomes 1.
            if (type == 0x0201 || type == 0x0202) {
                if (chunk[8] == 1) continue;
                chunk[8]--;
            }
            chunks.add(chunk);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(typePool, 0, typePool.length);
        for (byte[] chunk : chunks) body.write(chunk, 0, chunk.length);
        // The copied package header is rewritten with the new total size. The type pool now sits
        // right after the header, the key pool right after the shortened type pool, and the last
        // public type drops by one when it was above zero.
        byte[] header = java.util.Arrays.copyOfRange(data, pkg, pkg + pkgHeader);
        ByteBuffer h = le(header);
        h.putInt(4, pkgHeader + body.size());
        h.putInt(268, pkgHeader);
        h.putInt(276, pkgHeader + typePool.length);
        if (h.getInt(272) > 0) h.putInt(272, h.getInt(272) - 1);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(data, 0, pkg);
        all.write(header, 0, header.length);
        all.write(body.toByteArray(), 0, body.size());
        // Anything after the package is kept unchanged. The table's own size at offset 4 is then
        // set to the new length.
        all.write(data, pkgEnd, data.length - pkgEnd);
        byte[] result = all.toByteArray();
        le(result).putInt(4, result.length);
        return result;
    }

    /**
     * Reads string 0 of a pool. Flag 0x100 marks UTF-8, offset 20 is where string data starts, and
     * the first entry after the header gives that string's place. Only the short length forms are
     * read, one byte for UTF-8 and two for UTF-16, which is enough for names such as attr.
     */
    private static String firstString(ByteBuffer in, int pool) {
        boolean utf8 = (in.getInt(pool + 16) & 0x100) != 0;
        int at = pool + in.getInt(pool + 20) + in.getInt(pool + in.getShort(pool + 2));
        if (utf8) return new String(in.array(), at + 2, in.get(at + 1), java.nio.charset.StandardCharsets.UTF_8);
        char[] chars = new char[in.getShort(at)];
        for (int i = 0; i < chars.length; i++) chars[i] = in.getChar(at + 2 + 2 * i);
        return new String(chars);
    }

    /** A string pool without styles, less its first string. */
    private static byte[] dropFirst(ByteBuffer in, int pool) {
        // from is where string 1 begins, so the bytes before it belong to string 0 and are
        // skipped, and every later offset moves down by from. Example: a 28-byte header, three
        // strings at 0, 8 and 16, and 24 data bytes give from 8. That keeps 16 bytes and makes a
        // 28 + 8 + 16 = 52-byte pool.
        int header = in.getShort(pool + 2), count = in.getInt(pool + 8);
        int start = pool + in.getInt(pool + 20), end = pool + in.getInt(pool + 4);
        int from = in.getInt(pool + header + 4);
        int length = end - start - from;
        int size = header + 4 * (count - 1) + length;
        // Pads to a multiple of four, so 50 becomes 52 and 52 stays.
        size += (4 - size % 4) % 4;
        ByteBuffer out = le(new byte[size]);
        // Only size, count and the strings' start are changed after the header is copied. The
        // styles fields stay as they were, which holds only for a pool without styles.
        out.put(in.array(), pool, header);
        out.putInt(4, size);
        out.putInt(8, count - 1);
        out.putInt(20, header + 4 * (count - 1));
        for (int i = 1; i < count; i++) out.putInt(header + 4 * (i - 1), in.getInt(pool + header + 4 * i) - from);
        out.position(header + 4 * (count - 1));
        out.put(in.array(), start + from, length);
        return out.array();
    }

    /** Moves the references to this app's resources in a compiled XML file down by one type. */
    private static void xml(byte[] data) {
        ByteBuffer in = le(data);
        // Data shorter than a chunk header, or not a compiled XML tree (chunk type 3), is left
        // alone. A plain text file is one such case.
        if (data.length < 8 || in.getShort(0) != 0x0003) return;
        for (int at = in.getShort(2); at < data.length; at += in.getInt(at + 4)) {
            // Only start-element chunks (0x0102) have their attribute values changed. Other
            // chunks, such as the attribute resource map, keep their ids.
            if (in.getShort(at) != 0x0102) continue;
            int ext = at + in.getShort(at + 2);
            // The attribute extension holds the attributes' start, size and count at 8, 10 and 12.
            // Each attribute's typed value begins 12 bytes in, with its data type at byte 3 and
            // its data at byte 4.
            int first = ext + in.getShort(ext + 8), size = in.getShort(ext + 10), count = in.getShort(ext + 12);
            for (int i = 0; i < count; i++) {
                int value = first + i * size + 12;
                int ref = in.getInt(value + 4);
                // Only plain references (type 1) into package 0x7f change. Subtracting 0x10000
                // lowers the type byte, so 0x7f030005 becomes 0x7f020005.
                if (data[value + 3] == 1 && ref >>> 24 == 0x7f) in.putInt(value + 4, ref - 0x10000);
            }
        }
    }
}
