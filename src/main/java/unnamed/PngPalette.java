/*
 * Recolours one palette entry of an indexed PNG held in memory and decodes the result as an Image.
 * loadTintedImage finds the palette chunk, overwrites the three colour bytes of the chosen index
 * in the caller's array, and rewrites the chunk checksum with crc32 and writeInt so the image
 * stays valid.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PngPalette {
   private static void writeInt(byte[] data, int offset, long value) {
      data[offset++] = (byte)(value >>> 24 & 255L);
      data[offset++] = (byte)(value >>> 16 & 255L);
      data[offset++] = (byte)(value >>> 8 & 255L);
      data[offset] = (byte)(value & 255L);
   }

   /**
    * Table-driven CRC-32 as PNG chunks use, with the table built on first call; an empty range
    * returns 0, since the start value -1 is inverted.
    */
   private static long crc32(byte[] data, int offset, int length) {
      if(crcTable == null) {
         crcTable = new int[256];

         for(int n = 0; n < 256; ++n) {
            int c = n;

            for(int k = 8; --k >= 0; ) {
               if((c & 1) != 0) {
                  c = -306674912 ^ c >>> 1;
                  continue;
               }

               c >>>= 1;
            }

            crcTable[n] = c;
         }
      }

      int crc = -1;

      while(true) {
         int current = crc;
         if(--length < 0) {
            return ~current & 4294967295L;
         }

         crc = crcTable[(current ^ data[offset++]) & 255] ^ current >>> 8;
      }
   }

   private static int[] crcTable = null;

   public static Image loadTintedImage(byte[] data, int index, int red, int green, int blue) {
      int length = data.length;
      byte[] chunkType = new byte[]{80, 76, 84, 69};
      int offset = 0;
      int paletteLength = 0;

      // find the PLTE chunk and read the low 16 bits of its length
      for(int i = 0; i < length - 4; ++i) {
         offset = i;

         for(int j = 0; j < 4; ++j) {
            if(data[i + j] != chunkType[j]) {
               offset = 0;
            }
         }

         if(offset != 0) {
            paletteLength = data[offset - 1] & 255 | (data[offset - 2] & 255) << 8;
            break;
         }
      }

      // Index must fit the entry count: a 48-byte palette holds 16 entries, so index 0 to 15;
      // otherwise the bytes are decoded unchanged.
      if(offset > 0 && index < paletteLength / 3) {
         offset += 4;
         int entry = offset + index * 3;
         data[entry + 0] = (byte)red;
         data[entry + 1] = (byte)green;
         data[entry + 2] = (byte)blue;
         // rewrite the chunk CRC over type and palette data
         writeInt(data, offset + paletteLength, crc32(data, offset - 4, paletteLength + 4));
      }

      return Image.createImage(data, 0, length);
   }
}
