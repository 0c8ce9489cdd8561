/*
 * Build step: swaps resource type ids 0x01 and 0x08 of the app's package in an aapt1 .ap_ file.
 * aapt1 always gives type 0x01 to attr, while R.java has color there; res/values/public.xml pins
 * color at 0x08, and this step moves it to 0x01 (and attr to 0x08). It rewrites the type chunks'
 * ids and the order of the type-name pool in resources.arsc, and every reference to the two types
 * in values, styles, style parents and the compiled XML files.
 * Usage: java tools/ResTypeSwap.java in.ap_ out.ap_
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ResTypeSwap {
    static final int A = 0x01, B = 0x08;

    public static void main(String[] args) throws Exception {
        try (ZipFile in = new ZipFile(args[0]);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data = in.getInputStream(entry).readAllBytes();
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc")) table(buf);
                else if (entry.getName().endsWith(".xml") && data.length > 8 && buf.getShort(0) == 0x0003) xml(buf);
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    static int ref(int id) {
        if (id >>> 24 != 0x7f) return id;
        int type = (id >> 16) & 0xff;
        if (type == A) return (id & 0xff00ffff) | (B << 16);
        if (type == B) return (id & 0xff00ffff) | (A << 16);
        return id;
    }

    /** A Res_value at pos: size(2) res0(1) dataType(1) data(4); references and attributes move. */
    static void value(ByteBuffer b, int pos) {
        int type = b.get(pos + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) b.putInt(pos + 4, ref(b.getInt(pos + 4)));
    }

    static void table(ByteBuffer b) {
        int end = b.getInt(4);
        for (int pos = b.getShort(2) & 0xffff; pos < end; pos += b.getInt(pos + 4)) {
            if (b.getShort(pos) == 0x0200) pkg(b, pos);
        }
    }

    static void pkg(ByteBuffer b, int start) {
        int header = b.getShort(start + 2) & 0xffff, end = start + b.getInt(start + 4);
        // The type-name pool lists names by type id: swap the offsets of entries A-1 and B-1.
        int pool = start + b.getInt(start + 268);
        int offsets = pool + (b.getShort(pool + 2) & 0xffff);
        int a = b.getInt(offsets + 4 * (A - 1)), bb = b.getInt(offsets + 4 * (B - 1));
        b.putInt(offsets + 4 * (A - 1), bb);
        b.putInt(offsets + 4 * (B - 1), a);
        for (int pos = start + header; pos < end; pos += b.getInt(pos + 4)) {
            int kind = b.getShort(pos);
            if (kind != 0x0201 && kind != 0x0202) continue;
            int id = b.get(pos + 8) & 0xff;
            if (id == A) b.put(pos + 8, (byte) B);
            else if (id == B) b.put(pos + 8, (byte) A);
            if (kind == 0x0201) entries(b, pos);
        }
    }

    static void entries(ByteBuffer b, int chunk) {
        int header = b.getShort(chunk + 2) & 0xffff;
        int count = b.getInt(chunk + 12), entriesStart = chunk + b.getInt(chunk + 16);
        for (int i = 0; i < count; i++) {
            int offset = b.getInt(chunk + header + 4 * i);
            if (offset == -1) continue;
            int entry = entriesStart + offset;
            int size = b.getShort(entry) & 0xffff, flags = b.getShort(entry + 2);
            if ((flags & 0x0001) == 0) {
                value(b, entry + size);
                continue;
            }
            b.putInt(entry + 8, ref(b.getInt(entry + 8)));
            int maps = b.getInt(entry + 12);
            for (int m = 0, map = entry + size; m < maps; m++, map += 12) {
                b.putInt(map, ref(b.getInt(map)));
                value(b, map + 4);
            }
        }
    }

    static void xml(ByteBuffer b) {
        int end = b.getInt(4);
        for (int pos = b.getShort(2) & 0xffff; pos < end; pos += b.getInt(pos + 4)) {
            int kind = b.getShort(pos), header = b.getShort(pos + 2) & 0xffff;
            if (kind == 0x0180) {
                for (int p = pos + header; p < pos + b.getInt(pos + 4); p += 4) b.putInt(p, ref(b.getInt(p)));
            } else if (kind == 0x0102) {
                int ext = pos + header;
                int attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff;
                int attrCount = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attrCount; i++) value(b, ext + attrStart + i * attrSize + 12);
            } else if (kind == 0x0104) {
                value(b, pos + header + 4);
            }
        }
    }
}
