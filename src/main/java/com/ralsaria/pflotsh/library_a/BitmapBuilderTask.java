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
 * recolours pixels, then hands the image to mapView. onPostExecute runs on the UI thread.
 */
public class BitmapBuilderTask extends AsyncTask<Void, Void, String> {

    boolean allowRedraw = true;
    DataListener mapView;
    private String tag = "weatherappandroid";

    BitmapBuilderTask(DataListener pMapView) {
        mapView=pMapView;
    }


    @Override
    protected void onPostExecute(String result){
        // Cleared before any early return, so a new task can start even after the view is gone.
        mapView.constructing = false;
        if (mapView.released || mapView.activity == null) return;
        // ready keeps checkReady from firing twice; allowRedraw set to false
        // suppresses it.
        if (mapView.ready) {
            return;
        } else {
            if(result!=null && result.equals("redraw")) {
                Log.e(tag,"Something wrong ... redraw");
                mapView.retryImagesLater();
            } else {
                if (allowRedraw) {
                    mapView.ready = true;
                    mapView.checkReady();
                }
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(Void... aVoid) {
        DebugLog.debug(tag, "Image construction started");
        if (mapView.released || mapView.activity == null) {return null;}
        DisplayMetrics displaymetrics = new DisplayMetrics();
        mapView.activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        final Bitmap mMapBitmap = Bitmap.createBitmap(displaymetrics, mapView.width, mapView.height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mMapBitmap);
        double xtileWidth;
        double ytileHeight;
        Bitmap bitmapPart;
        for (int z = 0; z < mapView.rowCount; z++) {
            for (int i = 0; i < mapView.columnCount; i++) {
                try {
                    // Tiles are stored row by row: 3 columns, row 1, column 2 gives index 5. A
                    // missing tile bitmap ends the build without calling setImageBytes.
                    bitmapPart = mapView.decodeImage(mapView.imageData.get(mapView.columnCount * z + i));
                    if(bitmapPart==null) return null;
                    xtileWidth = bitmapPart.getWidth() / mapView.scaleX;
                    ytileHeight = bitmapPart.getHeight() / mapView.scaleY;
                    // Each tile is scaled by tileScale and shifted by a fraction of a tile. A 256
                    // px tile at scale 2 is 128 wide; at i=1 with offset 0.5 it spans 64..192.
                    canvas.drawBitmap(bitmapPart, null, new Rect((int) (i * xtileWidth - mapView.tileOffsetX * xtileWidth), (int) (z * ytileHeight - mapView.tileOffsetY * ytileHeight), (int) (i * xtileWidth - mapView.tileOffsetX * xtileWidth + xtileWidth), (int) (z * ytileHeight - mapView.tileOffsetY * ytileHeight + ytileHeight)), null);
                } catch (IndexOutOfBoundsException e1) {
                    Log.e(tag,"Index out of bound while creating Image");
                    e1.printStackTrace();
                }
            }
        }

        int color;
        // Two full-size copies: at 1080x1920 each holds 2,073,600 ints, about 8.3 MB.
        int[] allpixels = new int[mMapBitmap.getHeight() * mMapBitmap.getWidth()];
        int[] vertpixels = new int[mMapBitmap.getHeight() * mMapBitmap.getWidth()];
        mMapBitmap.getPixels(allpixels, 0, mMapBitmap.getWidth(), 0, 0, mMapBitmap.getWidth(), mMapBitmap.getHeight());
        if (mapView.released) {return null;}
        // Satellite and RADARPR layers keep their colours unchanged.
        boolean processPixel = !mapView.imageType.equals("sat") && !mapView.imageType.equals("RADARPR");
        int pos = -1;
        int lastpos;
        /* remap pixel rows according to mapView.rowMapping: */
        for (int i = 0; i < mapView.height; i++) {
            if (mapView.rowMapping[i] >= 0 && mapView.rowMapping[i] < mapView.height) {
                lastpos = pos;
                pos = mapView.rowMapping[i] * mapView.width;
                if(pos<lastpos) {
                    Log.e(tag, "pos<lastpos");
                }
                for (int j = 0; j < mapView.width; j++) {
                    color = allpixels[pos + j];
                    if (processPixel) {
                        // Transparent pixels become opaque grey 96. Pure greys other than 170
                        // become transparent. Strong pure red only sets hasRedPixels.
                        if (Color.alpha(color) == 0) {
                            color = Color.argb(255, 96, 96, 96);
                        } else if (Color.red(color) == Color.blue(color) && Color.red(color) == Color.green(color) && Color.red(color) != 170) {
                            color = 0;
                        } else if (Color.red(color) > 200 && Color.green(color) == 0  && Color.blue(color) == 0){
                            mapView.hasRedPixels=true;
                        }
                    }
                    vertpixels[i * mapView.width + j] = color;
                }
            } else break;
        }
        // Checked again after the long pixel loop so no image is handed to a destroyed view.
        if (mapView.released || mapView.activity == null) {return null;}
        mMapBitmap.setPixels(vertpixels, 0, mMapBitmap.getWidth(), 0, 0, mMapBitmap.getWidth(), mMapBitmap.getHeight());
        mapView.setImageBytes(mapView.toPngBytes(mMapBitmap));
        DebugLog.debug(tag, "Image construction finished");
        return null;
    }

    @Override
    protected void onPreExecute(){
        if (mapView.released || mapView.activity == null) return;
        super.onPreExecute();
    }

}
