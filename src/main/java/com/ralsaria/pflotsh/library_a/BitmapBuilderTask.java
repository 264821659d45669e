/*
 * Builds one bitmap of frame.width by frame.height from the decoded tiles in frame's imageData,
 * remaps its rows through frame.rowMapping and, for most image types, recolours pixels, then
 * stores it as PNG bytes through frame.setImageBytes. The background step reads and writes shared
 * frame fields (imageData, rowMapping, hasRedPixels). onPostExecute, on the UI thread, clears
 * frame.constructing and, if the frame is still live and not yet ready, marks it ready and calls
 * checkReady. Each stage returns early once frame.released is set or the activity is gone.
 */
package com.ralsaria.pflotsh.library_a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Runs off the UI thread. It stitches the tiles into one screen-sized bitmap, remaps its rows and
 * recolours pixels, then hands the image to its frame. onPostExecute runs on the UI thread.
 */
public class BitmapBuilderTask extends AsyncTask<Void, Void, String> {

    /**
     * When false, onPostExecute leaves frame.ready unset and skips checkReady, even though the
     * image bytes have already been stored by then.
     */
    boolean allowRedraw = true;
    DataListener frame;
    private String tag = "weatherappandroid";

    BitmapBuilderTask(DataListener frame) {
        this.frame=frame;
    }


    @Override
    protected void onPostExecute(String result){
        // Cleared before any early return, so the frame no longer counts as building even when it
        // was released meanwhile.
        frame.constructing = false;
        if (frame.released || frame.activity == null) return;
        // ready keeps checkReady from firing twice; allowRedraw set to false
        // suppresses it.
        if (frame.ready) {
            return;
        } else {
            if(result!=null && result.equals("redraw")) {
                Log.e(tag,"Something wrong ... redraw");
                frame.retryImagesLater();
            } else {
                if (allowRedraw) {
                    frame.ready = true;
                    frame.checkReady();
                }
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(Void... aVoid) {
        DebugLog.debug(tag, "Image construction started");
        if (frame.released || frame.activity == null) {return null;}
        DisplayMetrics displaymetrics = new DisplayMetrics();
        frame.activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        final Bitmap bitmap = Bitmap.createBitmap(displaymetrics, frame.width, frame.height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        double xtileWidth;
        double ytileHeight;
        Bitmap bitmapPart;
        for (int z = 0; z < frame.rowCount; z++) {
            for (int i = 0; i < frame.columnCount; i++) {
                try {
                    // Tiles are stored row by row: 3 columns, row 1, column 2 gives index 5. A
                    // missing tile bitmap ends the build without calling setImageBytes.
                    bitmapPart = frame.decodeImage(frame.imageData.get(frame.columnCount * z + i));
                    if(bitmapPart==null) return null;
                    // Tile size on the bitmap is the decoded size divided by the scale, and
                    // tileOffsetX/Y shift the whole grid left and up by that many tiles. Example:
                    // a 256 px tile with scaleX 2 is 128 px wide, so column 1 with tileOffsetX 0.5
                    // spans 64 to 192.
                    xtileWidth = bitmapPart.getWidth() / frame.scaleX;
                    ytileHeight = bitmapPart.getHeight() / frame.scaleY;
                    canvas.drawBitmap(bitmapPart, null, new Rect((int) (i * xtileWidth - frame.tileOffsetX * xtileWidth), (int) (z * ytileHeight - frame.tileOffsetY * ytileHeight), (int) (i * xtileWidth - frame.tileOffsetX * xtileWidth + xtileWidth), (int) (z * ytileHeight - frame.tileOffsetY * ytileHeight + ytileHeight)), null);
                } catch (IndexOutOfBoundsException e1) {
                    // A tile index past the end of imageData skips only that tile. Its area stays
                    // transparent and the loop goes on.
                    Log.e(tag,"Index out of bound while creating Image");
                    e1.printStackTrace();
                }
            }
        }

        int color;
        int[] allpixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        int[] vertpixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (frame.released) {return null;}
        // Images of type "sat" and "RADARPR" keep their pixels as drawn; every other type is
        // recoloured below.
        boolean processPixel = !frame.imageType.equals("sat") && !frame.imageType.equals("RADARPR");
        int pos = -1;
        int lastpos;
        /* remap pixel rows according to frame.rowMapping: */
        for (int i = 0; i < frame.height; i++) {
            // Output row i copies source row rowMapping[i]. The first entry outside 0..height-1
            // stops the loop, so the rest of vertpixels stays 0, which is fully transparent. The
            // read uses frame.width as its stride, which matches the width the bitmap was created
            // with.
            if (frame.rowMapping[i] >= 0 && frame.rowMapping[i] < frame.height) {
                lastpos = pos;
                pos = frame.rowMapping[i] * frame.width;
                if(pos<lastpos) {
                    Log.e(tag, "pos<lastpos");
                }
                for (int j = 0; j < frame.width; j++) {
                    color = allpixels[pos + j];
                    if (processPixel) {
                        // The checks run in this order. A fully transparent pixel becomes opaque
                        // grey (96,96,96). Otherwise any grey with equal channels other than 170
                        // becomes transparent, so 170 grey is kept. Otherwise a strong pure red
                        // (red above 200, no green or blue) is kept and only flagged in
                        // hasRedPixels.
                        if (Color.alpha(color) == 0) {
                            color = Color.argb(255, 96, 96, 96);
                        } else if (Color.red(color) == Color.blue(color) && Color.red(color) == Color.green(color) && Color.red(color) != 170) {
                            color = Color.TRANSPARENT;
                        } else if (Color.red(color) > 200 && Color.green(color) == 0  && Color.blue(color) == 0){
                            frame.hasRedPixels=true;
                        }
                    }
                    vertpixels[i * frame.width + j] = color;
                }
            } else break;
        }
        // Checked again after the long pixel loop, so a frame released meanwhile receives no
        // image.
        if (frame.released || frame.activity == null) {return null;}
        bitmap.setPixels(vertpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        frame.setImageBytes(frame.toPngBytes(bitmap));
        DebugLog.debug(tag, "Image construction finished");
        return null;
    }

    @Override
    protected void onPreExecute(){
        if (frame.released || frame.activity == null) return;
        super.onPreExecute();
    }

}
