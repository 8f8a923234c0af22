/*
 * Reads entries out of a bundled resource archive whose header is an int entry count followed by
 * that many int offsets. The offset table is read once into a static array and turned into
 * absolute positions. Each later read reopens the resource, skips to the entry's start and reads
 * up to the next entry's offset.
 */
package unnamed;

import java.io.DataInputStream;

public final class FontArchive {
    private static String archiveName = "/Kfont.bfs";
    /**
     * Absolute byte positions of the entries in the resource; stays null until the first readEntry
     * call loads the table.
     */
    public static int[] offsets = null;

    private static void loadFileTable() {
        if (FontArchive.offsets == null) {
            try {
                // The Setting instance only supplies a Class whose getResourceAsStream opens the
                // archive.
                Setting settings = new Setting("", 0, 0);
                DataInputStream dis = new DataInputStream(settings.getClass().getResourceAsStream(archiveName));
                int entryCount = dis.readInt();
                FontArchive.offsets = new int[entryCount];
                int i = 0;
                // Table offsets are relative to the end of the header (count plus table)
                int dataStart = 4 + entryCount * 4;
                while (i < entryCount) {
                    int relativeOffset = dis.readInt();
                    // With 3 entries the header is 4 + 3 * 4 = 16 bytes, so a relative offset of 0
                    // becomes 16.
                    FontArchive.offsets[i] = dataStart + relativeOffset;
                    ++i;
                }
                dis.close();
            }
            catch (Exception ex) {
                System.out.println("BamFS getFileTable error: " + ex.toString());
            }
        }
    }

    public static byte[] readEntry(int entryIndex) {
        FontArchive.loadFileTable();
        // If the table lookup or opening the stream fails before allocation, callers get this
        // one-byte array back and not an exception.
        byte[] buffer = new byte[1];
        try {
            Setting settings = new Setting("", 0, 0);
            DataInputStream dis = new DataInputStream(settings.getClass().getResourceAsStream(archiveName));
            // The entry length is the gap to the next entry's offset; for example, offsets 16 and
            // 40 give 24 bytes.
            int entryLength = FontArchive.offsets[entryIndex + 1] - FontArchive.offsets[entryIndex];
            int entryOffset = FontArchive.offsets[entryIndex];
            buffer = new byte[entryLength];
            dis.skipBytes(entryOffset);
            int bytesRead = 0;
            while (bytesRead < entryLength) {
                // read may return fewer bytes than asked for, so the loop keeps filling the rest
                // of the buffer.
                bytesRead += dis.read(buffer, bytesRead, entryLength - bytesRead);
            }
            dis.close();
        }
        catch (Exception ex) {
            System.out.println("BamFS getFile error: " + ex.toString());
        }
        return buffer;
    }
}
