/*
 * Build step run after aapt: Debian's aapt always gives the attr type id 1, but R.java gives color
 * id 1. public.xml builds color as type 7, and this swaps types 1 and 7 in the packaged resource
 * table and every reference to a type 7 resource, so that the ids in R.java hold.
 * Usage: java build/ColorTypeFirst.java target/res/app.ap_
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ColorTypeFirst {
    static final int FROM = 7, TO = 1;

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(result)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(entry).readAllBytes();
                if (entry.getName().endsWith(".xml") || entry.getName().equals("resources.arsc")) {
                    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i + 4 <= data.length; i += 4) {
                        if (buffer.getInt(i) >>> 16 == (0x7f00 | FROM)) buffer.putInt(i, buffer.getInt(i) & 0xff00ffff | TO << 16);
                    }
                    if (entry.getName().equals("resources.arsc")) swapTypes(buffer, buffer.getShort(2), data.length);
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
            }
        }
        Files.write(apk, result.toByteArray());
    }

    /** Walks the chunks from start to end: the package's type names and each type chunk's id. */
    static void swapTypes(ByteBuffer table, int start, int end) {
        for (int at = start; at < end; at += table.getInt(at + 4)) {
            int type = table.getShort(at) & 0xffff, header = table.getShort(at + 2);
            if (type == 0x0200) {
                // The type names' string pool: its offsets array follows its 28-byte header.
                int names = at + table.getInt(at + 268) + 28;
                int first = table.getInt(names + 4 * (TO - 1));
                table.putInt(names + 4 * (TO - 1), table.getInt(names + 4 * (FROM - 1)));
                table.putInt(names + 4 * (FROM - 1), first);
                swapTypes(table, at + header, at + table.getInt(at + 4));
            } else if (type == 0x0201 || type == 0x0202) {
                int id = table.get(at + 8);
                table.put(at + 8, (byte) (id == FROM ? TO : id == TO ? FROM : id));
            }
        }
    }
}
