package com.ralsaria.pflotsh.library_a;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated GIF89a: header and logical screen with the first frame, a NETSCAPE2.0 loop
 * extension, then per frame a graphic control (delay), an image descriptor with its own 256-colour
 * table from ColorQuantizer and the LzwEncoder data, and the trailer on finish. Every frame is
 * expected to have the size of the first one.
 */
public class GifEncoder {
    private OutputStream out;
    private int repeat = -1; // -1 writes no loop extension, 0 loops forever
    private int delay = 50; // hundredths of a second per frame
    private boolean started = false;

    public void setOutput(OutputStream out) {
        this.out = out;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    /**
     * Frames per second: 2 shows each frame for half a second.
     */
    public void setFrameRate(int framesPerSecond) {
        delay = 100 / framesPerSecond;
    }

    public void addFrame(Bitmap bitmap) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] bgr = new byte[argb.length * 3];
            for (int i = 0, k = 0; i < argb.length; i++) {
                bgr[k++] = (byte) (argb[i] & 0xff);
                bgr[k++] = (byte) ((argb[i] >> 8) & 0xff);
                bgr[k++] = (byte) ((argb[i] >> 16) & 0xff);
            }
            ColorQuantizer quantizer = new ColorQuantizer(bgr, bgr.length, 10);
            byte[] colormap = quantizer.buildColormap();
            byte[] indexed = new byte[argb.length];
            for (int i = 0, k = 0; i < argb.length; i++) {
                indexed[i] = (byte) quantizer.indexSearch(bgr[k++] & 0xff, bgr[k++] & 0xff, bgr[k++] & 0xff);
            }
            if (!started) {
                started = true;
                writeString("GIF89a");
                writeShort(width);
                writeShort(height);
                out.write(0x70); // no global colour table, 8 bit colour resolution
                out.write(0); // background colour index
                out.write(0); // pixel aspect ratio
                if (repeat >= 0) {
                    out.write(0x21);
                    out.write(0xff);
                    out.write(11);
                    writeString("NETSCAPE2.0");
                    out.write(3);
                    out.write(1);
                    writeShort(repeat);
                    out.write(0);
                }
            }
            out.write(0x21); // graphic control extension
            out.write(0xf9);
            out.write(4);
            out.write(0); // no disposal, no transparency
            writeShort(delay);
            out.write(0);
            out.write(0);
            out.write(0x2c); // image descriptor
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0x87); // local colour table of 256 entries
            for (int i = 0; i < colormap.length; i += 3) {
                out.write(colormap[i + 2]);
                out.write(colormap[i + 1]);
                out.write(colormap[i]);
            }
            new LzwEncoder(width, height, indexed, 8).compress(out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void finish() {
        try {
            out.write(0x3b);
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }
}
