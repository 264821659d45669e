/*
 * Holds the state of one weather-map animation frame: its geographic bounds and pixel size, the
 * chosen product, subtype and time, the tile grid, and the side layers drawn over it (lightning,
 * storms, floods, polygons, grid, measurements, air pollution, variants). A metadata string
 * reaches onStringLoaded, which aligns tForecast to the server's time grid, sets the step and base
 * time, and calls buildImageUrls. That method builds one tile URL per row and column, and
 * fetchImages requests each tile; onImageLoaded fills the matching slot, and once every slot is
 * filled startBitmapTask launches a single BitmapBuilderTask. The load methods pass this listener
 * to each request and apply any non-null result returned at once, and finished layers are reported
 * to the activity on the UI thread. cancel sets released, which makes most callbacks return
 * without touching state.
 */
package com.ralsaria.pflotsh.library_a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.Projection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataListener implements LegendInfo, DownloadManager.PolygonCallback
{
	/**
	 * Ensemble variants for a tapped point; requestVariantsFor only sends a request while this is
	 * null.
	 */
	Variants variants;
	public int tileCount;
	public String dataSource;
	public String dataKey;
	public String activeLayer;
	public ArrayList<Polygon> polygons;
	public ArrayList<Polygon> kml2Polygons;
	public ArrayList<Polygon> defaultPolygons;
	/**
	 * Frame time used in every tile and variant URL path; initTime stores it as a UTC calendar.
	 */
	public Calendar tForecast;
	/**
	 * retryFrom and retryTo drive the lightning, storm and flood retries: a failed URL containing
	 * retryFrom is reloaded with it replaced by retryTo, and both must be non-null.
	 */
	String retryFrom;
	String retryTo;
	/**
	 * Bytes of the composed frame image, set by setImageBytes and decoded again on every getBitmap
	 * or getPixelLegend call.
	 */
	private byte[] imageBytes;
	Flood[] floods;
	Measurement[] measurements;
	AirPollutionMeasurement[] airPollution;
	Grid grid;
	TropicalStorm[] tropicalStorms;
	/**
	 * These loaded flags are read by checkReady; a frame of an ordinary type is reported only when
	 * storms, floods and lightnings are all loaded.
	 */
	boolean stormsLoaded;
	boolean floodsLoaded;
	boolean airPollutionLoaded;
	boolean measurementsLoaded;
	boolean lightningsLoaded;
	boolean pending;
	boolean released;
	boolean timeLocked;
	boolean paused;
	boolean ensembleLoaded;
	boolean kmlLoaded;
	/**
	 * Checked by startBitmapTask, which stops when it is true, and by checkReady, which needs it
	 * before reporting.
	 */
	boolean ready;
	/**
	 * Filled on the UI thread by loadProjection, so it can lag behind the map or be null.
	 */
	private Projection projectionHolder;
	private String logTag="pflotshandroid";

	String apiBaseUrl = "https://api.kachelmannwetter.com/v01/";
	String metadataUrl = apiBaseUrl+"metadata/timeseries/";
	/**
	 * Set under synchronized(this) in startBitmapTask, so one listener starts at most one
	 * BitmapBuilderTask while it stays true.
	 */
	public boolean constructing=false;
	/**
	 * Tile URLs indexed by tile serial. buildImageUrls replaces the list with a plain ArrayList,
	 * and checkReady sets it to null once the frame is reported.
	 */
	List<String> imageUrls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * One slot per tile URL. A null entry is a tile still being downloaded.
	 */
	ArrayList<byte[]> imageData = new ArrayList<byte[]>();

	/**
	 * Counted per listener and compared in onImageFailed against half the tile count.
	 */
	int imageFailures=0;
	boolean retried=false;

	/**
	 * Set the first time the fallback metadata is requested from onStringLoaded, so that fallback
	 * is tried only once.
	 */
	boolean fallbackTried=false;

	// Data of the image
	public double latNorth,lonEast;
	public double latSouth,lonWest;

	public int width;
	public int height;
	public String imageType;

	MapsActivity activity;
	int frameIndex;
	public String stormLayerUrl;
	public String floodLayerUrl;
	public String lightningLayerUrl;

	Lightning[] lightnings;
	Storm[] storms;
	
	public Calendar forecastStart; // FC base time
	public Calendar lastChange; // last change of fc base time

	int[] rowMapping;
	int[] rowLookup;

	public double southLat;
	public double centerLat;
	public double centerLon;
	public double eastLon;
	public double westLon;
	public double northLat;
	public double sunOffset;
	/**
	 * stepMinutes is the spacing between observed frames; forecastStep is the spacing between
	 * forecast frames, used by applyTime.
	 */
	public int stepMinutes; 
	public int forecastStep;
	public int extraStep;
	public int zoom;
	public int tileYStart;
	public int tileXStart;
	public int rowCount;
	public int columnCount;
	public String product;
	public String overlayProduct;
	public Calendar baseTime;
	public String forecastProduct;
	public String hailProduct;

	public String subtype;
	boolean hail;
	boolean live;
	Observation[] observations;

	// Tile placement set by WeatherHelper.selectLayer: offset into the first tile and view span per tile span
	public double tileOffsetX, tileOffsetY;
	public double scaleX, scaleY;
	public double opacity;
	public boolean stepShifted;
	public String loadedSubtype;
	public String symbolLayerUrl;
	public String pm10LayerUrl;
	public String title;
	public Bitmap cachedImage;
	public boolean forceDraw;
	public boolean hasRedPixels;
	public boolean hasGroundStrikes;

	/**
	 * Stores the frame bounds and size. The projection is only requested here and arrives later on
	 * the UI thread.
	 */
	public DataListener(MapsActivity a, String sourcetype, LatLng northEast, LatLng southWest, int imgWidth, int imgHeight, int index)
	{
		activity=a;
		latNorth=northEast.latitude;
		lonEast=northEast.longitude; 

		latSouth=southWest.latitude;
		lonWest=southWest.longitude;

		width=imgWidth;
		height=imgHeight;

		imageType=sourcetype; 

		frameIndex=index;
		stormLayerUrl="";
		floodLayerUrl="";
		lightningLayerUrl="";
		lightnings=null;
		storms=null;

		loadProjection();
	}

	/**
	 * Same as formatTimestamp with step 0, so the time is formatted without rounding.
	 */
	public static String formatTimestamp(Calendar calendar) {
		return formatTimestamp(calendar,0);
	}

	/**
	 * Formats the time in UTC. A non-zero step floors it to a whole multiple of step minutes since
	 * the epoch; for example, step 5 turns 12:07:30 into 12:05:00. A null calendar gives an empty
	 * string.
	 */
	public static String formatTimestamp(Calendar calendar, int step) {
		if (calendar==null) return "";

		TimeZone tz=TimeZone.getTimeZone("UTC");
		SimpleDateFormat sdfLong = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
		sdfLong.setTimeZone(tz);
		long frameMillis=calendar.getTimeInMillis();
		if (step!=0) {
			long stepMillis=step*DateUtils.MINUTE_IN_MILLIS;
			frameMillis=frameMillis-(frameMillis % stepMillis);
		}
		
		return sdfLong.format(new Date(frameMillis));
	}

	/**
	 * Same rounding as formatTimestamp, but writes the slash-separated path form used in tile
	 * URLs; for example, 12:07 with step 5 ends in "/1205".
	 */
	public static String formatPath(Calendar calendar, int step) {
		if (calendar==null) return "";

		TimeZone tz=TimeZone.getTimeZone("UTC");
		SimpleDateFormat sdfLong = new SimpleDateFormat("yyyy/MM/dd/HHmm",Locale.US);
		sdfLong.setTimeZone(tz);	
		long frameMillis=calendar.getTimeInMillis();		
		if (step!=0) {
			long stepMillis=step*DateUtils.MINUTE_IN_MILLIS;
			frameMillis=frameMillis-(frameMillis % stepMillis);
		}
		return sdfLong.format(new Date(frameMillis));
	}

	/**
	 * A null slot means a tile is still missing. An empty list counts as fully loaded.
	 */
	private boolean allImagesLoaded()
	{
		for (int i=0;i<imageData.size();i++) if (imageData.get(i)==null) return false;	
		return true;
	}

	/**
	 * lat and lon must have the same length; j trails i as the previous vertex and wraps from the
	 * last vertex to the first.
	 */
	public static boolean pointInPolygon(LatLng tap, Polygon polygon) {
		int i;
		int j;
		boolean result = false;
		for (i = 0, j = polygon.lat.length - 1; i < polygon.lat.length; j = i++) {    
			// Even-odd ray casting. tap.latitude is tested against the polygon's lat values and tap.longitude
			// against its lon values. The first test ensures lat[i]!=lat[j], so the division never
			// divides by zero. A polygon with no points always gives false.
			if ((polygon.lat[i] > tap.latitude) != (polygon.lat[j] > tap.latitude) &&       
					(tap.longitude < (polygon.lon[j] - polygon.lon[i]) * (tap.latitude - polygon.lat[i]) / (polygon.lat[j]-polygon.lat[i]) + polygon.lon[i])) { 
				result = !result;
			}
		}
		return result;
	}

	/**
	 * Starts a fresh slot list so no bytes from an earlier build are reused. Each tile's index in
	 * imageUrls becomes the serial that onImageLoaded later uses to fill its slot.
	 */
	private void fetchImages()
	{
		imageData=new ArrayList<byte[]>();
		
		if (imageUrls!=null) 
		{   
			try
			{
				for (int i=0;i<imageUrls.size();i++) {
					byte[] img=DownloadManager.getInstance().getImage(i,imageUrls.get(i),this);
					imageData.add(img);
				}
			}
			catch (NullPointerException e) {return;} 

      // Also covers the case where every getImage call returned bytes at once, so that no
      // onImageLoaded call follows.
      startBitmapTask();
		}
	}

	public void loadTropicalStorms(String url) {
		if (released) return;
		if (activity==null) return;
		TropicalStorm[] tsc=DownloadManager.getInstance().getTropicalStorms(this, url);
		if (tsc!=null) setTropicalStorms(tsc);	
	}

	/**
	 * Refreshes only when no KML layer was requested, because loadLayerUrls sets kmlLoaded in that
	 * case.
	 */
	public void setGrid(Grid g) {
		if (released) return;
		if (activity==null) return;
		grid=g;
		if (!kmlLoaded && g!=null) refreshFrame();
	}

	/**
	 * The limit is half the tile count, or 5 when there are no URLs; with 12 tiles the seventh
	 * failure acts. It then switches to overlayProduct and requests its metadata again, or cancels
	 * the frame when there is no overlay product.
	 */
	public void onImageFailed(int serial, String imageUrl) {
		imageFailures++;
		DebugLog.warn(logTag,"Image download failed: "+imageUrl+" ; Nr of failed Downloads: "+imageFailures);
		int invalidCount=5;
		if (imageUrls!=null) invalidCount=imageUrls.size()/2;
		
		if (imageFailures>invalidCount) { 
			DebugLog.warn(logTag,"Image download failed >"+invalidCount+" times; Alternative or invalid");
			if (overlayProduct!=null && !overlayProduct.equals("")) {
				Log.e(logTag,"Trying alternative");
				imageFailures=0;
				product=overlayProduct;
				// overlayProduct is cleared here, so the fallback is used only once.
				overlayProduct=""; // dont send that one again to avoid recursion 
				requestMetadata("metaData",metadataUrl+product);
			}
			else {
				Log.e(logTag,"Invalidating because of: "+imageUrl);
				cancel();
			}
		}		
	}

	/**
	 * serial is the tile index given to getImage in fetchImages, so the slot already exists.
	 */
	public void onImageLoaded(int serial, String url, byte[] bytes) {  
        if (released) return;
		imageData.set(serial,bytes); 
		startBitmapTask();
	}

	/**
	 * Later callbacks that check released do nothing, and pending downloads for this listener are
	 * dropped.
	 */
	public void cancel() {
		released=true;
		DownloadManager.getInstance().removeRequestsFor(this);
	}

	/**
	 * Retries only when the failed URL contains retryFrom; otherwise the failure is only logged.
	 */
	public void onLightningFailed(String url) {
		Log.e(logTag,"Lightning download failed, lets try 5 min earlier");
		if (retryFrom!=null && retryTo!=null) {
			if (url.contains(retryFrom)) {
				url=url.replace(retryFrom,retryTo);
				loadLightnings(url);
			}
		}
	}

	/**
	 * Maps each strike linearly onto frame pixels. With width 1000 and longitudes 0 to 10, a
	 * strike at 5 gets sx 500. Strikes more than 20 px outside the frame are dropped. A null input
	 * clears the lightnings but still marks them loaded.
	 */
	public void setLightnings(Lightning[] lightningCollection) {
		// *** Remove lightnings outside MAp
		if(lightningCollection==null)  lightnings=null;
		else
		{ 					
			ArrayList<Lightning> valid = new ArrayList<Lightning>();
			for (Lightning l:lightningCollection) {
				// *** Compute screen position
				double sx = width * (l.lon-lonWest)/(lonEast-lonWest);
				double sy = height * (latNorth-l.lat)/(latNorth-latSouth)	;	
				int GRACE=20;
				if (sx<-GRACE || sx> width+GRACE || sy<-GRACE || sy> height+GRACE) continue;
				else valid.add(l);
			}   
			lightnings=new Lightning[valid.size()];
			lightnings=valid.toArray(lightnings);
		}
		lightningsLoaded=true;
		checkReady();
	}

	/**
	 * buildForecastImageUrls returns the KML, tracks and second KML URLs at indexes 0, 1 and 2.
	 * kmlLoaded is set after the KML request so that setGrid and setTropicalStorms do not refresh
	 * on their own.
	 */
	public void loadLayerUrls() {
		String[] urls=WeatherHelper.buildForecastImageUrls(this);
		if (urls==null) return;
		String kmlUrl=urls[0];
		String tracksUrl=urls[1];
		String kml2Url=urls[2];

		if (kmlUrl!=null) {
			loadPolygons(kmlUrl, LayerItem.LayerType.KML);
			kmlLoaded=true;
		}
		
		if (kml2Url!=null) loadPolygons(kml2Url, LayerItem.LayerType.KML2);

		if (tracksUrl!=null) {
			// subtype must be non-null whenever a tracks URL exists.
			if (subtype.equals("ENSEMBLE_TRACK")) loadTropicalStorms(tracksUrl);
			else loadGrid(tracksUrl);
			ensembleLoaded=true;
		}
		if (activity!=null) {
			// Symbol and PM10 layers are updated only in one app build, recognised by its app name
			// string, and only for the frame whose index equals historyCount.
			if (activity.getString(R.string.app_name_a).equals("Pflotsh ECMWF")) {
				if (frameIndex==activity.historyCount) {
					WeatherHelper.updateSymbolLayer(this);
					WeatherHelper.updatePm10Layer(this);
				}
			}
		}		
	}

	/**
	 * Unlike most setters, this one does not check released.
	 */
	public void setMeasurements(Measurement[] measurementCollection) {
		if (activity==null) return;
		this.measurements=measurementCollection;

		measurementsLoaded=true;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (product!=null && !product.equals("")) activity.invalidateStormView();
				else activity.onFrameLoaded(frameIndex,true);
			}
		});				
	}

	public void setObservations(Observation[] observationCollection) {
		if (released) return;
		if (activity==null) return;
		observations=observationCollection;
		refreshFrame();
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one; it retries after 200 ms.
	 */
	public void retryImagesLater() {
		// Retry loading images later
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				startBitmapTask();
			}
		}, 200);
	}

	/**
	 * Moves the calendar, in place, forward to the first point on the grid baseTime plus k steps
	 * that is at or after it. For example, base 00:00, step 60 and time 13:20 give 14:00. A
	 * non-positive forecastStep counts as 60 minutes.
	 */
	public void applyTime(Calendar calendar) {
		Calendar closestTime=Calendar.getInstance();
		if (calendar==null) calendar=closestTime;
		closestTime.setTimeInMillis(calendar.getTimeInMillis());

		// A time before baseTime moves baseTime back to the start of that UTC day, measured in
		// epoch days. baseTime is changed in place, and copies made by the copy constructor share
		// that object.
		if (calendar.before(baseTime)) {
			long baseTimeDays=calendar.getTimeInMillis()/DateUtils.DAY_IN_MILLIS;
			long baseTimeMillis=baseTimeDays*DateUtils.DAY_IN_MILLIS;
			baseTime.setTimeInMillis(baseTimeMillis);
		}

		if (baseTime!=null) closestTime.setTimeInMillis(baseTime.getTimeInMillis());

		long stepLength=forecastStep;
		if (stepLength<=0) stepLength=60;
		long stepVal=stepLength*DateUtils.MINUTE_IN_MILLIS;

		while (closestTime.getTimeInMillis() - calendar.getTimeInMillis() < 0) {
			closestTime.add(Calendar.MILLISECOND, (int)stepVal);
		}
		calendar.setTimeInMillis(closestTime.getTimeInMillis());  
	}

	/**
	 * Observation frames only refresh, a missing product builds nothing, and live frames load
	 * their layer URLs instead of tiles.
	 */
	public void buildImageUrls() {
		if (imageType.equals("observations")) {
			refreshFrame();
			return;
		}

		if (product==null) return;
		if (live) {
			loadLayerUrls();
			return;
		}

		// *** Regular tiles
		imageUrls = new ArrayList<String>();
		tileCount=0;
		// Tiles are added row by row (y outer, x inner). URL index y*columnCount+x is the
		// serial used for imageData, the order BitmapBuilderTask reads them in.
		for (int y = 0; y < rowCount; y++)
		{
			for (int x = 0; x < columnCount; x++)
			{
				String url="";
				// Forecast
				if (timeLocked && baseTime!=null && forecastProduct!=null) {
					if (forecastProduct.startsWith("ICON_D2") || forecastProduct.startsWith("ECMWF")) {
						long diff=tForecast.getTimeInMillis()-baseTime.getTimeInMillis();
						diff=diff/DateUtils.HOUR_IN_MILLIS;
						url=apiBaseUrl+"rasterlayermodel/"+forecastProduct+"/"+subtype+"/"+formatLayerTime(baseTime)+"/fchours/"+diff+"/tiles/plate512a/"+zoom+"/"+(tileXStart+x)+"/"+(tileYStart+y);	
					}
					else {
						int diff=(int)((tForecast.getTimeInMillis()-baseTime.getTimeInMillis())/DateUtils.MINUTE_IN_MILLIS);
						url=apiBaseUrl+"rasterlayerfc/"+forecastProduct+"/"+formatLayerTime(baseTime)+"/fcminutes/"+diff+"/tiles/plate512a/"+zoom+"/"+(tileXStart+x)+"/"+(tileYStart+y);
					}
					activeLayer=forecastProduct;
				} 
				else { // Regular
					if (activity.hailMode) {
						url=apiBaseUrl+"rasterlayer/"+hailProduct+"/"+formatLayerTime(tForecast)+"/tiles/plate512a/"+zoom+"/"+(tileXStart+x)+"/"+(tileYStart+y);
						activeLayer=hailProduct;
					}
					else if (product.startsWith("RADAR_EU_MERGED"))	{
						url=apiBaseUrl+"rasterlayerparam/"+product+"/"+subtype+"/"+formatLayerTime(tForecast)+"/tiles/plate512a/"+zoom+"/"+(tileXStart+x)+"/"+(tileYStart+y);
						activeLayer=subtype;
					}
					else if (product.startsWith("RADARPR") && subtype!=null && !subtype.equals("")) {
						url=apiBaseUrl+"rasterlayerparam/"+subtype+"/"+formatLayerTime(tForecast)+"/tiles/plate512a/"+zoom+"/"+(tileXStart+x)+"/"+(tileYStart+y);
						activeLayer=subtype;
					}
					else if (product.startsWith("WRF_GER_MESO/WIWWsfc2")) {
						url=apiBaseUrl+"rasterlayerparam/"+subtype+"/"+formatLayerTime(tForecast)+"/tiles/plate512a/"+zoom+"/"+(tileXStart+x)+"/"+(tileYStart+y);
						activeLayer=subtype;
					}
					else {
						String layerCodePlain=product;
						// Day means the frame's hour of day, in tForecast's own time zone, lies
						// strictly between sunrise and sunset. At night, or when visible satellite
						// images by day are switched off, visible or colour layer codes are
						// rewritten to infrared ones.
						if (imageType.equals("sat")) {
							double sunriseTime = WeatherHelper.computeSunTime(tForecast,centerLat,centerLon,true);
							double sunsetTime = WeatherHelper.computeSunTime(tForecast,centerLat,centerLon,false);
							double frameHour=tForecast.get(Calendar.HOUR_OF_DAY);
							boolean day = ((frameHour) > (sunriseTime)) && ((frameHour) < (sunsetTime));
													
							if (!WeatherHelper.visibleSatelliteByDay) day=false;
							
							if (!day){
								layerCodePlain = layerCodePlain.replace("_HRVCOL_", "_IRCTH_").replace("_HRV_", "_IRCTH_");
								layerCodePlain = layerCodePlain.replace("_RGB_", "_IRCTH_").replace("_RGB","_IR");
								layerCodePlain = layerCodePlain.replace("_COLWORLD","_IRCTH");
								if (layerCodePlain.startsWith("GOES16EK")) {
									layerCodePlain = "GOES16EK_WORLD_IRCTH";
								}
								else if (layerCodePlain.startsWith("GOES16")) {
									layerCodePlain = "GOES16_CONUS_14";
								}
								else if (layerCodePlain.startsWith("HIM_")&& layerCodePlain.endsWith("_RED")) {
									// The infrared variant is chosen by the hemisphere of the
									// frame centre.
									if(centerLat > 0)
									{
										layerCodePlain = "HIM_NORTH_IR";
									}
									else layerCodePlain = "HIM_SOUTH_IR";
								}
							}							
						}
						url=apiBaseUrl + "rasterlayer/" + layerCodePlain+"/"+formatLayerTime(tForecast)+"/tiles/plate512a/"+zoom+"/"+(tileXStart+x)+"/"+(tileYStart+y);
						activeLayer=layerCodePlain;
					}
				}

				if (imageUrls!=null) {
					imageUrls.add(url);
				}
			}
		}
		// URLs are complete for every row and column before any tile is requested, so slot indexes
		// match URL indexes.
		fetchImages();
	}

	/**
	 * The time is copied into a new UTC calendar, so later changes to tForecast do not alter the
	 * caller's calendar.
	 */
	public void initTime(Calendar time) {
		if (time==null) return;
		tForecast = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		tForecast.setTime(time.getTime());
	}

	/**
	 * Sets both the observed and the forecast step to the same number of minutes.
	 */
	public void setOffset(int i) {
		stepMinutes = i;
		forecastStep = i;
	}

	public void onStormFailed(String url) {
		Log.e(logTag,"Storm download failed, lets try 5 min earlier");
		if (retryFrom!=null && retryTo!=null) {
			if (url.contains(retryFrom)) {
				url=url.replace(retryFrom,retryTo);
				loadStorms(url);
			}
		}
	}

	public void setStorms(Storm[] stormCollection) {
		if (released) return;
		if (activity==null) return;
		this.storms=stormCollection;
		stormsLoaded=true;
		checkReady();
	}

	/**
	 * Only KML and KML2 types are stored. The frame refreshes whenever either polygon list is
	 * present.
	 */
	@Override
	public void onPolygonsReady(ArrayList<Polygon> polygonCollection,
			LayerItem.LayerType type) {
		if (released) return;
		if (activity==null) return;
		if(type==LayerItem.LayerType.KML)polygons=polygonCollection;
		else if(type==LayerItem.LayerType.KML2)kml2Polygons=polygonCollection;
		if (polygons!=null || kml2Polygons!=null) refreshFrame();
	}

	public void setTropicalStorms(TropicalStorm[] tropicalStormCollecion) {
		if (released) return;
		if (activity==null) return;
		tropicalStorms=tropicalStormCollecion;
		if (!kmlLoaded && tropicalStorms!=null) refreshFrame();
	}

	@Override
	public void onPolygonsReadyKml2(ArrayList<Polygon> polygonCollection) {
		if (released) return;
		if (activity==null) return;
		kml2Polygons=polygonCollection;
		if (kml2Polygons!=null) refreshFrame();
	}

	/**
	 * Asynchronous: projectionHolder is set only when the posted runnable runs on the UI thread.
	 */
	public void loadProjection()	{
		if (activity==null) return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				projectionHolder = activity.googleMap.getProjection();
			}
		});		
	}

	@Override
	public void onPolygonsReadyDefault(ArrayList<Polygon> defaultPolygonCollection) {
		if (released) return;
		if (activity==null) return;
		this.defaultPolygons=defaultPolygonCollection;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.invalidateStormView();
			}
		});						
	}

	public void setVariants(Variants  vcol) {
		if (released) return;
		if (activity==null) return;
		this.variants=vcol;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.invalidateStormView();
			}
		});						
	}

	public void setAirPollution(AirPollutionMeasurement[] airPollutionCollection) {
		if (activity==null) return;
		this.airPollution=airPollutionCollection;
		airPollutionLoaded=true;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (product!=null && !product.equals("")) activity.invalidateStormView();
				else activity.onFrameLoaded(frameIndex,true);
			}
		});				
	}

	@Override
	public void onStringLoaded(LayerItem source, String metaData) {
		DebugLog.debug(logTag,"String downloaded: "+source.title+" : "+metaData);	
		try{
			String type=source.legend;
			if (type.equals("metaData")) {
				// Responses of five characters or fewer, including null and "[]", go to the
				// fallback branch below.
				if (metaData!=null && metaData.length()>5) 
				{
					// The step is the first entry's time minus the second's; times of 12:00 and
					// 11:55 give 5 minutes.
					JSONArray arr = new JSONArray(metaData);
					JSONObject elem0 = (JSONObject) arr.get(0);
					JSONObject elem1 = (JSONObject) arr.get(1);
					long to=elem0.getLong("t")*1000;
					long t1=elem1.getLong("t")*1000;
					Log.v(logTag,"to = "+to+" ; t1="+t1);
					stepMinutes=(int)((to-t1)/DateUtils.MINUTE_IN_MILLIS);
					Log.v(logTag,"Step = "+stepMinutes);
					Calendar newTime1=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					newTime1.setTimeInMillis(to);
					Log.v(logTag,"Set Time from metadata to = "+formatLayerTime(newTime1));

					// *** Align to other time >>>
					if (tForecast==null || tForecast.after(newTime1)) { tForecast=newTime1; }
					// Moves tForecast forward onto the grid of the newest time, using whole steps.
					// Example: newest 12:00, step 5 min, frame 11:52 gives numStps=1 and 11:55.
					// The result is never earlier than the original frame time.
					if (tForecast.before(newTime1)) {
						long stepL=stepMinutes*DateUtils.MINUTE_IN_MILLIS;
						long timeS=tForecast.getTimeInMillis();
						long timeL=newTime1.getTimeInMillis();
						long numStps=(timeL-timeS)/stepL;
						
						tForecast.setTimeInMillis(timeL-(numStps*stepL));
						// newTime1 is moved too, so the activity receives the aligned time.
						newTime1.setTimeInMillis(timeL-(numStps*stepL));
					}
					// *** <<<

					// Future
					if (forecastProduct!=null) { requestMetadata("fmetaData",metadataUrl+forecastProduct); }
					else { baseTime=null; }
					
					// onTimeChanged reports whether playback is running; only then are tiles
					// built, and storm layers are updated only outside hail mode.
					boolean isPlayed=activity.onTimeChanged(newTime1, stepMinutes, true);
					if (isPlayed) // play
					{
						buildImageUrls();
						if (!hail)
						{
							WeatherHelper.updateStormLayers(this);
						}
					} 
				}
				else {
					// The fallback metadata is tried only once per listener because of
					// fallbackTried. An empty array ("[]") means data is not published yet, so it
					// is treated differently from a failed download (null), which shows no internet.
					if (overlayProduct!=null && !overlayProduct.equals("") && !fallbackTried) { 
						fallbackTried=true;
						requestMetadata("metaData",metadataUrl+overlayProduct);
					}
					else if (metaData!=null && metaData.startsWith("[]")) { 
						activity.showLoadingText();
					}
					else activity.showNoInternet();
				}
			}  
			else if (type.equals("fmetaData")) {
				// Uses the last two entries: forecastStep is t1 minus to, and baseTime is set one
				// such step before to. Entries of 10:00 (last) and 10:15 (before it) give 15
				// minutes and a base of 09:45. Fewer than two entries, or a parse error, clear
				// baseTime.
				if (metaData!=null && metaData.length()>5) {
					try{
						JSONArray arr = new JSONArray(metaData);
						if (arr.length()>1) {
							Log.v(logTag,"Forecast available for "+forecastProduct);
							JSONObject elem0 = (JSONObject) arr.get(arr.length()-1);
							JSONObject elem1 = (JSONObject) arr.get(arr.length()-2);
							long to=elem0.getLong("t")*1000;
							long t1=elem1.getLong("t")*1000;
							Log.v(logTag,"Forecast to = "+to+" ; t1="+t1);
							forecastStep=(int)((t1-to)/DateUtils.MINUTE_IN_MILLIS);
							Log.v(logTag,"Forecaststep = "+stepMinutes);	

							// Calculate base time
							baseTime=Calendar.getInstance();
							baseTime.setTimeInMillis(to-(t1-to));
													
						}
						else {
							Log.v(logTag,"No forecast available for "+forecastProduct);
							baseTime=null;
						}
					}
					catch (Exception e)
					{
						Log.v(logTag,"Exception while parsing future - metadata");
						baseTime=null;
					}
				}			
			}
			else if (type.equals("fumetaData")) {
               
				try{
					JSONArray arr = new JSONArray(metaData);
					if (arr.length()>1) {
						WeatherHelper.forecastMetadata=arr;
						Log.v(logTag,"24h Forecast available for "+forecastProduct);
						JSONObject elem0 = (JSONObject) arr.get(0);
						JSONObject elem1 = (JSONObject) arr.get(1);					
					
						long t0=elem0.getLong("t")*1000; // begin time (actual last one)
						long t1=elem1.getLong("t")*1000; // plus one step
						long initTime=elem0.getLong("i")*1000;

						// search the first entry with another "i" value
						lastChange=null;
						for (int i=2; i<arr.length() && initTime!=0; i++) {			          
							JSONObject elemi = (JSONObject) arr.get(i);					
							long ti=elemi.getLong("i")*1000;
							if (ti==initTime) continue;
							forecastStart=Calendar.getInstance();    
							forecastStart.setTimeInMillis(ti);
							lastChange=Calendar.getInstance(); 
							ti=elemi.getLong("t")*1000;
							lastChange.setTimeInMillis(ti);
							break;
						}

						Log.v(logTag,"Forecast to = "+t0+" ; t1="+t1);
						stepMinutes=(int)((t1-t0)/DateUtils.MINUTE_IN_MILLIS);
						forecastStep=stepMinutes;
						Log.v(logTag,"Forecaststep = "+forecastStep);
						
						baseTime=Calendar.getInstance();    	
						baseTime.setTimeInMillis(initTime);
						timeLocked=true;

						// With no frame time yet, the current time is used, and radar frames start
						// one forecast step ahead.
						if (tForecast==null) {
							tForecast=Calendar.getInstance();
							if (imageType.equals("radar")) tForecast.add(Calendar.MILLISECOND, (int)(forecastStep*60000));
						}

						// *** Align forecast >>>
						applyTime(tForecast);
						if (lastChange!=null && !tForecast.before(lastChange)) baseTime=forecastStart;
						if (tForecast.getTimeInMillis()<t0 && tForecast.getTimeInMillis()>=initTime) tForecast.setTimeInMillis(t0);
						
						// The step is copied now, but tForecast is read as a field when the
						// runnable runs on the UI thread, so it sees any later reassignment.
						final int stepCopy=forecastStep;
						activity.runOnUiThread(new Runnable() {
							public void run() {
								activity.onTimeChanged(tForecast,stepCopy,false);
							}
						});
						// *** <<<
						
						// first metadata slot at or after the frame time
						WeatherHelper.metadataOffset=0;
						long frameTimeLong=tForecast.getTimeInMillis();                                     
						while (WeatherHelper.metadataOffset<arr.length()) {          
							JSONObject elemi = (JSONObject) arr.get(WeatherHelper.metadataOffset);                          
							long ti=elemi.getLong("t")*1000;
							if (ti>=frameTimeLong-1) break;
							WeatherHelper.metadataOffset++;
						}

						// The slider covers only the slots from the offset to the end of the
						// metadata.
						activity.futureCount=arr.length()-WeatherHelper.metadataOffset;
						// Set Scaling for slider
						activity.timeView.setImageCounts(0, activity.futureCount);
						Log.v(logTag,"Metadata: "+activity.futureCount+" images starting with slot "+WeatherHelper.metadataOffset+" at "+((JSONObject)arr.get(WeatherHelper.metadataOffset)).getString("u"));
						buildImageUrls();
					}                                                        
					else{
						Log.v(logTag,"No 24hforecast available for "+forecastProduct);
						baseTime=null;
					}
				}
				catch (Exception e)
				{
					Log.v(logTag,"Exception while parsing 24 hrs future - metadata");
				}			
			}
		}
		catch (JSONException e) {
			Log.v(logTag,"Exception while parsing metadata");
		}
	}

	/**
	 * Setting timeLocked lets checkReady report without side layers, and makes buildImageUrls use
	 * forecast tile URLs once baseTime and forecastProduct are set.
	 */
	public void loadData() {
		timeLocked=true;
	}

	/**
	 * An empty product reports at once. Otherwise the frame needs ready and not released, plus
	 * either a type that needs no side layers, a time-locked or hail frame, or all three of
	 * storms, floods and lightnings loaded. After reporting, the URL list is dropped.
	 */
	public void checkReady() {    	
		if (product.equals("") || (ready && !released && (
				imageType.equals("sat") || 
				imageType.equals("RADARPR") || 
				imageType.equals("WRF_GER_MESO/WIWWsfc2") || 
				product.equals("RADAR_EU_MERGED") || 
				timeLocked || hail || 
				(stormsLoaded &&  floodsLoaded && lightningsLoaded)))) {  

			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.onFrameLoaded(frameIndex,true);
				}
			});

			imageUrls=null; // save memory
		}
	}

	/**
	 * PNG is lossless, so the quality value of 100 has no effect on the output.
	 */
	public byte[] toPngBytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Synchronized on this, so concurrent onImageLoaded calls start at most one task. It does
	 * nothing once released or ready, or while any tile slot is still empty.
	 */
	public void startBitmapTask()
	{ 
		synchronized(this) {
			if (released) return;
			if (ready) return;
			if (allImagesLoaded()) {
				if (constructing) 	        	
					Log.e(logTag,"Already constructing ... ");
				else {
					constructing=true;
					new BitmapBuilderTask(this).execute(new Void[] {null});
				}
			}
		}
	}

	/**
	 * Builds the ensemble URL from product, subtype, the floored run path and the coordinates, and
	 * sends it only while no variants are held.
	 */
	public void requestVariantsFor(double latitude, double longitude) {
		if (variants==null) {  // *** Get variants
			String lt=formatLayerTime(tForecast);
			String lt1=lt.substring(0,lt.length()-4);
			// Floors the HHmm part to the previous 6-hour run. Example: "…/1745" becomes "…/1200".
			// With a null tForecast the path is empty and substring throws.
			int hour=Integer.parseInt(lt.substring(lt.length()-4,lt.length()-2));
			int mod=(hour)%6;
			hour-=mod;
			lt=lt1+String.format("%02d", hour)+"00";      
			String url=apiBaseUrl+"ensemble/"+product+"/"+subtype+"/"+lt+"/coordinates/"+latitude+"/"+longitude;
			Log.v(logTag,"Variants "+url);
			DownloadManager.getInstance().requestVariants(this, url);
		}	
	}

	public void onFloodFailed(String url) {
		Log.e(logTag,"Flood download failed, lets try 5 min earlier");
		if (retryFrom!=null && retryTo!=null) {
			if (url.contains(retryFrom)) {
				url=url.replace(retryFrom,retryTo);
				loadFloods(url);
			}
		}
	}

	public void setFloods(Flood[] floodCollection) {
		if (released) return;
		if (activity==null) return;
		this.floods=floodCollection;
		floodsLoaded=true;
		checkReady();
	}

	public void loadAirPollution(String url) {
		if (released) return;
		if (activity==null) return;
		AirPollutionMeasurement[] fc=DownloadManager.getInstance().getAirPollutionMeasurements(this, url);
		if (fc!=null) setAirPollution(fc);	
	}

	/**
	 * Decodes a new Bitmap from the stored bytes on each call; returns null before any bytes are
	 * set.
	 */
	public Bitmap getBitmap() {
		byte[] bytes=imageBytes;
		if (bytes==null) return null;
		return decodeImageStream(bytes);
	}
	
	/**
	 * On OutOfMemoryError it clears the download cache, waits one second and decodes once more. A
	 * second out-of-memory error, an interrupted wait, or any other exception gives null.
	 * BitmapFactory also returns null for bytes it cannot decode.
	 */
	public Bitmap decodeImage(byte bytes[]) {
		Bitmap bitmap=null;
		if (bytes==null) {
			Log.e(logTag,"BitmapBytes are null");
			return null;
		}		
		try {
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		catch (OutOfMemoryError oome) {
			Log.e(logTag,"Out of memory, clearing cache");
			DownloadManager.getInstance().clearCache();
			try{
				Thread.sleep(1000);
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			catch(OutOfMemoryError u) {
				Log.e(logTag,"Problems clearing cache ... ");
				return null;
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		catch (Exception ex) { 
			Log.e(logTag,"Exception while decoding byte array");
			return null;
		}
		return bitmap;

	}
	
	/**
	 * The tap point is divided by the screen density to get image pixels, and the passed Point is
	 * changed in place. Any out-of-bounds pixel index ends in "???".
	 */
	public String getPixelLegend(Point mPixel)
	{
		try {
			byte[] bytes=imageBytes;
			if (bytes==null) return "???";
			Bitmap image=decodeImageStream(bytes);
			int[] allpixels = new int[image.getHeight()*image.getWidth()];
	        mPixel.y = (int) (mPixel.y/activity.density);
	        mPixel.x = (int) (mPixel.x/activity.density);

	        image.getPixels(allpixels, 0, image.getWidth(), 0, 0,  image.getWidth(), image.getHeight() );
			int pix = allpixels[mPixel.y*image.getWidth()+mPixel.x];
			int r = Color.red(pix);
	        int g = Color.green(pix);
	        int b = Color.blue(pix);
		    // Hail, Doppler and significance products each have their own colour decoder; all
		    // other products map the colour to a rain-rate index.
		    if (hail) return WeatherHelper.formatSnowfallRange(r, g, b);
		    else if (product.equals("RADARPR")) return WeatherHelper.dopplerSpeedLabel(activity,r,g,b);  
		    else if (product.equals("WRF_GER_MESO/WIWWsfc2")) return activity.getResourceString(WeatherHelper.getSignificanceForRgb(r, g, b));
		    else {
		    	int index = WeatherHelper.rgbToColorIndex(r,g,b);
				// Index -1000 or lower means no data, and -999 means out of range.
				if (index<=-1000) return activity.getString(R.string.no_data);
	    	    if (index<=-999) return activity.getString(R.string.out_of_range);
	        	double out=WeatherHelper.indexToRainRate(product,subtype, index);
	        	if (out<0) return "???";
		    	if (WeatherHelper.metricUnits) {
		    		if (out<10) return String.format("~ %.1f mm/h",out);
		    		else return String.format("~ %.0f mm/h",out);
		    	}
		    	else {
		    		// Converts mm/h to in/h at 25.4 mm per inch, so 12.7 mm/h shows as "~ 0.50
		    		// in/h".
		    		out=out/25.4f;
		    		return String.format("~ %.2f in/h",out);
		    	}          
		    }
		}
		catch (IndexOutOfBoundsException e) { return "???"; }
	}

	public void loadFloods(String url) {
		if (released) return;
		if (activity==null) return;
		Flood[] fc=DownloadManager.getInstance().getFloods(this, url);
		if (fc!=null) setFloods(fc);	
	}

	public void loadGrid(String url) {
		if (released) return;
		if (activity==null) return;
		Grid g=DownloadManager.getInstance().getGrid(this, url);
		if (g!=null) setGrid(g);	
	}

	/**
	 * The grid is used when there are no polygons, or for subtypes combi2 and combi4. A value
	 * above 0.11 gives "significant" plus its integer part (2.7 gives "significant2"); anything
	 * else gives "". The second KML and then the main polygons are searched only while the result
	 * is "" or "???", and the last polygon that contains the point wins.
	 */
	public String getLegendAt(LatLng latLng) {
		if (polygons==null && grid==null) return "???";
		String result="???";
		if ((grid!=null && polygons==null) || (subtype!=null && (subtype.equals("combi2") || subtype.equals("combi4")) && grid!=null)) {
			double val=grid.getVal(latLng.latitude, latLng.longitude);
			if (val>0.11) result="significant"+((int)val);
			else result="";
		}
		if (kml2Polygons!=null && (result.equals("")|| result.equals("???"))) {
			for (Polygon p:kml2Polygons) if (pointInPolygon(latLng,p)) result=p.decodeLegend(subtype);	
		}
		if (polygons!=null && (result.equals("")|| result.equals("???"))) {			
			for (Polygon p:polygons) if (pointInPolygon(latLng,p)) result=p.decodeLegend(subtype.replace("combi4","LMCDCsfc100"));
		}
		return result;
	}

	/**
	 * For subtype PRMSLmsl, or subtypes starting with HGT and ending with mb, a second request
	 * replaces /kml with /linekml and delivers the result as the default polygons.
	 */
	public synchronized void loadPolygons(String url,LayerItem.LayerType type) {
		if (released) return;
		if (activity==null) return;
		ArrayList<Polygon> collection=DownloadManager.getInstance().getKmlPolygonsOfType(this, url,type);
		if (collection!=null) onPolygonsReady(collection, type);

		if (subtype.equals("PRMSLmsl") || (subtype.startsWith("HGT"))&&(subtype.endsWith("mb"))) {
			String linksUrl=url.replace("/kml", "/linekml");
			ArrayList<Polygon> linePolygons=DownloadManager.getInstance().getKmlPolygons(this, linksUrl);
			if (linePolygons!=null) onPolygonsReadyDefault(linePolygons);	
		}  
	}

	public void loadLightnings(String url) {
		if (released) return;
		if (activity==null) return;
		Lightning[] lc=DownloadManager.getInstance().getLightnings(this, url);	
		if (lc!=null) setLightnings(lc);		
	}

	public void loadMeasurements(String url) {
		if (released) return;
		if (activity==null) return;
		Measurement[] ms=DownloadManager.getInstance().getMeasurements(this, url);
		if (ms!=null) setMeasurements(ms);			
	}

	/**
	 * Requests a fresh projection but returns the value already held, which may be from an earlier
	 * request or null.
	 */
	public Projection getProjection()
	{
		loadProjection();
		return projectionHolder;
	}

	public void loadStorms(String url) {
		if (released) return;
		if (activity==null) return;
		Storm[] sc=DownloadManager.getInstance().getStorms(this, url);	
		if (sc!=null) setStorms(sc);			
	}

	/**
	 * Combined subtypes are mapped to the single products whose metadata stands for them before
	 * the request is sent.
	 */
	public void requestMetadata(String tag, String url) {
		url=url.replace("combi1","prec01wrfalps");
		url=url.replace("combi2","LMCDCsfc100");
		url=url.replace("combi4","LMCDCsfc100");
		url=url.replace("combi3","PRMSLmsl");

		DebugLog.debug(logTag,"Requesting Metadata: "+url);
		DownloadManager.getInstance().requestString(this, tag, url); 
	}

	/**
	 * Copies configuration only. tForecast, downloaded data, loaded flags, timeLocked, tiles,
	 * polygons and grid start empty. baseTime is shared by reference.
	 */
	public DataListener(DataListener f, int index) // copy of another listener for a new frame index
	{
		// forecastStart, lastChange, the row arrays and observations are also shared by reference
		// with the source listener.
		forecastStart=f.forecastStart;
		lastChange=f.lastChange;
		rowMapping=f.rowMapping;
		rowLookup=f.rowLookup;

		activity=f.activity;
		frameIndex=index;
		latNorth=f.latNorth;
		lonEast=f.lonEast; 
		latSouth=f.latSouth;
		lonWest=f.lonWest;
		southLat=f.southLat;
		centerLat=f.centerLat;
		centerLon=f.centerLon;
		westLon=f.westLon;
		northLat=f.northLat;
		eastLon=f.eastLon;
		sunOffset=f.sunOffset;
		width=f.width;
		height=f.height;

		stepMinutes=f.stepMinutes; 
		forecastStep=f.forecastStep;
		extraStep=f.extraStep;
		zoom = f.zoom;
		tileXStart = f.tileXStart;
		tileYStart = f.tileYStart;
		rowCount = f.rowCount;
		columnCount = f.columnCount;
		tileOffsetX = f.tileOffsetX;
		tileOffsetY = f.tileOffsetY;
		scaleX = f.scaleX;
		scaleY = f.scaleY;
		title = f.title;
		imageType=f.imageType;
		apiBaseUrl=f.apiBaseUrl;
		product=f.product; 
		overlayProduct=f.overlayProduct;

		stormLayerUrl=f.stormLayerUrl;
		floodLayerUrl=f.floodLayerUrl;
		lightningLayerUrl=f.lightningLayerUrl;

		baseTime=f.baseTime;
		forecastProduct=f.forecastProduct ;                
		hailProduct=f.hailProduct;
		subtype= f.subtype ;

		hail=f.hail;
		live=f.live;
		
        observations=f.observations;
        
		lightnings=null;
		storms=null;
		loadProjection();
	}
	
	/**
	 * Path form of the frame time with no rounding.
	 */
	public static String formatLayerTime(Calendar frameTime) {
		return formatPath(frameTime,0);
	}

	/**
	 * Posts onFrameLoaded to the UI thread. It does not check released.
	 */
	public void refreshFrame() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.onFrameLoaded(frameIndex,true);
			}
		});
	}

	public void setImageBytes(byte[] bytes) {
		imageBytes=bytes;
		
	}

	/**
	 * BitmapFactory.decodeStream returns null for bytes it cannot decode.
	 */
	public Bitmap decodeImageStream(byte[] bytes) {
		return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
	}
}
