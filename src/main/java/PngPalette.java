/*
 * Reads and rewrites the palette (PLTE chunk) of a PNG held in a byte array. findPaletteOffset
 * walks the chunk list and fills a three-int record (data start, CRC position, colour count) that
 * both public methods use. readPalette packs each RGB triple into an int. recolorPng edits a copy
 * of the bytes, swaps matching entries, rewrites the chunk's CRC-32 through calculateCrc and
 * decodes the copy into an Image, leaving the caller's array as it was.
 */
import javax.microedition.lcdui.Image;

/**
 * PNG调色板处理类
 * 用于处理PNG图片的调色板替换和读取
 */
public final class PngPalette {
	    /**
	     * 从字节数组中读取PNG调色板
	     * @param byte[] pngBytes PNG图片字节数组
	     * @return int[] 调色板颜色数组(16进制颜色值)
	     */
	    public static int[] readPalette(byte[] pngBytes) {
	        // findPaletteOffset fills this as {first palette data byte, CRC offset, number of
	        // colours}.
	        int offsetInfo[] = {0, 0, 0};
	        findPaletteOffset(pngBytes, offsetInfo);
	        int palette[] = new int[offsetInfo[2]];
	        int colorIndex = 0;
	        int pos = offsetInfo[0];
	        while (colorIndex < offsetInfo[2]) {
	            int b0 = pngBytes[pos] & 0xff;
	            int b1 = pngBytes[pos + 1] & 0xff;
	            int b2 = pngBytes[pos + 2] & 0xff;
	            // Each three-byte entry becomes 0xRRGGBB; masking with 0xff stops bytes above 127
	            // from sign-extending, so bytes 0x12, 0xA4, 0x56 give 0x12A456.
	            palette[colorIndex] = (b0 << 16) | (b1 << 8) | b2;
	            pos += 3;
	            colorIndex++;
	        }
	        return palette;
	    }

	    /**
	     * 替换PNG图片中的调色板颜色
	     * @param byte[] pngBytes PNG图片字节数组
	     * @param int[] oldPalette 原颜色数组
	     * @param int[] newPalette 新颜色数组
	     * @return Image 处理后的图片，创建失败时为null
	     */
	    public static Image recolorPng(byte pngBytes[], int oldPalette[], int newPalette[]) {
	        // Editing a copy keeps the source bytes unchanged, so the same PNG can be recoloured
	        // again with another palette.
	        byte pngCopy[] = new byte[pngBytes.length];
	        System.arraycopy(pngBytes, 0, pngCopy, 0, pngBytes.length);
	        int paletteInfo[] = {0, 0, 0};
	        findPaletteOffset(pngCopy, paletteInfo);
	        boolean recoloured[] = new boolean[paletteInfo[2]];
	        for (int i = 0; i < oldPalette.length; i++) {
	            int oldColor[] = new int[3];
	            int newColor[] = new int[3];
	            int entryColor = oldPalette[i];
	            // The old components are cast to byte so they compare as signed values with the
	            // raw palette bytes: 0xFF8000 gives -1, -128 and 0, matching stored bytes 0xFF,
	            // 0x80, 0x00.
	            oldColor[0] = (byte) (entryColor >> 16);
	            oldColor[1] = (byte) (entryColor >> 8);
	            oldColor[2] = (byte) entryColor;
	            int newEntryColor = newPalette[i];
	            newColor[0] = newEntryColor >> 16;
	            newColor[1] = newEntryColor >> 8;
	            newColor[2] = newEntryColor;
	            // 在调色板中查找等效的旧颜色，然后替换为新颜色
	            int j = 0;
	            // Only the first matching entry is replaced, and an entry already recoloured is
	            // skipped, so a later old colour cannot match it (a swap stays a swap).
	            for (int entryPos = paletteInfo[0]; j < paletteInfo[2]; ++j) {
	                if (!recoloured[j] && oldColor[0] == pngCopy[entryPos]
	                        && oldColor[1] == pngCopy[entryPos + 1]
	                        && oldColor[2] == pngCopy[entryPos + 2]) {
	                    pngCopy[entryPos] = (byte) newColor[0];
	                    pngCopy[entryPos + 1] = (byte) newColor[1];
	                    pngCopy[entryPos + 2] = (byte) newColor[2];
	                    recoloured[j] = true;
	                    break;
	                }
	                entryPos += 3;
	            }
	        }
	        // 计算并设置CRC校验位（从块类型开始）
	        paletteInfo[0] -= 4;
	        // The chunk CRC covers the four type bytes plus the data, so the start was moved back
	        // four bytes and the length is colours times three plus four: 16 colours hash 52
	        // bytes.
	        int paletteBytes = paletteInfo[2] * 3;
	        paletteInfo[2] = paletteBytes + 4;
	        int crc = calculateCrc(pngCopy, paletteInfo[0], paletteInfo[2]);
	        // calculateCrc returns the register without the final inversion, so it is complemented
	        // here and stored big-endian in the four bytes after the palette data.
	        int crc32 = ~crc;
	        pngCopy[paletteInfo[1]] = (byte) (crc32 >>> 24);
	        pngCopy[paletteInfo[1] + 1] = (byte) (crc32 >> 16);
	        pngCopy[paletteInfo[1] + 2] = (byte) (crc32 >> 8);
	        pngCopy[paletteInfo[1] + 3] = (byte) crc32;
	        // 创建处理后的图片
	        Image resultImage = null;
	        // A decoding failure is caught and logged, and the method then returns null.
	        try {
	            resultImage = Image.createImage(pngCopy, 0, pngCopy.length);
	        } catch (Exception e) {
	            System.out.println(new StringBuffer()
	                    .append("getPalettedImage  &&  ").append(e.toString())
	                    .toString());
	        }
	        return resultImage;
	    }

	    /**
	     * 从字节数组读取4字节大端序整数
	     * @param byte[] data 字节数组
	     * @param int pos 起始位置
	     * @return 读取的整数值
	     */
	    private static int readBigEndianInt(byte data[], int pos) {
	        int b0 = data[pos] & 0xff;
	        int b1 = data[pos + 1] & 0xff;
	        int b2 = data[pos + 2] & 0xff;
	        int b3 = data[pos + 3] & 0xff;
	        int result = (b0 << 24) | (b1 << 16);
	        result |= (b2 << 8) | b3;
	        return result;
	    }

	    /**
	     * 定位PNG图片中调色板的位置
	     * @param byte[] data PNG字节数组
	     * @param int[] info 存储位置信息的数组
	     */
	    private static void findPaletteOffset(byte data[], int info[]) {
	        // Each chunk is a four-byte length, a four-byte type, the data and a four-byte CRC, so
	        // the type starts at pos + 4.
	        int pos = 8; // 跳过PNG文件头
	        boolean found = false;
	        while (!found) {
	            byte chunkType0 = 80; // 'P'
	            byte chunkType1 = 76; // 'L'
	            byte chunkType2 = 84; // 'T'
	            byte chunkType3 = 69; // 'E'
	            // 检查是否是PLTE块
	            if (data[pos + 4] != chunkType0 || data[pos + 5] != chunkType1
	                    || data[pos + 6] != chunkType2 || data[pos + 7] != chunkType3) {
	                int blockSize = readBigEndianInt(data, pos);
	                // A 13-byte header chunk at offset 8 moves pos to 8 + 13 + 12 = 33.
	                pos += blockSize + 8 + 4; // 8字节头 + 数据 + 4字节CRC
	            } else {
	                found = true;
	            }
	        }
	        int paletteSize = readBigEndianInt(data, pos); // 调色板大小
	        // Integer division drops trailing bytes that do not form a whole RGB triple.
	        info[2] = paletteSize / 3; // 颜色数量
	        info[0] = pos + 8; // 调色板起始位置(跳过8字节头)
	        info[1] = pos + 8 + paletteSize; // CRC位置
	    }

	    /**
	     * 计算CRC校验值
	     * @param byte[] data 字节数组
	     * @param int off 起始位置
	     * @param int len 长度
	     * @return CRC校验值
	     */
	    private static int calculateCrc(byte data[], int off, int len) {
	        // The register starts with all bits set, as CRC-32 requires; the final inversion is
	        // left to the caller.
	        int c = -1;
	        int crcTable[] = new int[256];
	        byte crcPoly0 = (byte) 237; // 0xED
	        byte crcPoly1 = (byte) 184; // 0xB8
	        byte crcPoly2 = (byte) 131; // 0x83
	        byte crcPoly3 = 32;  // 0x20
	        // The four bytes assemble 0xEDB88320, the reflected CRC-32 polynomial used by PNG, and
	        // each table entry is the CRC of one byte value, taken least significant bit first.
	        int crcPoly = crcPoly0 & 0xff;
	        crcPoly = (crcPoly << 8) | (crcPoly1 & 0xff);
	        crcPoly = (crcPoly << 8) | (crcPoly2 & 0xff);
	        crcPoly = (crcPoly << 8) | (crcPoly3 & 0xff);

	        // 生成CRC查找表
	        for (int n = 0; n < 256; n++) {
	            int entry = n;
	            for (int k = 0; k < 8; k++) {
	                if ((entry & 1) == 1) {
	                    // Unsigned shift binds tighter than XOR, so this is crcPoly ^ (entry >>>
	                    // 1).
	                    entry = crcPoly ^ entry >>> 1;
	                } else {
	                    entry = entry >>> 1;
	                }
	            }
	            crcTable[n] = entry;
	        }

	        // 计算CRC
	        for (int n = off; n < len + off; n++) {
	            // The low byte of register XOR data selects the entry, which is XORed with the
	            // register shifted right eight bits; the mask with 255 also removes the sign
	            // extension of negative bytes.
	            c = crcTable[(c ^ data[n]) & 255] ^ c >>> 8;
	        }

	        return c;
	    }

}
