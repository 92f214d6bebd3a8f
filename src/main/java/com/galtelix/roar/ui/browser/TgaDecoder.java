package com.galtelix.roar.ui.browser;

import java.io.IOException;

/**
 * Decodes Truevision TGA images to ARGB pixels: true-colour (16, 24 and 32 bits) and grayscale,
 * uncompressed or run-length encoded.
 */
public class TgaDecoder {

    private static final int HEADER_SIZE = 18;

    /**
     * Rows from the top, as Bitmap.createBitmap takes them.
     */
    public static final int DEFAULT = 0;

    public static int getWidth(byte[] data) {
        return u16(data, 12);
    }

    public static int getHeight(byte[] data) {
        return u16(data, 14);
    }

    /**
     * Returns width * height ARGB pixels. With DEFAULT the first row is the image's top row,
     * whichever corner the file starts from; otherwise rows keep the file's order.
     */
    public static int[] decode(byte[] data, int order) throws IOException {
        if (data == null || data.length < HEADER_SIZE) {
            throw new IOException("Not a TGA image");
        }
        int idLength = data[0] & 0xff;
        int colorMapType = data[1] & 0xff;
        int imageType = data[2] & 0xff;
        int colorMapLength = u16(data, 5);
        int colorMapEntrySize = data[7] & 0xff;
        int width = getWidth(data);
        int height = getHeight(data);
        int depth = data[16] & 0xff;
        int descriptor = data[17] & 0xff;

        boolean rle = imageType == 10 || imageType == 11;
        boolean gray = imageType == 3 || imageType == 11;
        if (!(imageType == 2 || imageType == 3 || rle)) {
            throw new IOException("Unsupported TGA image type " + imageType);
        }
        if (gray ? depth != 8 : (depth != 16 && depth != 24 && depth != 32)) {
            throw new IOException("Unsupported TGA pixel depth " + depth);
        }
        int bytesPerPixel = depth / 8;

        // Image ID and colour map come between the header and the pixels.
        int offset = HEADER_SIZE + idLength;
        if (colorMapType == 1) {
            offset += colorMapLength * ((colorMapEntrySize + 7) / 8);
        }

        int count = width * height;
        int[] pixels = new int[count];
        try {
            if (rle) {
                int i = 0;
                while (i < count) {
                    int packet = data[offset++] & 0xff;
                    int run = (packet & 0x7f) + 1;
                    if ((packet & 0x80) != 0) {
                        // Run-length packet: one pixel repeated.
                        int pixel = readPixel(data, offset, bytesPerPixel, gray);
                        offset += bytesPerPixel;
                        for (int j = 0; j < run && i < count; j++) {
                            pixels[i++] = pixel;
                        }
                    } else {
                        // Raw packet: run pixels as they are.
                        for (int j = 0; j < run && i < count; j++) {
                            pixels[i++] = readPixel(data, offset, bytesPerPixel, gray);
                            offset += bytesPerPixel;
                        }
                    }
                }
            } else {
                for (int i = 0; i < count; i++) {
                    pixels[i] = readPixel(data, offset, bytesPerPixel, gray);
                    offset += bytesPerPixel;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Truncated TGA image", e);
        }

        // A 32-bit image whose descriptor counts no alpha bits carries no alpha: it is opaque.
        if (depth == 32 && (descriptor & 0x0f) == 0) {
            for (int i = 0; i < count; i++) {
                pixels[i] |= 0xff000000;
            }
        }

        // Bit 4 of the descriptor: rows run right to left. Bit 5: the first row is the top one.
        if ((descriptor & 0x10) != 0) {
            for (int y = 0; y < height; y++) {
                for (int l = y * width, r = l + width - 1; l < r; l++, r--) {
                    int t = pixels[l];
                    pixels[l] = pixels[r];
                    pixels[r] = t;
                }
            }
        }
        boolean topFirst = (descriptor & 0x20) != 0;
        if (order == DEFAULT && !topFirst) {
            int[] row = new int[width];
            for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
                System.arraycopy(pixels, top * width, row, 0, width);
                System.arraycopy(pixels, bottom * width, pixels, top * width, width);
                System.arraycopy(row, 0, pixels, bottom * width, width);
            }
        }
        return pixels;
    }

    private static int readPixel(byte[] data, int offset, int bytesPerPixel, boolean gray) {
        if (gray) {
            int v = data[offset] & 0xff;
            return 0xff000000 | (v << 16) | (v << 8) | v;
        }
        switch (bytesPerPixel) {
            case 2: {
                // A1R5G5B5, little-endian; the attribute bit is not taken as alpha.
                int v = u16(data, offset);
                int r = (v >> 10) & 0x1f;
                int g = (v >> 5) & 0x1f;
                int b = v & 0x1f;
                return 0xff000000 | ((r << 3 | r >> 2) << 16) | ((g << 3 | g >> 2) << 8) | (b << 3 | b >> 2);
            }
            case 3:
                // Stored as blue, green, red.
                return 0xff000000 | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8)
                        | (data[offset] & 0xff);
            default:
                return ((data[offset + 3] & 0xff) << 24) | ((data[offset + 2] & 0xff) << 16)
                        | ((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff);
        }
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }
}
