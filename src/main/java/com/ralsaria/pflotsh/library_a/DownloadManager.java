/*
 * Runs a single shared download queue for map layers, weather data, images, reports and summaries,
 * and caches the downloaded results. Public get methods return a cached result at once; otherwise
 * they queue a LayerItem and return null, and the result arrives later through a listener.
 * processQueue starts a DataLoaderThread for each queued item while fewer than
 * maxConcurrentRequests are running. The worker is handed this manager, and each package-private
 * on...Loaded or on...Failed method releases one running slot, caches non-null results by the
 * item's title, notifies the item's listener and then calls processQueue again to start the next
 * item.
 */
package com.ralsaria.pflotsh.library_a;

import android.util.Log;

import com.ralsaria.pflotsh.library_a.summary.PrecipitationProbability;
import com.ralsaria.pflotsh.library_a.summary.SummaryUtils;
import com.ralsaria.pflotsh.library_a.summary.SummaryValue2;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class DownloadManager {
    public interface PolygonCallback {
        void onPolygonsReady(ArrayList<Polygon> downloadedPolygon, LayerItem.LayerType type);

        void onPolygonsReadyKml2(ArrayList<Polygon> downloadedPolygon);

        void onPolygonsReadyDefault(ArrayList<Polygon> downloadedPolygon);
    }

    /**
     * Lazily created by getInstance, so every caller shares the same queue, caches and request
     * counter.
     */
    private static DownloadManager instance;
    private String logTag;

    // Globally only allow 6 parallel requests.
    final int maxConcurrentRequests;

    /**
     * A deque, so that priority requests can be put in front with addFirst while ordinary requests
     * go to the back; processQueue always takes from the front.
     */
    LinkedBlockingDeque<LayerItem> requestQueue;
    /**
     * Each cache is keyed by the item's title, which the get methods set to the request URL, so a
     * later get with the same URL finds the entry.
     */
    ConcurrentHashMap<String, byte[]> imageCache;
    HashMap<String, Storm[]> stormCache;
    HashMap<String, Flood[]> floodCache;
    HashMap<String, Measurement[]> measurementCache;
    HashMap<String, AirPollutionMeasurement[]> airPollutionCache;
    HashMap<String, TropicalStorm[]> tropicalStormCache;
    HashMap<String, Lightning[]> lightningCache;
    HashMap<String, ArrayList<Polygon>> polygonCache;
    HashMap<String, Grid> gridCache;

    /**
     * Number of worker threads started and not yet reported back through a completion or failure
     * method; processQueue compares it with maxConcurrentRequests.
     */
    int activeRequests;

    private DownloadManager() {
        logTag = "PflotshDownloadManager";
        maxConcurrentRequests = 6;
        requestQueue = new LinkedBlockingDeque<>();
        imageCache = new ConcurrentHashMap<>();
        stormCache = new HashMap<>();
        floodCache = new HashMap<>();
        measurementCache = new HashMap<>();
        airPollutionCache = new HashMap<>();
        tropicalStormCache = new HashMap<>();
        lightningCache = new HashMap<>();
        polygonCache = new HashMap<>();
        gridCache = new HashMap<>();
        activeRequests = 0;
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Starts workers until the queue is empty or the limit is reached, by recursing once per
     * started thread. Example: with 8 queued items and 0 active, six calls each start a thread,
     * activeRequests ends at 6 and 2 items stay queued until completion callbacks free slots.
     */
    private synchronized void processQueue() {
        if (requestQueue.size() > 0 && activeRequests < maxConcurrentRequests) {
            LayerItem itemToLoad = requestQueue.pollFirst();
            (new DataLoaderThread(this, itemToLoad)).start();
            // The counter must rise here, because each callback lowers it exactly once; a mismatch
            // would either stall the queue or exceed the limit.
            activeRequests++;
            processQueue();
        }
    }

    /**
     * Returns the digest as lowercase hex, or an empty string if the SHA-256 algorithm is not
     * available. The input is encoded with the platform's default charset, so the same text can
     * hash differently on platforms with other defaults.
     */
    public static String sha256Hex(String toHash) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(toHash.getBytes());
            return bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Pending requests, running workers and the other caches are left as they are.
     */
    public void clearCache() {
        DebugLog.log(logTag, "Clearing cache");
        imageCache.clear();
        polygonCache.clear();
        lightningCache.clear();
        stormCache.clear();

    }

    /**
     * Only removes requests that have not started; threads already running still call back and
     * release their slots.
     */
    public void cancelAll() {
        requestQueue.clear();
    }

    /**
     * Removes the item's count from activeRequests, caches the list only when it is non-null, and
     * picks the overlay callback by type: KML goes to onPolygonsReady, KML2 to
     * onPolygonsReadyKml2, and any other type (such as KMLPOLYLINES from getKmlPolygons) to
     * onPolygonsReadyDefault.
     */
    void onPolygonsLoaded(LayerItem loadedItem, ArrayList<Polygon> loadedPolygon) {
        activeRequests--;
        // A null list is not cached, so a later getKmlPolygons for the same URL queues a new
        // download instead of returning null from the cache.
        if (loadedPolygon != null) {
            polygonCache.put(loadedItem.title, loadedPolygon);
        }
        if (loadedItem.overlay != null) {
            // Hand the result to the callback method matching the requested type.
            if (loadedItem.type == LayerItem.LayerType.KML) {
                loadedItem.overlay.onPolygonsReady(loadedPolygon, loadedItem.type);
            } else if (loadedItem.type == LayerItem.LayerType.KML2) {
                loadedItem.overlay.onPolygonsReadyKml2(loadedPolygon);
            } else {
                loadedItem.overlay.onPolygonsReadyDefault(loadedPolygon);
            }
        }
        processQueue();
    }

    void onLightningsLoaded(LayerItem loadedItem, Lightning[] loadedLightning) {
        activeRequests--;
        if (loadedLightning != null) {
            lightningCache.put(loadedItem.title, loadedLightning);
        }
        loadedItem.source.setLightnings(loadedLightning);
        processQueue();
    }

    void onMeasurementsLoaded(LayerItem loadedItem, Measurement[] loadedMeasurement) {
        activeRequests--;
        if (loadedMeasurement != null) {
            measurementCache.put(loadedItem.title, loadedMeasurement);
        }
        loadedItem.source.setMeasurements(loadedMeasurement);
        processQueue();
    }

    /**
     * Not cached; the values go straight to the requesting StormDetailActivity, so every history
     * request downloads again.
     */
    void onMeasurementValuesLoaded(LayerItem loadedItem, MeasurementValues[] loadedMeasurementValues) {
        activeRequests--;
        loadedItem.stormDetail.onMeasurementValuesReady(loadedMeasurementValues);
        processQueue();
    }

    void onMeasurementValuesHistoryLoaded(LayerItem loadedItem, MeasurementValues[] loadedMeasurementValues) {
        activeRequests--;
        loadedItem.stormDetail.onMeasurementValuesHistoryReady(loadedMeasurementValues);
        processQueue();
    }

    void onObservationsLoaded(LayerItem loadedItem, Observation[] loadedObservations) {
        activeRequests--;
        loadedItem.source.setObservations(loadedObservations);
        processQueue();
    }

    void onPrecipitationProbabilityLoaded(LayerItem loadedItem, PrecipitationProbability loadedPrecipitationProbabilities) {
        activeRequests--;
        loadedItem.summary.precipitationProbabilityReady(loadedPrecipitationProbabilities);
        processQueue();
    }

    /**
     * Compares listeners by identity and only looks at queued items; requests whose thread has
     * already started still report to that listener. LinkedBlockingDeque iterators are weakly
     * consistent, so removing during this loop does not throw.
     */
    public void removeRequestsFor(DataListener listener) {
        if (requestQueue != null) {
            for (LayerItem itemInQueue : requestQueue) {
                if (listener == itemInQueue.source) {
                    // Remove.
                    requestQueue.remove(itemInQueue);
                }
            }
        }
    }

    void onStormsLoaded(LayerItem loadedItem, Storm[] loadedStorms) {
        activeRequests--;
        if (loadedStorms != null) {
            // Store in cache.
            stormCache.put(loadedItem.title, loadedStorms);
        }
        loadedItem.source.setStorms(loadedStorms);
        processQueue();
    }

    /**
     * The string is passed to the item's legendInfo along with the item itself, so the receiver
     * can read fields such as legend that requestString stored.
     */
    void onReportLoaded(LayerItem loadedItem, String loadedString) {
        activeRequests--;
        loadedItem.legendInfo.onStringLoaded(loadedItem, loadedString);
        processQueue();
    }

    void onSummariesLoaded(LayerItem loadedItem, HashMap<String, SummaryValue2[]> loadedSummary) {
        activeRequests--;
        loadedItem.summary.summariesReadyV2(loadedSummary);
        processQueue();
    }

    void onTropicalStormsLoaded(LayerItem loadedItem, TropicalStorm[] loadedStorms) {
        activeRequests--;
        if (loadedStorms != null)
            tropicalStormCache.put(loadedItem.title, loadedStorms);
        loadedItem.source.setTropicalStorms(loadedStorms);
        processQueue();
    }

    void onVariantsLoaded(LayerItem loadedItem, Variants loadedVariants) {
        activeRequests--;
        loadedItem.source.setVariants(loadedVariants);
        processQueue();
    }

    void onAirPollutionLoaded(LayerItem loadedItem, AirPollutionMeasurement[] loadedAirPollutionMeasurements) {
        activeRequests--;
        if (loadedAirPollutionMeasurements != null) {
            airPollutionCache.put(loadedItem.title, loadedAirPollutionMeasurements);
        }
        loadedItem.source.setAirPollution(loadedAirPollutionMeasurements);
        processQueue();
    }

    /**
     * Put at the front of the queue, so it is started before any ordinary request that is already
     * waiting.
     */
    public void requestVariants(DataListener onFinishListener, String url) {
        LayerItem itemToLoad = new LayerItem();
        itemToLoad.source = onFinishListener;
        itemToLoad.title = url;
        itemToLoad.type = LayerItem.LayerType.VARIANTS;
        requestQueue.addFirst(itemToLoad);
        processQueue();
    }

    void onFloodsLoaded(LayerItem loadedItem, Flood[] loadedFloods) {
        activeRequests--;
        if (loadedFloods != null) {
            floodCache.put(loadedItem.title, loadedFloods);
        }
        loadedItem.source.setFloods(loadedFloods);
        processQueue();
    }

    /**
     * Only STORM, FLOOD and LIGHTNING failures reach the listener; for every other type the
     * request is dropped without notice, and only the slot is released.
     */
    void onRequestFailed(LayerItem failedItem) {
        // Pass the failure on to the listener.
        switch (failedItem.type) {
            case STORM:
                failedItem.source.onStormFailed(failedItem.title);
                break;
            case FLOOD:
                failedItem.source.onFloodFailed(failedItem.title);
                break;
            case LIGHTNING:
                failedItem.source.onLightningFailed(failedItem.title);
                break;
            default:
                break;
        }
        // The slot is released after the listener is notified, for every type including those that
        // have no handler.
        activeRequests--;
        processQueue();
    }

    // Asynchronous calls
    public AirPollutionMeasurement[] getAirPollutionMeasurements(DataListener dataListener, String url) {
        if (airPollutionCache.containsKey(url)) {
            DebugLog.logVerbose(logTag, "Return cached Measurement for " + url);
            return airPollutionCache.get(url);
        } else {
            LayerItem itemToLoad = new LayerItem();
            itemToLoad.source = dataListener;
            itemToLoad.title = url;
            itemToLoad.type = LayerItem.LayerType.AIRPOLLUTIONMEASUREMENTS;
            requestQueue.add(itemToLoad);
            processQueue();
        }
        return null;
    }

    /**
     * Always returns null; the history is delivered only through onMeasurementValuesHistoryLoaded
     * to the given activity. No listener source is set, so this type of request cannot report a
     * failure to a DataListener.
     */
    public Map<String, MeasurementValues> requestAirPollutionHistory(StormDetailActivity stormDetail, String url) {
        LayerItem itemToLoad = new LayerItem();
        itemToLoad.title = url;
        itemToLoad.type = LayerItem.LayerType.AIRPOLLUTIONMEASUREMENTS_HISTORY;
        itemToLoad.stormDetail = stormDetail;
        requestQueue.addFirst(itemToLoad);
        processQueue();
        return null;
    }

    public Flood[] getFloods(DataListener dataListener, String url) {
        if (floodCache.containsKey(url)) {
            DebugLog.logVerbose(logTag, "Return cached Floods for " + url);
            return floodCache.get(url);
        } else {
            LayerItem itemToLoad = new LayerItem();
            itemToLoad.source = dataListener;
            itemToLoad.title = url;
            itemToLoad.type = LayerItem.LayerType.FLOOD;
            requestQueue.add(itemToLoad);
            processQueue();
        }
        return null;
    }

    public Grid getGrid(DataListener dataListener, String url) {
        if (gridCache.containsKey(url)) {
            DebugLog.logVerbose(logTag, "Return cached Grid for: " + url);
            return gridCache.get(url);
        } else {
            LayerItem itemToLoad = new LayerItem();
            itemToLoad.source = dataListener;
            itemToLoad.title = url;
            itemToLoad.type = LayerItem.LayerType.GRID;
            requestQueue.add(itemToLoad);
            processQueue();
        }
        return null;
    }


    /**
     * The index goes with the request and is passed back in onImageLoaded or onImageFailed, so the
     * listener can tell which of its slots the bytes belong to.
     */
    public byte[] getImage(int index, String url, DataListener dataListener) {
        if (imageCache.containsKey(url)) {
            return imageCache.get(url);
        } else {
            LayerItem itemToLoad = new LayerItem();
            itemToLoad.source = dataListener;
            itemToLoad.title = url;
            itemToLoad.index = index;
            itemToLoad.type = LayerItem.LayerType.IMAGE;
            requestQueue.add(itemToLoad);
            processQueue();
        }
        return null;
    }

    public ArrayList<Polygon> getKmlPolygons(PolygonCallback overlay, String url) {
        if (polygonCache.containsKey(url)) {
            DebugLog.logVerbose(logTag, "Return cached KML-Polygon for " + url);
            return polygonCache.get(url);
        } else {
            LayerItem itemToLoad = new LayerItem();
            itemToLoad.overlay = overlay;
            itemToLoad.title = url;
            itemToLoad.type = LayerItem.LayerType.KMLPOLYLINES;
            requestQueue.add(itemToLoad);
            processQueue();
        }
        return null;
    }

    /**
     * Unlike getKmlPolygons, the caller chooses the layer type, which decides in onPolygonsLoaded
     * which PolygonCallback method receives the result. The cache is keyed only by URL, so a URL
     * first loaded under one type is returned from the cache for any other type.
     */
    public synchronized ArrayList<Polygon> getKmlPolygonsOfType(PolygonCallback onFinishListener, String url, LayerItem.LayerType type) {
        if (polygonCache.containsKey(url)) {
            Log.v(logTag, "Return cached KML-Polygon for " + url);
            return polygonCache.get(url);
        } else {
            LayerItem itemToLoad = new LayerItem();
            itemToLoad.overlay = onFinishListener;
            itemToLoad.title = url;
            itemToLoad.type = type;
            requestQueue.add(itemToLoad);
            processQueue();
        }
        return null;
    }

    public Lightning[] getLightnings(DataListener dataListener, String url) {
        if (lightningCache.containsKey(url)) {
            DebugLog.logVerbose(logTag, "Return cached Lightnings for " + url);
            return lightningCache.get(url);
        } else {
            LayerItem itemToLoad = new LayerItem();
            itemToLoad.source = dataListener;
            itemToLoad.title = url;
            itemToLoad.type = LayerItem.LayerType.LIGHTNING;
            requestQueue.add(itemToLoad);
            processQueue();
        }
        return null;
    }

    public Measurement[] getMeasurements(DataListener dataListener, String url) {
        if (measurementCache.containsKey(url)) {
            DebugLog.logVerbose(logTag, "Return cached Measurement for " + url);
            return measurementCache.get(url);
        } else {
            LayerItem itemToLoad = new LayerItem();
            itemToLoad.source = dataListener;
            itemToLoad.title = url;
            itemToLoad.type = LayerItem.LayerType.MEASUREMENTS;
            requestQueue.add(itemToLoad);
            processQueue();
        }
        return null;
    }

    public Map<String, MeasurementValues> requestMeasurementsHistory(StormDetailActivity stormDetail, String url) {
        LayerItem itemToLoad = new LayerItem();
        itemToLoad.title = url;
        itemToLoad.type = LayerItem.LayerType.MEASUREMENTS_HISTORY;
        itemToLoad.stormDetail = stormDetail;
        requestQueue.addFirst(itemToLoad);
        processQueue();
        return null;
    }

    /**
     * Here title holds the form data rather than a URL, and the request goes to the front of the
     * queue.
     */
    public void requestReport(String formData, DataListener dataListener) {
        LayerItem itemToLoad = new LayerItem();
        itemToLoad.type = LayerItem.LayerType.REPORT;
        itemToLoad.title = formData;
        itemToLoad.source = dataListener;
        requestQueue.addFirst(itemToLoad);
        processQueue();
    }

    public Storm[] getStorms(DataListener dataListener, String url) {
        if (stormCache.containsKey(url)) {
            DebugLog.logVerbose(logTag, "Return cached Storms for " + url);
            return stormCache.get(url);
        } else {
            LayerItem itemToLoad = new LayerItem();
            itemToLoad.source = dataListener;
            itemToLoad.title = url;
            itemToLoad.type = LayerItem.LayerType.STORM;
            requestQueue.add(itemToLoad);
            processQueue();
        }
        return null;
    }

    public void requestString(LegendInfo legendInfo, String legend, String url) {
        LayerItem itemToLoad = new LayerItem();
        itemToLoad.legendInfo = legendInfo;
        itemToLoad.title = url;
        itemToLoad.type = LayerItem.LayerType.STRING;
        itemToLoad.legend = legend;
        requestQueue.add(itemToLoad);
        processQueue();
    }

    /**
     * Queued at the front; the downloaded data comes back through onSummariesLoaded or
     * onPrecipitationProbabilityLoaded to the given SummaryUtils.
     */
    public void requestSummary(String url, SummaryDelegate delegate, SummaryUtils summary) {
        LayerItem itemToLoad = new LayerItem();
        itemToLoad.title = url;
        itemToLoad.type = LayerItem.LayerType.SUMMARY;
        itemToLoad.summaryDelegate = delegate;
        itemToLoad.summary = summary;
        requestQueue.addFirst(itemToLoad);
        processQueue();
    }

    public TropicalStorm[] getTropicalStorms(DataListener dataListener, String url) {

        if (tropicalStormCache.containsKey(url)) {
            DebugLog.logVerbose(logTag, "Return cached Tropical Storm for " + url);
            return tropicalStormCache.get(url);
        } else {
            LayerItem itemToLoad = new LayerItem();
            itemToLoad.source = dataListener;
            itemToLoad.title = url;
            itemToLoad.type = LayerItem.LayerType.TROPICAL_STORM;
            requestQueue.add(itemToLoad);
            processQueue();
        }
        return null;
    }

    void onGridLoaded(LayerItem loadedItem, Grid loadedGrid) {
        activeRequests--;
        if (loadedGrid != null) {
            gridCache.put(loadedItem.title, loadedGrid);
        }
        loadedItem.source.setGrid(loadedGrid);
        processQueue();
    }

    /**
     * Releases the slot and tells the listener which index and URL failed; nothing is cached, so
     * the next getImage for that URL tries again.
     */
    void onImageFailed(LayerItem loadedItem){
        activeRequests--;
        loadedItem.source.onImageFailed(loadedItem.index, loadedItem.title);
        processQueue();
    }

    void onImageLoaded(LayerItem loadedItem, byte[] loadedImage) {
        // Called upon successful or failed download of an image; a null image marks a failed download.
        // A downloaded image is put into the imageCache and passed back to the requesting listener.
        if (loadedImage == null) {
            onImageFailed(loadedItem);
        }else{
            activeRequests--;
            imageCache.put(loadedItem.title, loadedImage);
            loadedItem.source.onImageLoaded(loadedItem.index, loadedItem.title, loadedImage);
            processQueue();
        }
    }

    /**
     * BigInteger with signum 1 treats the bytes as an unsigned number, so no minus sign appears,
     * and the width of twice the byte count keeps leading zeros. Example: a 32-byte SHA-256 digest
     * is formatted with "%064x", which always gives 64 hex characters even when the first byte is
     * 0x00.
     */
    private static String bytesToHex(byte[] bytes) {
        int bytesPerLine = bytes.length;
        BigInteger bigInteger = new BigInteger(1, bytes);
        return String.format("%0" + (bytesPerLine * 2) + "x", bigInteger);
    }

    /**
     * Always throws, so the singleton cannot be copied through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public void release() {
    }
}
