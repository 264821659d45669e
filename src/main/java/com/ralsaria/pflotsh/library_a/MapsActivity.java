package com.ralsaria.pflotsh.library_a;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.ralsaria.pflotsh.library_a.summary.SummaryActivity;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import com.google.android.gms.tasks.Task;

/**
 * The activity registers itself for map camera and click events, accelerometer events, TimeView
 * frame selection and billing purchase updates, so all of these callbacks arrive on this one
 * object and share its fields.
 */
public class MapsActivity extends AppCompatActivity implements LegendInfo, SensorEventListener, OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, TimeView.TimeViewDelegate, PurchasesUpdatedListener {

    /**
     * Static, so it outlives a single instance; setVersionName fills it and the About screen
     * receives it as an extra.
     */
    public static String versionName;

    /**
     * Time of the frame at index historyCount; null means no time is known yet, and the next
     * onTimeChanged call supplies a fresh copy. Several reset paths null it together with
     * latestTime.
     */
    Calendar selectedTime;
    /**
     * Newest time seen since the last reset: onTimeChanged sets it only while it is null, and
     * onFrameLoaded stops building observed future frames once a step would pass it.
     */
    Calendar latestTime;
    /**
     * Offset reported with the last onTimeChanged call; onCameraIdle passes it to the new image
     * only when it is non-zero.
     */
    int timeOffset;
    public SupportMapFragment mapFragment;
    private DrawerLayout drawerLayout;

    private ImageView mapImage;
    private ImageView maxDbzButton;
    private ImageView futureButton;
    private ImageView infoButton;
    private StormView stormView;
    private ImageView layerButton;
    private ProgressBar progressBar;
    private TextView timeLabel;
    private TextView modeLabel;
    private TextView layerLabel;
    private TextView warningLabel;
    private TextView gifLabel;
    private TextView gifButton;
    private RelativeLayout modeLayout;
    private RelativeLayout layerLayout;
    private FrameLayout gifProgressFrame;
    private FrameLayout gifReadyFrame;
    public TimeView timeView;
    /**
     * Display size in density-independent units, pixels divided by density; for example 1080
     * pixels at density 2.75 give about 392.
     */
    public float screenWidth;
    public float screenHeight;
    /**
     * Stays 0 until onCreate reads the display metrics, and onCameraIdle refuses to build an image
     * while it is 0 because it divides by it.
     */
    public float density;
    public Location currentLocation;
    public GoogleMap googleMap;
    public Projection projection;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Time of the last accepted shake peak and the number of peaks in the current burst, both kept
     * by onSensorChanged.
     */
    private long lastShakeTime;
    private int shakeCount;
    /**
     * Formatted price of the subscription or one-time product, empty until the product-details
     * query in setupBilling answers; it is passed to the purchase, subscription and welcome
     * screens.
     */
    public static String productPrice = "";


    /**
     * Request code of the fine-location permission dialog, checked again in
     * onRequestPermissionsResult.
     */
    private final int locationRequestCode = 303;
    String[] layerTypes;
    String productType;
    private FusedLocationProviderClient locationClient;
    /**
     * Fallback camera target when no location is available; onCreate replaces it with the last
     * camera center saved by onCameraIdle when one exists.
     */
    private LatLng defaultLocation = new LatLng(47.366, 8.55);
    private float defaultZoom = 9f;
    private boolean hasLocationPermission;
    /**
     * Frame layout shared with TimeView: indices 0 to historyCount - 1 are past frames, index
     * historyCount is currentImage, and indices above it are future frames stored in images at
     * index - 1.
     */
    int historyCount;
    /**
     * loadedCount counts successful loads of frames other than the current one, and allLoaded
     * turns true when it equals images.size(); onCameraIdle zeroes both for each new load.
     */
    boolean allLoaded = false;
    int loadedCount = 0;
    /**
     * Set by the first successful load of the current frame; later reports for that index fall
     * through to the other-frame branch, and toggleAnimation does nothing until it is true.
     */
    boolean currentLoaded = false;
    int futureCount;
    float lastZoom;
    String layerType = "";
    /**
     * The image for the visible region at selectedTime, replaced on every camera stop; images
     * holds every other frame in time order without the current one and is rebuilt in
     * onFrameLoaded.
     */
    private DataListener currentImage;
    private ArrayList<DataListener> images;
    private DownloadManager downloadManager;
    /**
     * Read from preferences in onResume; when false, onFrameLoaded builds no model forecast frames
     * after the observed ones.
     */
    boolean showForecast = true;
    final float defaultAlpha = 0.55f;
    /**
     * Transparency of the raster overlay, changed by the TimeView control through scrollTo and set
     * back to defaultAlpha by resetAlpha.
     */
    private float currentAlpha = defaultAlpha;
    private String logTag = "mapsactivity";
    /**
     * True until the user selects a frame for the first time ever; trySelect then stores a
     * preference so it stays false on later starts.
     */
    private boolean firstTouch = false;
    /**
     * Lets onResume skip the background-time check on the first resume after onCreate, when no
     * pause time from this run exists.
     */
    private boolean firstResume = true;
    private int refreshCount = 0;
    AlertDialog gifDialog;

    /**
     * trySelect posts refreshRunnable two minutes after the current frame is selected, and every
     * trySelect and onPause first clears all pending callbacks, so the automatic refresh only
     * fires while the current frame stays selected in the foreground.
     */
    final Handler refreshHandler = new Handler();
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshWithLocation(false);
        }
    };

    /**
     * Random id from 0 to 798 put into the link that pingEcmwf opens.
     */
    static int pingRequestId;
    /**
     * ecmwfAllowed turns false once no app answers the pingEcmwf link; ecmwfActivated turns true
     * once transferToEcmwf has started the other app, which changes the text chosen by
     * showEcmwfLicenseInfo.
     */
    private boolean ecmwfAllowed = true;
    private boolean ecmwfActivated = false;
    private BillingClient billingClient;

    /**
     * hailMode shows the radar layer in its hail variant, and layerType stays "radar" while it is
     * on. maxDbzMode switches the strip to 0 past and 24 future frames.
     */
    boolean hailMode = false;
    boolean maxDbzMode = false;
    /**
     * Frame index the animation continues from; trySelect and onCameraIdle keep it in step with
     * the selection.
     */
    int animationIndex = 0;
    final Handler frameHandler = new Handler();
    boolean animating = false;
    /**
     * Loaded from preferences in onResume: 1 loads all frames at once, 0 only on Wi-Fi, and any
     * other value leaves the remaining frames until the user taps the warning label.
     */
    int loadMode = 0;
    /**
     * firstLocationCheck lets loadMapData ask for the location permission once per refresh;
     * usingDefaultLocation is true while the camera sits at the default spot waiting for that
     * answer, and onCameraIdle loads nothing during that time.
     */
    boolean firstLocationCheck = true;
    boolean usingDefaultLocation = false;
    boolean busy = false;
    /**
     * Index of the selected frame. The initializer runs while historyCount is still 0, so it
     * starts at 0 until setCounts, setLayer or toggleMaxDbz assign it.
     */
    int selectedIndex = historyCount;
    /**
     * GIF range in frame indices, -1 meaning not yet marked; markGifFrame fills them and saveGif
     * sets both back to -1.
     */
    int gifStartIndex = -1;
    int gifEndIndex = -1;
    /**
     * Set by the dialog's Cancel button on the UI thread and polled by createGifBytes before each
     * frame on the worker thread.
     */
    boolean gifCancelled = false;
    /**
     * Whether the full version is unlocked for this session; set by a confirmed purchase, the
     * server message list, a stored timeout or the 3y handshake, and read by checkLicense.
     */
    boolean licensed = false;
    /**
     * Makes checkPurchase act at most once per activity instance.
     */
    private boolean purchaseChecked;

    /**
     * Billing product type; "subs" means subscription, and any other value is handled as a
     * one-time product in setupBilling and launchPurchaseFlow.
     */
    String subscriptionType = "subs";
    String productId = "???";
    /**
     * Last product returned by the details query, needed by launchPurchaseFlow; null until that
     * query answers.
     */
    ProductDetails productDetails = null;
    AcknowledgePurchaseResponseListener purchaseListener = billingResult -> onPurchaseAcknowledged(billingResult);

    /**
     * True once a pingEcmwf link has been opened; while set, a handshake without success does not
     * open the purchase screen and checkLicense sends no second ping.
     */
    boolean ecmwfPinged = false;

    /**
     * Request code of the place-autocomplete search started by startPlaceSearch, handled first in
     * onActivityResult; searchRequestCode belongs to SearchActivity.
     */
    int purchaseRequestCode = 5000;
    int searchRequestCode = 6000;

    /**
     * Returns false when the connectivity service is missing, reports no Wi-Fi network, or Wi-Fi
     * is not connected; any other transport counts as not Wi-Fi.
     */
    private boolean isWifiConnected() {
        NetworkInfo networkInfoWifi = null;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null)
            networkInfoWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfoWifi != null && networkInfoWifi.isConnected();
    }

    /**
     * Wraps the base context through LocaleHelper before the activity loads any resource, so every
     * getString in this class uses the preferred language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyPreferredLanguage(newBase));
        Log.d(logTag, "attachBaseContext");
    }

    /**
     * Called by TimeView when its transparency control moves; the same alpha goes to the raster
     * and the storm polygons, whereas resetAlpha gives them different values.
     */
    @Override
    public void scrollTo(double alpha) {
        currentAlpha = (float) alpha;
        mapImage.setAlpha(currentAlpha);
        stormView.setPolygonAlpha(alpha);
    }

    /**
     * Second step of GIF creation: with no end frame marked yet it only shows the marking panel.
     * Otherwise it opens a modal progress dialog, takes a map snapshot to serve as the background
     * of every frame, and hands that snapshot to saveGifAsync.
     */
    public void showGifProgress() {
        if (gifEndIndex == -1) {
            showGifPanel();
            return;
        }
        gifLabel.setText(getString(R.string.CreatingGif));
        gifProgressFrame.setVisibility(View.GONE);
        gifReadyFrame.setVisibility(View.VISIBLE);
        gifCancelled = false;
        Log.v(logTag, "Start creating gif");


        // Not cancelable by back or outside taps; it closes only through the Cancel button, which
        // sets gifCancelled, or through the dismissal posted by saveGif.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder
                .setTitle(" ")
                .setView(R.layout.progress_dialog)
                .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        gifCancelled = true;
                    }
                });
        gifDialog = builder.create();
        gifDialog.show();


        // The snapshot holds the base map at screen pixel size; createGifBytes scales it down and
        // draws the overlays itself.
        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                saveGifAsync(bitmap);
            }
        });
    }

    /**
     * Runs saveGif on a new thread so encoding and file writing stay off the UI thread; every UI
     * change made during that work is posted back through runOnUiThread.
     */
    public void saveGifAsync(final Bitmap bitmap) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                saveGif(bitmap);
                super.run();
            }
        };

        thread.start();
    }

    /**
     * Runs once the map exists: applies the style, stores the map, sets zoom limits and listeners,
     * then lets handleIntent apply a launching link before loadMapData positions the camera, whose
     * idle event starts the first load.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        try {
            // A failed or missing style is only logged; the map keeps its default look.
            boolean success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));
            if (!success) {
                Log.e(logTag, "Style parsing failed.");
            }
        } catch (Resources.NotFoundException noe) {
            Log.e(logTag, "Can't find style. Error: ", noe);
        }

        googleMap = map;
        updateMapType();

        // Baseline for onCameraIdle, which cancels every download when the zoom differs from it.
        lastZoom = googleMap.getCameraPosition().zoom;

        googleMap.setMinZoomPreference(3);

        // The observation layer is limited to zoom 12 here and again in setLayer, since setLayer
        // resets the limits on every layer change.
        if(layerType != null && layerType.equals("observations")) {
            googleMap.setMaxZoomPreference(12);
        }

        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);
        // With rotation and tilt off the map stays north-up and flat, so each screen row
        // corresponds to one latitude, which computeRowMapping and computeLatitudeRows rely on.
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);

        handleIntent();
        loadMapData();
    }


    /**
     * Clears everything tied to the old view as soon as the camera starts moving: animation, time
     * strip, storm shapes, raster and all running frame loads. Internal callers pass -1 to reuse
     * this reset before calling onCameraIdle themselves; the image fields are left in place and
     * replaced by the next load.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        warningLabel.setVisibility(View.GONE);
        stopAnimation();
        setProgressVisible(true);
        timeView.reset();
        stormView.clearData();
        mapImage.setImageBitmap(null);
        if (currentImage != null) {
            currentImage.cancel();
        }
        if (images != null) {
            for (DataListener image : images) {
                image.cancel();
            }
        }
    }

    /**
     * Builds, for each row of the storm view, the screen y of a latitude stepped evenly from
     * latNorth towards latSouth. For a height of 4 with north 50 and south 46 the sampled
     * latitudes are 50, 49, 48 and 47, each converted through the map's current projection.
     */
    public int[] computeLatitudeRows(DataListener image) {
        int h = stormView.getHeight();
        int[] result = new int[h];
        for (int i = 0; i < h; ++i) {
            double lat = image.latNorth - i * (image.latNorth - image.latSouth) / h;
            double lng = (image.lonEast - image.lonWest) / 2d;
            LatLng point = new LatLng(lat, lng);
            int y = googleMap.getProjection().toScreenLocation(point).y;
            result[i] = y;
        }
        return result;
    }

    /**
     * Billing callback for purchase flows. The codes follow the billing library: 0 OK, 1 user
     * cancelled, 2 service unavailable, 4 item unavailable and 7 item already owned; only 0 and 7
     * pass purchases on to handlePurchase, so an already owned product still unlocks.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0 && purchases != null) {
            Log.e(logTag, "Number of purchases on purchase updated: " + purchases.size());
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == 1) {
            Log.e(logTag, "User cancelled purchase");
        } else if (responseCode == 2) {
            Log.e(logTag, "**** In-App service unavailable");
        } else if (responseCode == 4) {
            Log.e(logTag, "**** Requested purchase is unavailable");
        } else if (responseCode == 7) {
            Log.e(logTag, "Already owned");
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        } else {
            Log.e(logTag, "**** Purchase updated with unhandled response code: " + responseCode);
        }
    }

    /**
     * Worker-thread part of GIF creation. A null result from createGifBytes means the user
     * cancelled; in both cases the dialog is closed and the GIF range cleared, and only a
     * finished, uncancelled GIF is offered through the share sheet.
     */
    public void saveGif(Bitmap template) {
        try {
            byte[] gifBytes = createGifBytes(template);
            if (gifBytes != null) {
                // The file lives in the app's external files directory under a fixed name, so each
                // new GIF overwrites the previous one.
                try (FileOutputStream fos = new FileOutputStream(getExternalFilesDir(null).getAbsolutePath() + "/pflotsh.gif")) {
                    fos.write(gifBytes);
                }
                Log.v(logTag, "Gif created");
            } else {
                Log.v(logTag, "Gif creation cancelled");
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread: the strip jumps to frame 0 and the dialog is
                    // dismissed only if it is still showing.
                    timeView.select(0);
                    if (gifDialog != null && gifDialog.isShowing()) {
                        gifDialog.dismiss();
                    }
                }
            });
            // Cleared before the share step, so the next tap on the GIF button starts a new range.
            gifStartIndex = -1;
            gifEndIndex = -1;
            if (gifCancelled) return;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/gif");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Shared through FileProvider with the authority built from the package id plus
            // ".provider", and read permission is granted to the receiving app.
            share.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(this, getString(R.string.PackageId) + ".provider",
                            new File(getExternalFilesDir(null).getAbsolutePath() + "/pflotsh.gif")));
            startActivity(Intent.createChooser(share, ""));

        } catch (Exception e) {
            // Any failure, including one thrown on the UI thread while drawing a frame and
            // rethrown by createGifBytes, closes the dialog and puts the storm view back on the
            // selected frame.
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeView.select(0);
                    setStormImage(getImageAt(selectedIndex));
                    if (gifDialog != null && gifDialog.isShowing()) {
                        gifDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Parses the server message list. Lines starting with "#!" carry device ids, other lines
     * starting with "#" are skipped, and every remaining line is "key text". A stored map of key
     * to boolean makes each message show at most twice: a new key is stored as false and shown,
     * and a later line "-key" shows the text again only while the stored value is false, then
     * stores true.
     */
    @Override
    public void onStringLoaded(LayerItem layer, String messages) {
        if (layer.legend.equals("messages")) {
            Log.e(logTag, "Messages: " + messages);
            if (messages == null) return;
        }
        // Splits on any line-break sequence, so lists with either Windows or Unix line endings
        // work.
        String[] lines = messages.split("\\R");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String saved = prefs.getString("messages", "");
        Gson gson = new Gson();
        // Gson decodes into a raw HashMap whose JSON booleans come back as Boolean, so
        // map.get(key) below unboxes; missing data yields null, replaced by an empty map next.
        HashMap<String, Boolean> map = gson.fromJson(saved, HashMap.class);
        if (map == null) {
            map = new HashMap<>();
        }
        // The id written by generateUdid; without one, the device-id lines are skipped.
        String udid = PreferenceManager.getDefaultSharedPreferences(this).getString("com.acme.pflotsh.udid", null);
        // The server license flag is cleared on every load, so it stays true only while the
        // current list still names this device; checkLicense and showEcmwfLicenseInfo read it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("com.acme.pflotsh.cacheudidpreferenceok", false).apply();

        for (String line : lines) {
            // "#!" lines list the device ids that are licensed by the server
            if (line.startsWith("#!")) {
                if (udid == null) continue;
                String udidLine = line.replace("#!", "");
                // Matches by prefix: a line "#!abcdefghijkl note" licenses the device whose id is
                // abcdefghijkl.
                if (udidLine.startsWith(udid)) {
                    licensed = true;
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("com.acme.pflotsh.cacheudidpreferenceok", true).apply();
                    Log.e(logTag, "Purchased via Server");
                }
            }
            // Also skips the "#!" lines handled just above, so they never show as messages.
            if (line.startsWith("#")) continue;
            Log.e(logTag, "Line: " + line);
            // Lines without a space carry no text and are ignored; for "-storm1 Heavy rain" the
            // key is "storm1" with the update flag set, and the text is "Heavy rain".
            int spaceIndex = line.indexOf(" ");
            if (spaceIndex == -1) continue;
            String key = line.substring(0, spaceIndex);
            String rest = line.substring(spaceIndex + 1);
            boolean update = false;
            if (key.startsWith("-")) {
                update = true;
                key = key.substring(1);
            }
            // Example: a first list with "storm1 Text" stores storm1 as false and shows Text. A
            // later list with "-storm1 Text" shows it again and stores true; any further list with
            // either form shows nothing.
            if (!map.containsKey(key) && !update) {
                map.put(key, false);
                Log.e(logTag, "Show first warning: " + rest);
                showWarning(rest);
            } else if (update && map.containsKey(key) && !map.get(key)) {
                map.put(key, true);
                Log.e(logTag, "Show second warning: " + rest);
                showWarning(rest);
            }
            // Saved after every processed line with commit, which writes synchronously, so the
            // shown state is on disk before the next line is handled.
            String mapString = gson.toJson(map);
            prefs.edit().putString("messages", mapString).commit();
        }
    }

    /**
     * Maps each row of the image, in dp, to the image row holding the latitude found at that
     * screen height. Row i samples the screen point at the middle column and y = i * density
     * pixels, turns it into a latitude through the map projection, and scales it between latNorth
     * and latSouth: with height 100, north 50 and south 40, a latitude of 45 maps to row 50.
     */
    public int[] computeRowMapping(DataListener image) {
        int rowCount = image.height;
        int[] result = new int[rowCount];

        double lastLat = 90d;
        for (int i = 0; i < rowCount; ++i) {
            Point p = new Point((int) (density * (image.width / 2)),  (int) ((double) i * density));
            LatLng pos = googleMap.getProjection().fromScreenLocation(p);
            // Latitudes must shrink going down the screen; lastLat starts at 90 so the first row
            // passes. When a row comes back higher than the previous one, the image's own stored
            // projection is tried instead, and the outcome is only logged.
            if (pos.latitude > lastLat) {
                Log.e(logTag, "lat>lastLat Original point: " + p.toString() + " Point projected back: " + image.getProjection().toScreenLocation(pos).toString());
                pos = image.getProjection().fromScreenLocation(p);
                if (pos.latitude > lastLat) {
                    Log.e(logTag, "Try again: Still wrong Original point: " + p.toString() + " Point projected back: " + image.getProjection().toScreenLocation(pos).toString());
                } else {
                    Log.e(logTag, "Try again: Now right");
                }
            }
            lastLat = pos.latitude;
            result[i] = (int) (image.height * (image.latNorth - lastLat) / (image.latNorth - image.latSouth));
        }
        return result;
    }

    /**
     * TimeView asks to show a frame. With historyCount 18, index 5 shows images[5], 18 shows
     * currentImage and 20 shows images[19]. Returns false when the index is outside the loaded
     * frames, so the strip keeps its old selection; every accepted call cancels the pending
     * automatic refresh, and only the current frame schedules a new one.
     */
    @Override
    public boolean trySelect(int index, boolean neighbour) {
        // Accepts an index only when the list exists and the index is at most its size, or when it
        // is the current frame, which needs no list.
        if (!(images != null && index <= images.size() || index == historyCount)) {
            return false;
        }
        refreshHandler.removeCallbacksAndMessages(null);

        if (index < historyCount) {
            DataListener image = images.get(index);
            mapImage.setImageBitmap(image.getBitmap());
            setStormImage(image);
            showTime(image.tForecast);
            setSelectedIndex(index);
        } else if (index == historyCount) {

            // The current frame is backed by currentImage, and its time is the shared selectedTime
            // instead of a per-frame forecast time.
            mapImage.setImageBitmap(currentImage.getBitmap());
            setStormImage(currentImage);
            showTime(selectedTime);
            setSelectedIndex(index);
            // Haptic tick only in one version name, and only for moves to a neighbouring frame.
            if (getString(R.string.versionName).equals("Pflotsh Storm") && neighbour) {
                mapImage.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }

            // Two minutes, 1000 * 60 * 2 = 120000 ms, after which refreshRunnable reloads at the
            // same location.
            refreshHandler.postDelayed(refreshRunnable, 1000L * 60 * 2);

        } else if (index > historyCount) {
            // Future frames live at index - 1 in images; a list too short for that slot rejects
            // the selection.
            if (images.size() <= index - 1) {
                return false;
            }

            DataListener image = images.get(index - 1);
            mapImage.setImageBitmap(image.getBitmap());
            setStormImage(image);
            showTime(image.tForecast);
            setSelectedIndex(index);
        } else {
            return false;
        }
        // Keeps the animation continuing from the frame the user picked.
        animationIndex = index;
        if (firstTouch) {
            firstTouch = false;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("com.acme.pflotshstorm.touched", true).apply();
        }
        return true;
    }

    /**
     * Same index mapping as trySelect, but returns null for indices outside the frames, for a
     * too-short future list, or when the list access throws.
     */
    @Override
    public DataListener getImageAt(int pos) {
        if (!(images != null && pos <= images.size() || pos == historyCount)) {
            return null;
        }
        try {
            if (pos < historyCount) {
                return images.get(pos);
            } else if (pos == historyCount) {
                return currentImage;
            } else if (pos > historyCount) {
                if (images.size() > pos - 1) {
                    return images.get(pos - 1);
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, "Exception while getting pflotsh image:" + ex.getMessage());
        }
        return null;
    }

    /**
     * Drops the cached image of every frame so it is built again on next use; null entries are
     * skipped.
     */
    public void clearImageCaches() {
        if (currentImage != null) {
            currentImage.cachedImage = null;
        }
        if (images != null) {
            for (DataListener d : images) {
                if (d != null) {
                    d.cachedImage = null;
                }
            }
        }
    }

    /**
     * Only two product types react: the long-pressed point gets a marker and its forecast summary
     * opens, subject to the license check in openSummary.
     */
    @Override
    public void onMapLongClick(LatLng pos) {
        if (productType.equals("superhd") || productType.equals("ecmwf")) {
            stormView.setMarker(pos);
            openSummary(pos.latitude, pos.longitude);
        }
    }

    @Override
    public void onMapClick(LatLng pos) {
        Log.v(logTag, "Map click: " + pos);
        stormView.onMapClick(pos);
    }

    /**
     * Starts a full load for the region now visible. It skips loading while the camera sits at the
     * placeholder location, cancels all downloads when the zoom changed, replaces currentImage
     * with a new one sized to the map in dp, carries over the old base time, and hands it to
     * WeatherHelper.selectLayer; frame results later arrive in onFrameLoaded.
     */
    @Override
    public void onCameraIdle() {
        updateFutureButton();
        // Set by loadMapData while the location permission request is open;
        // onRequestPermissionsResult clears it and starts loading.
        if (usingDefaultLocation) {
            return;
        }
        timeView.reset();
        stopAnimation();
        setProgressVisible(true);
        animationIndex = historyCount;
        projection = googleMap.getProjection();
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

        float zoom = googleMap.getCameraPosition().zoom;
        // A new zoom makes every queued request obsolete, so the whole download manager is
        // cleared, not just this image.
        if (zoom != lastZoom) {
            Log.v("pflotshstorm", "Old zoom: " + lastZoom + " New zoom: " + zoom);
            lastZoom = zoom;
            downloadManager.cancelAll();
        }

        Calendar oldBegin = null;
        boolean oldTimeLocked = false;
        mapImage.setImageBitmap(null);

        currentLoaded = false;
        allLoaded = false;
        loadedCount = 0;

        DebugLog.log("benchmark", "Started");

        // The old base time and lock are read before cancel() so they can move to the replacement
        // image.
        if (currentImage != null) {
            oldBegin = currentImage.baseTime;
            oldTimeLocked = currentImage.timeLocked;
            currentImage.cancel();
        }

        if (currentImage != null && currentImage.live && selectedTime != null) {
            // For a live image showing a time before the newest one, the carried base time becomes
            // midnight UTC of the selected day: integer division by DAY_IN_MILLIS drops the part
            // of the day, so 14:30 UTC turns into 00:00 UTC of the same date.
            if (latestTime != null && latestTime.getTimeInMillis() - selectedTime.getTimeInMillis() > 0 && oldBegin != null) {
                oldBegin.setTimeInMillis(selectedTime.getTimeInMillis() / DateUtils.DAY_IN_MILLIS * DateUtils.DAY_IN_MILLIS);
            }
        }

        // Without a measured map view or a display density there is no size to build the image
        // for; currentImage keeps the cancelled old instance until the next idle event.
        if (mapFragment == null || mapFragment.getView() == null || density == 0) {
            return;
        }

        // Width and height are the map view size in dp, e.g. 1080 by 1920 pixels at density 3 give
        // 360 by 640.
        currentImage = new DataListener(this, layerType, bounds.northeast, bounds.southwest, (int) (mapFragment.getView().getMeasuredWidth() / density),
                (int) (mapFragment.getView().getMeasuredHeight() / density), historyCount);

        if (currentImage.frameIndex < 0) {
            Log.v(logTag, "****** Negative timeIndex! ");
        }

        // Both row tables come from the projection of this camera position, so they are built
        // before the image is handed on for loading.
        currentImage.rowMapping = computeRowMapping(currentImage);
        currentImage.rowLookup = computeLatitudeRows(currentImage);
        currentImage.baseTime = oldBegin;
        // The time lock survives a camera move only in max mode; elsewhere the new image keeps its
        // own default.
        if (maxDbzMode) {
            currentImage.timeLocked = oldTimeLocked;
        }
        currentImage.hail = hailMode;
        currentImage.title = layerLabel.getText().toString();
        currentImage.initTime(selectedTime);
        // A zero offset is skipped, leaving the image's own default.
        if (timeOffset != 0) {
            currentImage.setOffset(timeOffset);
        }

        WeatherHelper.selectLayer(currentImage);

        // The label shows selectedTime only while the current frame is selected; otherwise it
        // keeps the time of the picked frame.
        if (selectedTime != null && selectedIndex == historyCount) {
            showTime(selectedTime);
        }

        // The saved center is restored by onCreate as the next start's default location.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("com.acme.pflotsh.lastlattitude", (float) currentImage.centerLat).putFloat("com.acme.pflotsh.lastlongitude", (float) currentImage.centerLon).apply();
    }


    /**
     * Opens the subscription screen for result code 1. The alert extra is added only until
     * onPurchaseSuccess clears its preference; in onActivityResult RESULT_OK from this screen
     * starts the billing flow and result 1 starts the GIF flow.
     */
    public void showPurchaseScreen() {
        Log.i(logTag, "Show purchase site");
        Intent intent = new Intent(this, StormDetailActivity.class);
        intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "aboinfo");
        intent.putExtra("com.acme.pflotsh.stormDetailPriceExtra", productPrice);
        intent.putExtra("com.acme.pflotsh.stormLicensedExtra", licensed);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.acme.pflotsh.showalert", true)) {
            intent.putExtra("com.acme.pflotsh.showAlertExtra", true);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Stores a preference flag and sets licensed for the session; called from onActivityResult
     * when a place search returns one fixed name and address.
     */
    public void grantFriendsLicense() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("com.acme.pflotshstorm.intern", true).apply();
        Log.i(logTag, "'Purchased' for friends");
        licensed = true;
    }

    /**
     * Unlocks through a stored timeout 30 days ahead: 1000 * 60 * 60 * 24 * 30 = 2,592,000,000 ms
     * added to now. checkLicense honours that timeout, and onShake(2) then reloads at the current
     * location.
     */
    public void activateEcmwfMonth() {
        Log.v(logTag, "Oh happy day");
        long licenseTimeout = new GregorianCalendar().getTimeInMillis() + 1000L * 60 * 60 * 24 * 30;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("com.acme.pflotshstorm.ecmwflicense.20190226", licenseTimeout).apply();
        Toast.makeText(this, getString(R.string.EcmwfLicenseActivated), Toast.LENGTH_LONG).show();
        onShake(2);
    }

    /**
     * Encodes frames gifStartIndex to gifEndIndex, both inclusive, at 2 frames per second. Each
     * frame is the map snapshot scaled to the map size in dp, the raster overlay at the on-screen
     * alpha, the storm view drawn on the UI thread, and a caption band with the frame time.
     * Returns null as soon as gifCancelled is seen.
     */
    public byte[] createGifBytes(Bitmap template) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        encoder.setOutput(bos);
        encoder.setRepeat(0);
        encoder.setFrameRate(2);

        // Frames use the map size in dp minus one, so 1080 by 1920 pixels at density 3 give 359 by
        // 639; overlay bitmaps are drawn unscaled at 0,0 on that canvas.
        int width = (int) (mapFragment.getView().getMeasuredWidth() / density - 1);
        int height = (int) (mapFragment.getView().getMeasuredHeight() / density - 1);

        // Source rectangle covering the whole snapshot, which drawBitmap scales into the smaller
        // frame size.
        Rect fullMemSize = new Rect(0, 0, template.getWidth() - 1, template.getHeight() - 1);
        Rect size = new Rect(0, 0, width, height);

        Paint paint = new Paint();
        paint.setStrokeWidth(10);
        paint.setTextSize(18);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        for (int i = gifStartIndex; i <= gifEndIndex; ++i) {
            if (gifCancelled) {
                return null;
            }
            Log.v(logTag, "Creating Gif-Image " + i);
            DataListener img;
            // Same index layout as getImageAt: below historyCount from images, historyCount is
            // currentImage, above it images[i - 1].
            if (i < historyCount) {
                img = images.get(i);
            } else if (i == historyCount) {
                img = currentImage;
            } else {
                img = images.get(i - 1);
            }
            // Frames with nothing to draw are left out of the GIF: no bitmap, no forced draw, no
            // loaded KML and not the observation type.
            if (img == null || (img.getBitmap() == null && !img.forceDraw && !img.kmlLoaded && !img.imageType.equals("observations"))) {
                continue;
            }
            Bitmap imageBitmap = img.getBitmap();
            Bitmap scaled = Bitmap.createBitmap(width, height, template.getConfig());
            Canvas canvas = new Canvas(scaled);
            canvas.drawBitmap(template, fullMemSize, size, null);

            // Copies the overlay's on-screen transparency, e.g. 0.55 * 255 = 140 for the default
            // alpha.
            paint.setAlpha((int) (mapImage.getAlpha() * 255));
            if (imageBitmap != null) {
                canvas.drawBitmap(imageBitmap, 0, 0, paint);
            }
            // The live storm view belongs to the UI thread: it draws the frame there and is set
            // back to the selected frame before this thread goes on.
            FutureTask<Void> drawn = new FutureTask<>(new Runnable() {
                @Override
                public void run() {
                    stormView.setUp(img);
                    stormView.canvasWidth = width;
                    stormView.canvasHeight = height;
                    stormView.density = 1;
                    stormView.layout(0, 0, template.getWidth(), template.getHeight());
                    stormView.draw(canvas);
                    setStormImage(getImageAt(selectedIndex));
                }
            }, null);
            // get() blocks this worker until the UI thread has drawn into the canvas, so the
            // caption and addFrame see a complete picture; an exception on the UI side arrives
            // here and is rethrown to saveGif's catch.
            runOnUiThread(drawn);
            try {
                drawn.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // Caption band: white at 204 of 255 opacity, about 80 percent, across the top 38
            // pixels, with centred black text whose baseline sits at y 28.
            paint.setAlpha(255);
            paint.setColor(Color.argb(204, 255, 255, 255));
            canvas.drawRect(0, 0, width, 38, paint);
            paint.setColor(Color.BLACK);
            int xPos = (canvas.getWidth() / 2);
            canvas.drawText("www.weather.example " + formatTime(img.tForecast), xPos, 28, paint);

            encoder.addFrame(scaled);
        }
        // Closes the GIF stream before its bytes are read; skipped frames simply do not appear.
        encoder.finish();
        return bos.toByteArray();
    }

    /**
     * Can be called from any thread: the builder is created at once, but message, button and show
     * run on the UI thread.
     */
    public void showMessage(String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.setMessage(msg).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Makes a 12-letter device id: nextFloat is in [0, 1), so nextFloat * 26 truncates to 0
     * through 25, giving 'a' through 'z'. onCreate calls this only when no id is stored, and
     * onStringLoaded and sendReport read it back.
     */
    public void generateUdid() {
        Random random = new Random();
        StringBuilder builder = new StringBuilder(12);
        for (int i = 0; i < 12; ++i) {
            builder.append((char) ('a' + (int) (random.nextFloat() * 26)));
        }
        String code = builder.toString();
        Log.e(logTag, "Generated String: " + code);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("com.acme.pflotsh.udid", code).apply();
    }

    /**
     * First step of GIF creation: shows the hint and the marking button so the user can tap the
     * start and end frames.
     */
    public void showGifPanel() {
        gifLabel.setText(getString(R.string.GifHint));
        gifProgressFrame.setVisibility(View.VISIBLE);
        gifReadyFrame.setVisibility(View.GONE);
    }

    /**
     * Opens the app's store page through a market URI built from the package id resource.
     */
    public void openRating() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getString(R.string.PackageId)));
        startActivity(marketIntent);
    }

    /**
     * Hides the spinner and toasts the translated layer name.
     */
    public void showDataUnavailable(String name, String type, boolean refresh) {
        setProgressVisible(false);
        Toast.makeText(this, getString(R.string.DataUnavailable, translate(name)), Toast.LENGTH_LONG).show();
    }

    /**
     * Points the storm view at one frame's data and requests a redraw; a null frame is passed
     * straight to setUp.
     */
    public void setStormImage(DataListener img) {
        stormView.setUp(img);
        stormView.invalidate();
    }

    /**
     * Opens a custom-scheme link to hand the subscription to another app, except in the version
     * that is itself that app. The last path part is the current time minus a fixed offset; the
     * receiving side in handleIntent recomputes the difference and treats a fresh link as a 3y
     * transfer. ecmwfActivated is set only when some app can open the link, and the answer returns
     * under request code 13.
     */
    public void transferToEcmwf() {
        if (getString(R.string.versionName).equals("Pflotsh ECMWF")) {
            return;
        }
        Log.i(logTag, "Trying to transfer subscription to ECMWF");
        long codeRequest = System.currentTimeMillis() - 123456789L;
        // The host is the version name lowercased with spaces removed, e.g. "Name Two" becomes
        // "nametwo".
        String ecmwfUrl = "pflotsh3y://" + getString(R.string.versionName).toLowerCase().replace(" ", "") + "/" + codeRequest;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(ecmwfUrl));

        Log.v(logTag, ecmwfUrl);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 13);
            ecmwfActivated = true;
        } else {
            Log.i(logTag, "Trying to transfer subscription to ECMWF failed as there is no such Intent");
        }

    }

    /**
     * Routes results by request code: place search, SearchActivity, the pingEcmwf and
     * transferToEcmwf handshakes (12 and 13), the purchase screen (1), parameter list and summary
     * (20), and favorites (50). Camera moves here end in onCameraIdle, which reloads at the new
     * spot.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == purchaseRequestCode) {
            if (responseCode == RESULT_OK) {

                Place place = Autocomplete.getPlaceFromIntent(data);
                Log.i(logTag, "Place:" + place.toString());

                // Grants the friends license when the app is not yet licensed and the chosen
                // place's name and address equal two fixed strings.
                if (!licensed && place.getName().equals("Rudolf Diesel") && place.getAddress().equals("8404 Winterthur, Schweiz")) {
                    grantFriendsLicense();
                }
                LatLng pos = place.getLatLng();
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(pos));
                stormView.setMarker(pos);
            } else if (responseCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i(logTag, status.getStatusMessage());
            }
        } else if (requestCode == searchRequestCode) {
            if (responseCode == RESULT_OK && data != null) {

                // Missing extras default to 0, which would move the camera to latitude 0,
                // longitude 0.
                double lat = data.getDoubleExtra("latitude", 0);
                double lng = data.getDoubleExtra("longitude", 0);

                LatLng pos = new LatLng(lat, lng);
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(pos));
                stormView.setMarker(pos);
            }
        } else if (requestCode == 12 || requestCode == 13) {
            // Results of the handshakes started by pingEcmwf (12) and transferToEcmwf (13). The
            // flags are read from the extras whatever result code came back; a month flag
            // activates 30 days, a 3y flag stores a lasting preference, and neither opens the
            // purchase screen unless a ping has already gone out.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean success = data != null && data.getBooleanExtra("com.acme.pflotsh.ecmwfsuccess", false);

            boolean success3y = data != null && data.getBooleanExtra("com.acme.pflotsh.ecmwf3ysuccess", false);
            if (success) {
                activateEcmwfMonth();
            } else if (success3y) {
                Log.i(logTag, "Activating ECMWF for three years succeeded");
                prefs.edit().putBoolean("activatedECMWF3y", true).commit();
            } else {
                if (!ecmwfPinged) {
                    showPurchaseScreen();
                }
            }
            // After a transfer was started, the license dialog is shown again with the updated
            // status.
            if (ecmwfActivated) {
                showEcmwfLicenseInfo();
            }
        } else if (requestCode == 1) {
            // From the purchase screen: RESULT_OK starts billing, and result code 1 starts the GIF
            // flow.
            if (responseCode == RESULT_OK) {
                retryPurchase();
            } else if (responseCode == 1) {
                showGifProgress();
            }
        } else if (requestCode == 20) {
            if (responseCode == RESULT_OK) {

                String description = data.getStringExtra("description");
                String imageType = data.getStringExtra("type");
                // A positive timestamp sets selectedTime; for live images the minutes are zeroed,
                // so 14:37 becomes 14:00, and the image moves to that hour before the layer change
                // reloads it.
                long timestamp = data.getLongExtra("timestamp", -1);
                if (timestamp > 0) {
                    if (selectedTime == null) {
                        selectedTime = new GregorianCalendar();
                    }
                    selectedTime.setTimeInMillis(timestamp);
                    if (currentImage != null && currentImage.live) {
                        selectedTime.set(Calendar.MINUTE, 0);
                        currentImage.applyTime(selectedTime);
                    }
                }

                if (imageType != null) {
                    setLayer(description, imageType, true);
                }
            }
        } else if (requestCode == 50) {
            if (responseCode == RESULT_OK) {
                // The favorite comes back as JSON and is decoded with Gson before restoreFavorite
                // applies time, layer and camera.
                String favoriteString = data.getStringExtra("favorite");

                Gson gson = new Gson();
                Favorite favorite = gson.fromJson(favoriteString, Favorite.class);
                restoreFavorite(favorite);
                stormView.setMarker(new LatLng(favorite.latitude, favorite.longitude));
            }
        }
        // Passed on last, after this activity has handled the result.
        super.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * Opens a date picker and then, half a second after a date is chosen, a time picker seeded
     * with the current values. The chosen time is floored to five minutes, then the view is reset
     * and reloaded at that time.
     */
    void showDateTimePicker() {
        final Calendar time = selectedTime;
        if (time == null) return;
        int year = time.get(Calendar.YEAR);
        int month = time.get(Calendar.MONTH);
        int day = time.get(Calendar.DAY_OF_MONTH);
        int hour = time.get(Calendar.HOUR_OF_DAY);
        int minute = time.get(Calendar.MINUTE);

        final TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                // Integer division floors the minute to a multiple of five: 37 / 5 * 5 = 35.
                minute = minute / 5 * 5;
                time.set(Calendar.MINUTE, minute);
                Log.e(logTag, "Milis = " + time.getTimeInMillis());
                // Cancels all downloads and clears the view before the new time is applied, so no
                // old frame lands in the new load.
                DownloadManager.getInstance().cancelAll();
                selectedIndex = historyCount;
                onCameraMoveStarted(-1);
                // time is the Calendar that was current when the picker opened; onTimeChanged may
                // have replaced selectedTime with a new object since then, so the chosen millis
                // are copied over explicitly.
                selectedTime.setTimeInMillis(time.getTimeInMillis());
                // Live layers use whole hours, so the minute is zeroed again for them.
                if (currentImage != null && currentImage.live) {
                    selectedTime.set(Calendar.MINUTE, 0);
                    currentImage.applyTime(selectedTime);
                }
                onCameraIdle();
            }
        }, hour, minute, true);

        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int dayOfMonth) {
                time.set(Calendar.YEAR, year);
                time.set(Calendar.MONTH, month);
                time.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The time picker opens 500 ms later, after the date dialog has gone.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timePicker.show();
                    }
                }, 500);
            }
        }, year, month, day).show();
    }

    /**
     * Builds the screen in a fixed order: map file cleanup and HTTP cache first, billing next,
     * then views and listeners, then the map request, sensors, device id, message download and
     * delayed license checks. The layer setup depends on the version name and on productType and
     * layerTypes, which setLayers provides.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(logTag, "On Create Map activity");
        // Runs before setContentView inflates the map fragment, so the deleted map files are not
        // in use yet.
        fixGoogleMapCache();

        try {
            File httpCacheDir = new File(getCacheDir(), "http");
            // 100 MiB, 100 * 1024 * 1024 = 104,857,600 bytes, for HttpURLConnection responses;
            // onStop flushes it, and a failure only leaves requests uncached.
            long httpCacheSize = 100 * 1024 * 1024;
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException e) {
            Log.i(logTag, "HTTP response cache installation failed:" + e);
        }

        setupPlaceholder();

        setupBilling();

        setContentView(R.layout.activity_maps);
        // The last center saved by onCameraIdle; 0 is the missing-value default, so a saved
        // coordinate of exactly 0 counts as absent.
        float savedLat = PreferenceManager.getDefaultSharedPreferences(this).getFloat("com.acme.pflotsh.lastlattitude", 0f);
        float savedLng = PreferenceManager.getDefaultSharedPreferences(this).getFloat("com.acme.pflotsh.lastlongitude", 0f);
        if (savedLat != 0 && savedLng != 0) {
            defaultLocation = new LatLng(savedLat, savedLng);
        }
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapImage = findViewById(R.id.map_image);
        ImageView backButton = findViewById(R.id.back_button);
        ImageView forwardButton = findViewById(R.id.forward_button);
        ImageView favoritesButton = findViewById(R.id.favorites_button);
        infoButton = findViewById(R.id.info_button);
        infoButton.setVisibility(View.INVISIBLE);
        maxDbzButton = findViewById(R.id.max_dbz_button);
        futureButton = findViewById(R.id.future_button);
        layerButton = findViewById(R.id.layer_button);
        timeLabel = findViewById(R.id.time_label);
        stormView = findViewById(R.id.storm_view);

        layerLabel = findViewById(R.id.layer_label);
        layerLayout = findViewById(R.id.layer_layout);
        modeLayout = findViewById(R.id.mode_layout);
        modeLayout.setVisibility(View.INVISIBLE);
        modeLabel = findViewById(R.id.mode_label);
        timeView = findViewById(R.id.time_view);
        warningLabel = findViewById(R.id.warning_label);
        warningLabel.setVisibility(View.GONE);

        gifProgressFrame = findViewById(R.id.gif_progress_frame);
        gifLabel = findViewById(R.id.gif_label);
        gifButton = findViewById(R.id.gif_button);
        // Each tap marks the selected frame as GIF start or end through markGifFrame.
        gifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markGifFrame();
            }
        });
        gifProgressFrame.setVisibility(View.GONE);
        gifReadyFrame = findViewById(R.id.gif_ready_frame);

        // The warning appears when frames were not loaded automatically; tapping it hides it and
        // loads the remaining frames.
        warningLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningLabel.setVisibility(View.INVISIBLE);
                updateImageVisibility();
            }
        });

        drawerLayout = findViewById(R.id.drawer_layout);

        final NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setItemIconTintList(null);
        // Menu items are matched by title against string resources. Each action is wrapped in
        // closeDrawerThen and the drawer is closed at the end, so the action runs only after the
        // drawer has finished closing.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        if (menuItem.getTitle().equals(getString(R.string.Search))) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    // Two version names use the app's own SearchActivity. The else
                                    // branch repeats the same condition, which is false there, so
                                    // startPlaceSearch always receives false and the place search
                                    // is not restricted to a region.
                                    if (getString(R.string.versionName).equals("Pflotsh Storm") || getString(R.string.versionName).equals("Pflotsh SuperHD")) {
                                        Intent intent = new Intent(MapsActivity.this, SearchActivity.class);
                                        startActivityForResult(intent, searchRequestCode);
                                    } else {
                                        startPlaceSearch(getString(R.string.versionName).equals("Pflotsh Storm") || getString(R.string.versionName).equals("Pflotsh SuperHD"));
                                    }
                                }
                            };
                            closeDrawerThen(action);
                        } else if (menuItem.getTitle().equals(getString(R.string.Refresh))) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    refreshWithLocation(false);
                                }
                            };

                            closeDrawerThen(action);
                        } else if (menuItem.getTitle().equals(getString(R.string.MyLocation))) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    refreshWithLocation(true);
                                }
                            };
                            closeDrawerThen(action);
                        } else if (menuItem.getTitle().equals(getString(R.string.LocationForecast))) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    openSummaryForLocation();
                                }
                            };

                            closeDrawerThen(action);
                        } else if (menuItem.getTitle().equals(getString(R.string.CreateGif))) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    showGifPanel();
                                }
                            };

                            closeDrawerThen(action);
                        } else if (menuItem.getTitle().equals(getString(R.string.Report))) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    showObservationInfo("main");
                                }
                            };

                            closeDrawerThen(action);
                        } else if (menuItem.getTitle().equals(getString(R.string.Favorites))) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    openFavorites();
                                }
                            };

                            closeDrawerThen(action);
                        } else if (menuItem.getTitle().equals(getString(R.string.Settings))) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(MapsActivity.this, SettingsActivity.class);
                                    startActivity(intent);
                                }
                            };
                            closeDrawerThen(action);
                        } else if (menuItem.getTitle().equals(getString(R.string.RateApp))) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    openRating();
                                }
                            };

                            closeDrawerThen(action);
                        } else if (menuItem.getTitle().equals(getString(R.string.Subscription))) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(MapsActivity.this, StormDetailActivity.class);
                                    intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "aboinfo");
                                    intent.putExtra("com.acme.pflotsh.stormDetailPriceExtra", productPrice);
                                    intent.putExtra("com.acme.pflotsh.stormLicensedExtra", licensed);
                                    intent.putExtra("type", layerType);
                                    startActivityForResult(intent, 1);
                                }
                            };
                            closeDrawerThen(action);
                        } else if (menuItem.getTitle().equals(getString(R.string.About))) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(MapsActivity.this, StormDetailActivity.class);
                                    intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "about");
                                    intent.putExtra("type", layerType);
                                    intent.putExtra("com.acme.pflotsh.stormDetailVersionIntent", versionName);
                                    startActivityForResult(intent, 1);
                                }
                            };

                            closeDrawerThen(action);
                        } else if (menuItem.getTitle().equals(getString(R.string.Support))) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    String country = getString(R.string.country);
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://weather.example/" + country + "/support.html"));
                                    startActivity(browserIntent);
                                }
                            };

                            closeDrawerThen(action);
                        }
                        // Closing the drawer fires onDrawerClosed, which runs the action
                        // registered above.
                        drawerLayout.closeDrawers();
                        return true;
                    }
                });

        Button menuButton = findViewById(R.id.menu_button);
        Button knowledgeButton = findViewById(R.id.knowledge_button);
        // Opens the info screen for the shown layer. The type extra is "hail" or "maxDBZ" in those
        // modes, two radar layers have fixed aliases, and other layers use layerType with slashes
        // turned into underscores, e.g. "a/b" becomes "a_b".
        knowledgeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MapsActivity.this, StormDetailActivity.class);
                        intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "info");
                        if (hailMode) {
                            intent.putExtra("type", "hail");
                        } else if (maxDbzMode) {
                            intent.putExtra("type", "maxDBZ");
                        } else if (layerType.equals("RADARPR")) {
                            intent.putExtra("type", "SWEEP_V");
                        } else if (layerType.equals("radarmerged")) {
                            intent.putExtra("type", "REFBrad_pubnc");
                        } else {
                            intent.putExtra("type", layerType.replace("/", "_"));
                        }
                        if (currentImage != null) {
                            DataListener img = getImageAt(selectedIndex);
                            if (img == null) {
                                img = currentImage;
                            }
                            String description = img.title;
                            // Time-locked and live frames get their base time in front of the
                            // title.
                            if (img.timeLocked || img.live) {
                                description = DataListener.formatTimestamp(img.baseTime) + " " + description;
                            }
                            intent.putExtra("layer", description);
                        }
                        startActivity(intent);
                    }
                }
        );

        progressBar = findViewById(R.id.progress_bar);

        // Tints the spinner with a fixed blue; SRC_IN keeps its shape and replaces its color.
        progressBar.getIndeterminateDrawable().setColorFilter(
                Color.parseColor("#508dbd"),
                PorterDuff.Mode.SRC_IN);

        // The strip starts with whatever counts are set at this point; setLayer, setCounts and
        // onFrameLoaded change them later.
        timeView.setDelegate(this);
        timeView.setNumberOfHistoryImages(historyCount);
        timeView.setNumberOfFutureImages(futureCount);

        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMode();
            }
        });
        // Starts or stops frame animation; for the two summary product types a later call below
        // replaces this listener with the summary action.
        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAnimation();
            }
        });


        // A first start is detected by the absence of the touched flag that trySelect writes.
        firstTouch = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.acme.pflotshstorm.touched", false);

        // Steps one image interval back, e.g. 14:30 with stepMinutes 5 becomes 14:25, then clears
        // and reloads at the current frame index; the observation layer needs no license.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!layerType.equals("observations")) {
                    if (!ensurePurchased()) {
                        return;
                    }
                }
                if (selectedTime != null) {
                    // Shifts selectedTime in place by the current image's step size before the
                    // reset.
                    selectedTime.add(Calendar.MINUTE, -currentImage.stepMinutes);
                    onCameraMoveStarted(-1);
                    selectedIndex = historyCount;
                    onCameraIdle();
                }
            }
        });
        // Steps one image interval forward the same way; updateFutureButton later compares the new
        // time with latestTime.
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!layerType.equals("observations")) {
                    if (!ensurePurchased()) {
                        return;
                    }
                }
                if (selectedTime != null) {
                    selectedTime.add(Calendar.MINUTE, currentImage.stepMinutes);
                    Log.v(logTag, "Calendar = " + DataListener.formatTimestamp(latestTime));

                    selectedIndex = historyCount;
                    onCameraMoveStarted(-1);
                    onCameraIdle();
                }
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFavorites();
            }
        });

        // Both buttons toggle max mode. The max button is disabled until max mode is on and the
        // future button is disabled while it is on, so in practice the future button enters the
        // mode and the max button leaves it.
        maxDbzButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleMaxDbz(true);
                    }
                }
        );
        maxDbzButton.setEnabled(false);

        futureButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleMaxDbz(true);
                    }
                }
        );


        timeLabel.setText("");

        // A tap picks a time; a long press reloads the newest data at the current location.
        timeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker();
            }
        });
        timeLabel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                refreshWithLocation(false);
                return true;
            }
        });

        // One version restores the saved layer from the menu list, defaulting to its second entry.
        if (getString(R.string.versionName).equals("Pflotsh Storm")) {
            layerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openParameterList();
                }
            });

            String oldType = PreferenceManager.getDefaultSharedPreferences(this).getString("com.acme.pflotsh.selectedtype", layerTypes[1]);
            int oldIndex = indexOfLayer(oldType);
            if (oldIndex != -1) {
                layerLabel.setText(translate(layerTypes[oldIndex - 1]));
            }
            layerType = oldType;
            // A stored "hail" comes back as the radar layer with hailMode on, matching how
            // setLayer stores and reads it.
            if (layerType.equals("hail")) {
                layerType = "radar";
                hailMode = true;
            } else {
                hailMode = false;
            }
        } else {
            // Other versions start with the future button off and take their default layer from
            // WeatherHelper for the product type.
            futureButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_next_inactive, null));
            futureButton.setEnabled(false);

            layerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openParameterList();
                }
            });

            String defaultType = WeatherHelper.getFirstLayerCode(productType);

            layerType = PreferenceManager.getDefaultSharedPreferences(this).getString("com.acme.pflotsh.selectedtype", defaultType);

            layerLabel.setText(translate(WeatherHelper.findLayerLabel(layerType, productType)));

            // For these two product types the layer button opens the forecast summary: for the
            // marker if one is set, otherwise for the device location.
            if (productType.equals("superhd") || productType.equals("ecmwf")) {
                layerButton.setVisibility(View.VISIBLE);
                layerButton.setBackground(ContextCompat.getDrawable(this, R.drawable.summary_button));
                layerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores taps before the map is ready.
                        if (googleMap == null || googleMap.getCameraPosition() == null) {
                            return;
                        }
                        if (stormView.markerLatLng != null) {
                            onMapLongClick(stormView.markerLatLng);
                        } else {
                            openSummaryForLocation();
                        }
                    }
                });
            } else {
                layerButton.setVisibility(View.GONE);
            }
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Density is read before the map request, so the map callbacks can size images with it.
        density = getResources().getDisplayMetrics().density;
        screenWidth = size.x / density;
        screenHeight = size.y / density;
        // onMapReady runs later on the main thread, after all views and listeners above exist.
        mapFragment.getMapAsync(this);

        resetAlpha();
        downloadManager = DownloadManager.getInstance();
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // A device id is generated once and kept in preferences for all later starts.
        String udid = PreferenceManager.getDefaultSharedPreferences(this).getString("com.acme.pflotsh.udid", null);

        if (udid == null) {
            generateUdid();
        }

        // Requests the message list for this country and version; onStringLoaded parses it when
        // the layer's legend is "messages".
        DownloadManager.getInstance().requestString(this, "messages", "https://weather.example/messages/"
                + getString(R.string.country) + "/android/" + getString(R.string.versionName).toLowerCase().replace("pflotsh ", "") + "/messages.txt");

        // Pings the other app after one second and shows the license dialog after four, so a quick
        // ping result can change the state that dialog reports.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pingEcmwf();
            }
        }, 1000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showEcmwfLicenseInfo();
            }
        }, 4000);
    }

    /**
     * Shown only for two package ids. Picks the message by state: after a transfer, the 3y or
     * month text; when licensed, OK if a timeout is still running, the server flag is set or 3y is
     * active, otherwise an offer to enter a key when the other app is reachable; when unlicensed,
     * a not-licensed note. With the key button present the dismiss button reads Cancel instead of
     * OK.
     */
    private void showEcmwfLicenseInfo() {
        if (!getString(R.string.PackageId).equals("com.acme.pflotsh.beach_a") && !getString(R.string.PackageId).equals("com.acme.pflotsh.sail_a")) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long licenseTimeout = prefs.getLong("com.acme.pflotshstorm.ecmwflicense.20190226", 0);
        boolean cachedError = prefs.getBoolean("com.acme.pflotsh.cacheudidpreferenceok", false);
        boolean activated3y = prefs.getBoolean("activatedECMWF3y", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);

        int okString = R.string.OK;
        if (ecmwfActivated) {
            if (activated3y) {
                builder.setMessage(R.string.Ecmwf3yActivatedAlready);
            } else {
                builder.setMessage(R.string.EcmwfActivatedAlready);
            }
        } else if (licensed) {
            if (licenseTimeout >= System.currentTimeMillis() || cachedError || activated3y) {
                builder.setMessage(R.string.LicenseOk);
            } else {
                if (ecmwfAllowed) {
                    builder.setMessage(R.string.EnterEcmwfKey);
                    builder.setPositiveButton(R.string.EnterKey, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            transferToEcmwf();
                        }
                    });
                    okString = R.string.Cancel;
                } else {
                    builder.setMessage(R.string.EcmwfActivatedAlready);
                }
            }
        } else {
            builder.setMessage(R.string.LicenseNotOk);
        }
        builder.setNegativeButton(okString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Releases the shared download manager before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        DownloadManager.getInstance().release();
        super.onDestroy();
    }

    /**
     * Stops all frame loads and closes the billing connection when the window detaches; the
     * connection is ended only when ready.
     */
    @Override
    public void onDetachedFromWindow() {
        Log.e(logTag, "Detached");
        onCameraMoveStarted(-1);
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Stops the automatic refresh, stores the pause time that onResume compares with, and stops
     * shake detection in the background.
     */
    @Override
    protected void onPause() {
        refreshHandler.removeCallbacksAndMessages(null);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("com.acme.pflotshStorm.pauseTime", Calendar.getInstance().getTimeInMillis()).apply();
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    /**
     * Any answer ends the waiting state so onCameraIdle loads again. The permission counts only
     * for this request code and only when the first result was granted; loadMapData then either
     * centers on the device or keeps the default spot without asking again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        usingDefaultLocation = false;
        hasLocationPermission = false;
        if (requestCode == locationRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = true;
            }
        }
        loadMapData();
    }

    /**
     * Re-applies a new launching link once the map exists, reloads display settings into
     * WeatherHelper, and after more than 15 minutes in the background refreshes at the current
     * location. The minutes are truncated, so 15 minutes 59 seconds gives 15 and no refresh.
     */
    @Override
    protected void onResume() {
        if (googleMap != null) {
            handleIntent();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadMode = prefs.getInt("com.acme.pflotshstorm.loadmode", 0);
        showForecast = prefs.getBoolean("com.ralsaria.pflotsh.showforecast", true);

        // The stored flag means imperial units, so metricUnits is its negation.
        WeatherHelper.metricUnits = !prefs.getBoolean("com.acme.pflotshstorm.unittype", false);
        WeatherHelper.speedUnit = prefs.getInt("com.acme.pflotsh.windmode", 0);
        WeatherHelper.visibleSatelliteByDay = prefs.getBoolean("com.acme.pflotshtropical.satellitetype", true);

        if (googleMap != null) {
            updateMapType();
        }
        if (firstResume) {

            firstResume = false;
        } else {
            long pauseTime = PreferenceManager.getDefaultSharedPreferences(this).getLong("com.acme.pflotshStorm.pauseTime", 0);
            long now = Calendar.getInstance().getTimeInMillis();
            long dt = (now - pauseTime) / 1000 / 60;
            Log.e(logTag, "In Background for: " + dt + " minutes");
            if (dt > 15) {
                onShake(2);
            }
        }

        // Registered on every resume and removed again in onPause.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        super.onResume();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Shake detection: the acceleration vector in units of g has a length near 1 at rest. Peaks
     * over 2.7 g count; a peak within 500 ms of the last one is ignored, a gap over 3 s starts a
     * new count, and the refresh fires exactly on the second peak. Peaks at 0 ms and 800 ms
     * trigger it; a third at 1500 ms does not.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float sensorX = sensorEvent.values[0];
        float sensorY = sensorEvent.values[1];
        float sensorZ = sensorEvent.values[2];

        float gX = sensorX / SensorManager.GRAVITY_EARTH;
        float gY = sensorY / SensorManager.GRAVITY_EARTH;
        float gZ = sensorZ / SensorManager.GRAVITY_EARTH;

        float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        if (gForce > 2.7f) {
            long currentTime = System.currentTimeMillis();
            if (lastShakeTime + 500 > currentTime) {
                return;
            }

            if (lastShakeTime + 3000 < currentTime) {
                shakeCount = 0;
            }
            lastShakeTime = currentTime;
            shakeCount += 1;
            if (shakeCount == 2) {
                onShake(shakeCount);
            }
        }
    }

    /**
     * The count is only logged; every call refreshes with a new location fix.
     */
    private void onShake(int count) {
        Log.v(logTag, "Shake: " + count);
        refreshWithLocation(true);
    }

    /**
     * Logs cache hit and network counts and writes the HTTP cache to disk while the activity is
     * stopped.
     */
    @Override
    protected void onStop() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            Log.v(logTag, "Requests to cache: " + cache.getHitCount());
            Log.v(logTag, "Requests to network: " + cache.getNetworkCount());
            cache.flush();
        }
        super.onStop();
    }

    /**
     * Looks up a string resource by its name; an unknown name is returned unchanged.
     */
    public String getResourceString(String name) {
        int resId = getResources().getIdentifier(name, "string", getPackageName());
        if (resId == 0) {
            return name;
        } else {
            return getString(resId);
        }
    }

    /**
     * Same lookup as getResourceString, but logs names missing from the resources; codes without a
     * translation show as they are.
     */
    public String translate(String key) {
        int id = getResources().getIdentifier(key, "string", getPackageName());
        if (id == 0) {
            Log.e(logTag, "String " + key + " not found in translations");
            return key;
        } else {
            return getString(id);
        }
    }

    /**
     * Applies a VIEW link that launched the activity. Handled links clear the intent with
     * setIntent(null), so onResume, which calls this again, does not apply them twice; after that
     * getIntent() returns null and the method exits at once.
     */
    public void handleIntent() {
        Intent intent = getIntent();
        if (intent == null) return;
        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            String path = uri.getEncodedPath();
            String code = uri.getHost();
            // A host with the app's own prefix and a path starting with the version suffix selects
            // a layer: the suffix, "index.html" and all slashes are removed, so with suffix "abc"
            // the path "/abc/radar/index.html" gives "radar". Results shorter than 3 characters
            // are ignored.
            if (code.startsWith("pflotsh") && path.startsWith("/" + getString(R.string.versionName).toLowerCase().replace("pflotsh ", ""))) {
                String subgroup = path.replace("index.html", "").replace(getString(R.string.versionName).toLowerCase().replace("pflotsh ", ""), "").replace("/", "");
                Log.e(logTag, "Parameter is: " + subgroup);
                if (subgroup.length() >= 3) {
                    setLayer(null, subgroup, true);
                }
                setIntent(null);
            } else if (code.startsWith("forecast")) {
                if (stormView.markerLatLng != null) {
                    onMapLongClick(stormView.markerLatLng);
                } else {
                    openSummaryForLocation();
                }
                setIntent(null);
            } else if (uri.toString().startsWith("pflotsh3y") && getString(R.string.versionName).equals("Pflotsh ECMWF")) {
                long diff = System.currentTimeMillis() - 123456789L - Long.parseLong(path.replace("/", ""));
                if (diff > 0 && diff < 8000) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishEcmwf3ySuccess();
                        }
                    }, 500);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishEcmwfSuccess();
                        }
                    }, 500);
                }
            } else if (code.startsWith("pflotsh") && getString(R.string.versionName).equals("Pflotsh ECMWF")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishEcmwfSuccess();
                    }
                }, 500);
            } else {
                // Other hosts name a layer; a path with three parts, like "/<time>/47.3/8.5",
                // splits into an empty first entry, the time, latitude and longitude. The time has
                // its T and Z markers removed before parsing, and coordinates that fail to parse
                // select the layer alone.
                String[] groups = path.split("/");
                if (groups.length == 4) {
                    Calendar time = SummaryActivity.getCalendarFromTimeStamp(groups[1].replace("T", " ").replace("Z", ""));
                    if (time != null) {
                        if (selectedTime == null) {
                            selectedTime = new GregorianCalendar();
                        }
                        selectedTime.setTimeInMillis(time.getTimeInMillis());
                    }
                    setIntent(null);
                    try {
                        float lat = Float.parseFloat(groups[2]);
                        float lng = Float.parseFloat(groups[3]);
                        Log.v(logTag, "Lat = " + lat);
                        Log.v(logTag, "Long = " + lng);
                        showSearchResult(null, code, new LatLng(lat, lng));
                    } catch (Exception ex) {
                        setLayer(null, code, true);
                    }
                }
            }
        }
    }

    /**
     * Acknowledgement results are only logged.
     */
    private void onPurchaseAcknowledged(BillingResult billingResult) {
        Log.v(logTag, "Purchase acknowledged");
    }

    /**
     * Unlocks when a purchase of productId is in state 1, PURCHASED in the billing library, so
     * pending purchases do nothing yet. Every confirmed purchase also runs onPurchaseSuccess,
     * including those found by queryPurchases at startup, and unacknowledged ones are acknowledged
     * as the billing library requires.
     */
    public void handlePurchase(Purchase purchase) {
        Log.e(logTag, "Handling purchase: " + purchase.getOriginalJson());

        for (String product : purchase.getProducts()) {
            if (product.equals(productId)) {
                if (purchase.getPurchaseState() == 1) {
                    Calendar purchaseTime = Calendar.getInstance();
                    purchaseTime.setTimeInMillis(purchase.getPurchaseTime());
                    Log.e(logTag, "Purchase confirmed at time = " + formatTime(purchaseTime));
                    licensed = true;
                    onPurchaseSuccess();

                    if (!purchase.isAcknowledged()) {
                        BillingClient billingClient = this.billingClient;
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(params, purchaseListener);
                    }
                }
            }
        }
    }

    /**
     * Called per frame load. The first successful report for the current frame sets the strip
     * counts for the layer kind, shows the frame and builds the history and future DataListeners
     * around selectedTime; the selected one gets its URLs at once and the rest follow now or after
     * a tap, depending on loadMode. Reports for other frames mark them loaded on the strip and
     * count towards allLoaded.
     */
    public void onFrameLoaded(final int index, boolean success) {
        if (index == historyCount && !currentLoaded) {
            if (success) {
                currentLoaded = true;
                // Observations use 20 past frames and none ahead; selectedIndex moves to the new
                // current index.
                if (currentImage.imageType.equals("observations")) {
                    if (historyCount != 20) {
                        setCounts(20, 0);
                        timeView.setImageCounts(historyCount, futureCount);
                        selectedIndex = historyCount;
                    }
                } else {
                    // An ensemble track has a single future frame, and frame 1 is selected.
                    if (currentImage.subtype != null && currentImage.subtype.equals("ENSEMBLE_TRACK")) {
                        selectedIndex = 1;
                        setCounts(0, 1);
                        timeView.setImageCounts(historyCount, futureCount);
                    } else if (!currentImage.live || maxDbzMode) {
                        if (currentImage.subtype != null && currentImage.subtype.equals("sat")) {
                            if (historyCount != 20) {
                                setCounts(20, 0);
                                timeView.setImageCounts(historyCount, futureCount);
                                selectedIndex = historyCount;
                            }
                        }
                    } else {
                        // Live layers have no past frames and as many future frames as
                        // WeatherHelper's hour step for the subtype; setCounts sets selectedIndex
                        // to 0, which is then the current frame.
                        if (WeatherHelper.getHourStep(currentImage.subtype) != futureCount || historyCount != 0) {
                            timeView.setImageCounts(0, WeatherHelper.getHourStep(currentImage.subtype));
                            setCounts(0, WeatherHelper.getHourStep(currentImage.subtype));
                        }
                        if (selectedIndex == historyCount) {
                            setStormImage(currentImage);
                        }
                    }
                }
                // Non-live frames mark the current index loaded; live and max frames mark index 0
                // as time-locked.
                if (!maxDbzMode && !currentImage.live) {
                    if (selectedIndex == historyCount && !currentImage.hail) {
                        setStormImage(currentImage);
                    }
                    timeView.setLoaded(historyCount, false);
                } else {
                    timeView.setLoaded(0, true);
                }
                // Only a selected current frame hides the spinner here; otherwise it waits for the
                // selected frame's own report.
                if (selectedIndex == historyCount) {
                    timeView.select(historyCount);
                    setProgressVisible(false);
                }
                mapImage.setAlpha(currentAlpha);
                int futureIndex = 0;

                Calendar c = Calendar.getInstance();
                // Without a selected time no other frames are built.
                if (selectedTime == null) {
                    return;
                }
                c.setTime(selectedTime.getTime());

                images = new ArrayList<>();

                // History frames are created backwards from selectedTime and inserted at the
                // front, so images[0] is the oldest. With historyCount 3, step 5 and 12:00
                // selected: frame 2 gets 11:55, frame 1 11:50 and frame 0 11:45, giving [11:45,
                // 11:50, 11:55].
                for (int i = 0; i < historyCount; ++i) {
                    final DataListener image = new DataListener(currentImage, historyCount - 1 - i);
                    c.add(Calendar.MINUTE, -image.stepMinutes);
                    image.initTime(c);

                    if (!currentImage.hail) {
                        WeatherHelper.updateStormLayers(image);
                    }
                    images.add(0, image);
                }
                // Observed future frames are built only when the selected time is not after the
                // newest one; they step forward and stop before passing latestTime. With latest
                // 12:10, step 5 and 12:00 selected, frames for 12:05 and 12:10 are built and the
                // 12:15 step is undone.
                if (!selectedTime.after(latestTime) && !currentImage.live) {
                    c.setTime(selectedTime.getTime());
                    for (int i = 0; i < futureCount; ++i) {
                        final DataListener image = new DataListener(currentImage, historyCount + 1 + i);
                        c.add(Calendar.MINUTE, image.stepMinutes);

                        if (c.after(latestTime)) {
                            c.add(Calendar.MINUTE, -image.stepMinutes);
                            break;
                        }
                        image.initTime(c);

                        if (!currentImage.hail) {
                            WeatherHelper.updateStormLayers(image);
                        }
                        images.add(image);
                        ++futureIndex;
                    }
                }

                // The remaining slots up to futureCount - 1 get model forecasts, continuing from
                // the last observed time in steps of forecastStep. With futureCount 12 and 2
                // observed frames, slots 2 to 10 become 9 forecast frames. A frame at or after the
                // image's lastChange takes the forecast start as base time.
                if (showForecast && futureIndex < futureCount) {
                    if (currentImage.baseTime != null && !currentImage.hail) {
                        for (; futureIndex < futureCount - 1; ++futureIndex) {
                            final DataListener image = new DataListener(currentImage, historyCount + 1 + futureIndex);
                            c.add(Calendar.MINUTE, image.forecastStep);
                            image.loadData();
                            image.initTime(c);
                            images.add(image);
                            if (image.lastChange != null && !c.before(image.lastChange)) {
                                image.baseTime = currentImage.forecastStart;
                            }
                        }
                    }
                }

                // Only the selected non-current frame requests its URLs here;
                // updateImageVisibility handles the others.
                try {
                    for (int i = 0; i < images.size(); ++i) {
                        DataListener image = images.get(i);
                        if (image != null && i < historyCount && i == selectedIndex || i > historyCount && i + 1 == selectedIndex) {
                            image.buildImageUrls();
                        }
                    }
                } catch (IndexOutOfBoundsException io) {
                    Log.e(logTag, "Index out of bound");
                }
                // Loads the remaining frames now in mode 1, or in mode 0 when on Wi-Fi; otherwise
                // the warning label waits for a tap.
                if (loadMode == 1 || (loadMode == 0 && isWifiConnected())) {
                    updateImageVisibility();
                } else {
                    warningLabel.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (success) {
                try {
                    // Non-current frame loaded: the strip marks it with its time-lock state and,
                    // if selected, shows it and hides the spinner. Failed loads report nothing
                    // here, and exceptions from a frame list that was rebuilt or cleared meanwhile
                    // are logged and swallowed.
                    timeView.setLoaded(index, getImageAt(index).timeLocked);
                    if (index == selectedIndex) {
                        timeView.select(index);
                        setProgressVisible(false);
                    }
                    ++loadedCount;
                    DebugLog.log(logTag, "Loaded image: " + index + " Totally Loaded history images: " + loadedCount);
                    // allLoaded turns true when every frame in images has reported success once.
                    if (loadedCount == images.size()) {
                        allLoaded = true;
                    }
                } catch (IndexOutOfBoundsException io) {
                    Log.e(logTag, "Index out of bounds");
                    io.printStackTrace();
                } catch (NullPointerException np) {
                    Log.e(logTag, "NullPointer");
                    np.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true when the app may be used. Unlicensed devices pass while the server flag is set,
     * then for the first 20 calls counted in preferences, and a call that successfully pings the
     * other app is not counted. After that only a stored timeout still in the future sets
     * licensed; an expired one is reset to 0 and leads to showPurchaseLater, as does no timeout
     * when showScreen is true.
     */
    public boolean checkLicense(boolean showScreen) {
        if (licensed == false) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("com.acme.pflotsh.cacheudidpreferenceok", false)) {
                return true;
            }
            int purchTries = prefs.getInt("com.acme.pflotsh.purchtries", 0);
            purchTries++;
            // Counts calls, not starts: every ensurePurchased and onTimeChanged call uses one. A
            // stored count of 20 becomes 21 and falls through to the timeout check.
            if (purchTries < 21) {
                if (!ecmwfPinged && pingEcmwf()) {
                    ecmwfPinged = true;
                    purchTries--;
                }
                prefs.edit().putInt("com.acme.pflotsh.purchtries", purchTries).apply();
                return true;
            }
            long licenseTimeout = prefs.getLong("com.acme.pflotshstorm.ecmwflicense.20190226", 0);

            // Remaining days are truncated, so 29.9 days logs as 29.
            if (licenseTimeout != 0) {
                long now = new GregorianCalendar().getTimeInMillis();
                if (now < licenseTimeout) {
                    long days = (licenseTimeout - now) / 1000 / 60 / 60 / 24;
                    Log.i(logTag, "'purchased' through ECMWF/Sail/Beach for another " + days + " days");
                    licensed = true;
                } else {
                    licensed = false;
                    prefs.edit().putLong("com.acme.pflotshstorm.ecmwflicense.20190226", 0).apply();
                    showPurchaseLater();
                }
            } else if (showScreen) {
                Log.i(logTag, "Show abo info in not purchased through ECMWF");
                showPurchaseLater();
            }
        }
        return licensed;
    }

    /**
     * Requests URLs for every frame other than the selected one: history from the newest down,
     * then future list positions historyCount to historyCount + futureCount - 2, whose frame index
     * is position + 1. A shorter list ends a loop with a logged IndexOutOfBoundsException, and the
     * frames handled before that point keep their requests.
     */
    public void updateImageVisibility() {
        try {
            for (int i = historyCount - 1; i >= 0; i--) {
                DataListener image = images.get(i);
                if (i != selectedIndex) {
                    image.buildImageUrls();
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            Log.e(logTag, "IndexOutOfBounds1!!");
            ex.printStackTrace();
        }
        int i = 0;
        try {
            for (; i < futureCount - 1; i++) {
                DataListener image = images.get(historyCount + i);
                if (historyCount + i + 1 != selectedIndex) {
                    image.buildImageUrls();
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            Log.e(logTag, "IndexOutOfBounds2!!");
            ex.printStackTrace();
        }
    }

    /**
     * Pings the other app again; the purchase screen opens after 500 ms only when no app can
     * answer. When the ping starts, its result under code 12 decides in onActivityResult.
     */
    public void showPurchaseLater() {
        Log.i(logTag, "Checking if not ECMWF for purchased");
        ecmwfPinged = false;
        if (!pingEcmwf()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPurchaseScreen();
                }
            }, 500);
        }
    }

    /**
     * Asks the other app for its license state by opening a custom-scheme link with a random id,
     * for result code 12, and returns whether the link was started. When nothing can open it, the
     * other app is marked unavailable and the 3y flag is cleared synchronously with commit.
     */
    public boolean pingEcmwf() {
        if (getString(R.string.versionName).equals("Pflotsh ECMWF")) {
            return false;
        }
        ecmwfPinged = true;
        Log.i(logTag, "Trying to ping ECMWF for purchase");
        pingRequestId = new Random().nextInt(799);

        String ecmwfUrl = "pflotshecmwf://" + getString(R.string.versionName).toLowerCase().replace(" ", "") + "/" + pingRequestId;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(ecmwfUrl));

        Log.v(logTag, ecmwfUrl);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 12);
            return true;
        } else {
            Log.i(logTag, "Trying to ping ECMWF for purchase failed as there is no such Intent");
            ecmwfAllowed = false;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("activatedECMWF3y", false).commit();
            return false;
        }
    }

    /**
     * Answers a ping when this activity was opened by the other app: the month flag reflects
     * licensed, and the result returns under code 12 before the activity closes.
     */
    public void finishEcmwfSuccess() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (licensed) {
            intent.putExtra("com.acme.pflotsh.ecmwfsuccess", true);
        } else {
            intent.putExtra("com.acme.pflotsh.ecmwfsuccess", false);
        }
        setResult(12, intent);
        finish();
    }

    /**
     * Answers a 3y transfer. An already licensed copy answers false; otherwise this copy licenses
     * itself, stores a long timeout and sets the trial counter past checkLicense's limit of 20
     * before answering true.
     */
    public void finishEcmwf3ySuccess() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (licensed) {
            intent.putExtra("com.acme.pflotsh.ecmwfsuccess", false);
        } else {
            licensed = true;
            long licenseTimeout = new GregorianCalendar().getTimeInMillis() + 93312000000L;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putLong("com.acme.pflotshstorm.ecmwflicense.20190226", licenseTimeout).apply();
            prefs.edit().putInt("com.acme.pflotsh.purchtries", 100).apply();
            intent.putExtra("com.acme.pflotsh.ecmwf3ysuccess", true);
        }
        setResult(12, intent);
        finish();
    }

    /**
     * Clears the alert extra for later purchase screens, confirms with a toast and reloads through
     * onShake(2).
     */
    private void onPurchaseSuccess() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("com.acme.pflotsh.showalert", false).apply();
        Toast.makeText(this, R.string.PurchaseSuccess, Toast.LENGTH_LONG).show();
        onShake(2);
    }

    private void setupPlaceholder() {
    }

    /**
     * Needs productDetails from setupBilling; without it only a log line is written. Subscriptions
     * use the offer token of the last listed offer, one-time products none. Response 7, already
     * owned, re-queries purchases so the existing purchase unlocks.
     */
    private void launchPurchaseFlow() {
        Log.e(logTag, "Trying to purchase full version");
        ProductDetails skuDetails = productDetails;
        if (skuDetails == null) {
            Log.e(logTag, "*** Missing Purchase Information");
            return;
        }
        String offerToken = null;
        if (subscriptionType.equals("subs")) {

            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
            if (offerDetails != null && offerDetails.size() > 0) {
                offerToken = offerDetails.get(offerDetails.size() - 1).getOfferToken();
            }
        }
        List productDetailsParamsList =
                List.of(
                        offerToken != null ? BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerToken)
                                .build() :
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        Log.e(logTag, "Launching billing flow");
        BillingResult billingResult = billingClient.launchBillingFlow(MapsActivity.this, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 7) {
            queryPurchases();
        }
    }

    /**
     * Asynchronous; the owned purchases of this product type go to handlePurchaseResult.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(subscriptionType)
                        .build(),
                (billingResult, purchases) -> {
                    handlePurchaseResult(billingResult, purchases);
                }
        );
    }

    /**
     * With purchases each goes through handlePurchase, which ignores other product ids; with none,
     * checkPurchase may open the purchase screen.
     */
    private void handlePurchaseResult(BillingResult billingResult, List purchases) {
        Log.e(logTag, "Number of purchases: " + purchases.size());
        if (purchases.size() > 0) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                handlePurchase(purchase);
            }
        } else {
            Log.e(logTag, "Item is not purchased or was cancelled");
            checkPurchase();
        }
    }

    /**
     * Connects the billing client with this activity as purchase listener and, once connected,
     * queries details for the single productId. For each returned product its price is stored and
     * purchases are queried; with several products the last one wins. For subscriptions the price
     * is the last pricing phase of the last offer, so a free trial followed by a yearly phase
     * yields the yearly price. A disconnect is only logged.
     */
    private void setupBilling() {

        productId = getProductId();

        // enablePendingPurchases is required by the billing library before the client is built.
        billingClient = BillingClient.newBuilder(MapsActivity.this).setListener(MapsActivity.this).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == 0) {
                    Log.e(logTag, "Billing client is set up.");

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            List.of(
                                                    QueryProductDetailsParams.Product.newBuilder()
                                                            .setProductId(productId)
                                                            .setProductType(subscriptionType)
                                                            .build()
                                            )
                                    )
                                    .build();

                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult2, productDetailsList) -> {
                        if (productDetailsList.size() == 0) {
                            Log.e(logTag, "**** No known products for " + productId + "!");
                        } else if (productDetailsList.size() > 1) {
                            Log.e(logTag, "**** Number of known products: " + productDetailsList.size() + "! Will only be able to handle the last one correctly!");
                        }
                        for (ProductDetails item : (List<ProductDetails>) productDetailsList) {
                            productDetails = item;
                            if (subscriptionType.equals("subs")) {
                                List<ProductDetails.SubscriptionOfferDetails> offerDetails = item.getSubscriptionOfferDetails();
                                if (offerDetails != null) {
                                    for (ProductDetails.SubscriptionOfferDetails offers : offerDetails) {
                                        List<ProductDetails.PricingPhase> prices = offers.getPricingPhases().getPricingPhaseList();
                                        productPrice = prices.get(prices.size() - 1).getFormattedPrice();
                                    }
                                }
                            } else {
                                if(item != null) {
                                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = item.getOneTimePurchaseOfferDetails();
                                    if (offerDetails != null) {
                                        productPrice = offerDetails.getFormattedPrice();
                                    }
                                }
                            }
                            if(item != null) {
                                Log.e(logTag, "Found product: " + item.getName() + " with price " + productPrice);
                                queryPurchases();
                            }
                        }
                    });
                } else {
                    Log.e(logTag, "*** Billing client not set up successfully!");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(logTag, "Billing client disconnected!");
            }
        });
    }

    /**
     * INVISIBLE keeps the bar's space in the layout while hiding it.
     */
    private void setProgressVisible(boolean val) {
        if (val) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs at most once, only while unlicensed. It is skipped when this copy was opened by the
     * other app's link in the version that answers handshakes, so no purchase screen interrupts a
     * handshake; the observation layer never triggers it.
     */
    private void checkPurchase() {

        if (licensed || purchaseChecked) return;

        if (getIntent() == null || getIntent().getData() == null || !getIntent().getData().getHost().startsWith("pflotsh") || !getString(R.string.versionName).equals("Pflotsh ECMWF")) {
            purchaseChecked = true;
            if (!layerType.equals("observations")) {
                Log.i(logTag, "Not purchased, triggering purchase screen");
                checkLicense(true);
            }
        }
    }

    /**
     * Shows the welcome screen once, only for German or English system languages; the flag is
     * stored before the screen opens, so it never shows twice.
     */
    private void showWelcomeIfFirst() {
        String currentLanguage = Locale.getDefault().getLanguage();
        if (currentLanguage.equals("de") || currentLanguage.equals("en")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean firstDone = prefs.getBoolean("veryfirstDone", false);
            if (!firstDone) {
                prefs.edit().putBoolean("veryfirstDone", true).apply();
                Intent intent = new Intent(this, StormDetailActivity.class);
                intent.putExtra("com.ralsaria.pflotsh.stormDetailIntent", "welcome");
                intent.putExtra("com.acme.pflotsh.stormDetailPriceExtra", productPrice);
                intent.putExtra("com.acme.pflotsh.stormLicensedExtra", licensed);
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Opens the full-screen place autocomplete with name and position fields, initializing Places
     * with the key resource on first use. The optional restriction is a box from 45 N 3 E to 56 N
     * 17.5 E. Results arrive under purchaseRequestCode, and any exception is only printed.
     */
    private void startPlaceSearch(boolean restrictToCentralEurope) {
        try {
            if (!Places.isInitialized()) {
                Places.initialize(getApplicationContext(), getString(R.string.PlacesApiKey));
            }
            List<Place.Field> fields = Arrays.asList(Place.Field.LAT_LNG, Place.Field.NAME);
            Autocomplete.IntentBuilder builder = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields);
            if (restrictToCentralEurope) {
                builder.setLocationRestriction(RectangularBounds.newInstance(new LatLng(45.0, 3.0), new LatLng(56.0, 17.5)));
            }
            Intent intent = builder.build(this);
            intent.putExtra("primary_color", Color.WHITE);
            intent.putExtra("primary_color_dark", Color.BLACK);
            startActivityForResult(intent, purchaseRequestCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * First tap stores the start, second the end. Reversed marks are swapped, so start 10 and end
     * 7 give 7 to 10, and equal marks extend the end by one, so 5 and 5 give 5 to 6 and the GIF
     * has at least two frames. Taps after both are set do nothing until saveGif resets them.
     */
    private void markGifFrame() {
        if (gifStartIndex == -1) {
            gifStartIndex = selectedIndex;
            gifLabel.setText(getString(R.string.USTART));
            return;
        }
        if (gifEndIndex == -1) {
            gifEndIndex = selectedIndex;
            if (gifEndIndex < gifStartIndex) {
                int s = gifEndIndex;
                gifEndIndex = gifStartIndex;
                gifStartIndex = s;
            } else if (gifEndIndex == gifStartIndex) {
                ++gifEndIndex;
            }

            showGifProgress();
        }
    }

    /**
     * Passes the product type and the current layer, with "hail" in hail mode because layerType
     * stays "radar" then; the chosen layer returns under code 20.
     */
    private void openParameterList() {
        Intent intent = new Intent(this, ParameterExpandableListViewActivity.class);
        intent.putExtra(ParameterExpandableListViewActivity.EXTRA_TYPE, productType);
        if (hailMode) {
            intent.putExtra(ParameterExpandableListViewActivity.EXTRA_OLD_TYPE, "hail");
        } else {
            intent.putExtra(ParameterExpandableListViewActivity.EXTRA_OLD_TYPE, layerType);
        }
        startActivityForResult(intent, 20);
    }

    /**
     * Applies a favorite: leaves max mode without its own reload, resets the product for live
     * layers, sets the stored time unless it is 0, and switches layer without reloading. Latitude,
     * longitude and zoom all 0 mean no position, so the view reloads in place; otherwise the
     * camera move triggers the reload.
     */
    private void restoreFavorite(Favorite favorite) {

        selectedIndex = historyCount;
        if (maxDbzMode) {
            toggleMaxDbz(false);
        }
        if(currentImage != null && currentImage.live) {
            WeatherHelper.currentProduct = "";
        }
        if (favorite.timestamp != 0) {
            selectedTime.setTimeInMillis(favorite.timestamp);
        }
        if (favorite.imageType != null) {
            setLayer(WeatherHelper.findLayerLabel(favorite.imageType, productType), favorite.imageType, false);
        }
        onCameraMoveStarted(-1);
        if (favorite.latitude == 0 && favorite.longitude == 0 && favorite.zoom == 0) {
            onCameraIdle();
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(favorite.latitude, favorite.longitude), favorite.zoom));
        }
    }

    /**
     * Needs a time and a map; passes time, camera target, zoom and layer so the current view can
     * be saved, and a chosen favorite returns under code 50.
     */
    private void openFavorites() {
        if (selectedTime == null || googleMap == null) return;
        Intent intent = new Intent(this, FavoritesActivity.class);
        intent.putExtra("timestamp", selectedTime.getTimeInMillis());
        intent.putExtra("latitude", googleMap.getCameraPosition().target.latitude);
        intent.putExtra("longitude", googleMap.getCameraPosition().target.longitude);
        intent.putExtra("zoom", googleMap.getCameraPosition().zoom);
        intent.putExtra("imageType", layerType);
        startActivityForResult(intent, 50);
    }

    private void closeDrawerThen(final Runnable action) {
        // runs the action once the drawer has finished closing
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.removeDrawerListener(this);
                action.run();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }
        });
    }

    /**
     * Entry for the purchase screen's RESULT_OK; it starts the billing flow again.
     */
    private void retryPurchase() {
        launchPurchaseFlow();
    }

    /**
     * Reloads the newest data. Except for observations it needs a license and a map. Both times
     * are cleared so the next onTimeChanged sets a fresh latestTime. With newLocation it warns
     * when GPS is off and re-runs the location logic, allowing one more permission request;
     * otherwise it reloads at the current camera.
     */
    private void refreshWithLocation(boolean newLocation) {
        if (!layerType.equals("observations")) {
            if (!ensurePurchased() || googleMap == null) {
                return;
            }
        }
        selectedIndex = historyCount;
        onCameraMoveStarted(-1);
        latestTime = null;
        selectedTime = null;
        WeatherHelper.currentProduct = "";
        if (newLocation) {
            try {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Log.e("About GPS", "GPS is Enabled in your devide");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("About GPS", "GPS is not Enabled in your devide");
                            showGpsDialog();
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            firstLocationCheck = true;
            loadMapData();
        } else {
            onCameraIdle();
        }
    }

    /**
     * Non-cancelable dialog offering the system location settings or Cancel.
     */
    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.Reason_For_Gps)).setCancelable(false)
                .setPositiveButton(getString(R.string.GpsSettings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the forecast summary for a point under code 20, so a layer or time chosen there comes
     * back through onActivityResult; without a license ensurePurchased takes over instead.
     */
    private void openSummary(double latitude, double longitude) {
        if (ensurePurchased()) {
            Intent intent = new Intent(MapsActivity.this, SummaryActivity.class);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivityForResult(intent, 20);
        }
    }

    /**
     * Picks the point for the summary: the default location without permission on Android 6 and
     * later, when no last fix is available, or when it lies south of the equator; otherwise the
     * device position, which is also stored in preferences.
     */
    private void openSummaryForLocation() {
        try {
            if (!hasLocationPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                openSummary(defaultLocation.latitude, defaultLocation.longitude);
                return;
            }

            locationClient.getLastLocation().addOnCompleteListener(this,
                    new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {

                            if (task.isSuccessful() && task.getResult() != null) {

                                currentLocation = (Location) task.getResult();

                                if (currentLocation.getLatitude() < 0) {
                                    Log.d(logTag, "Current location is under the equator. Using defaults.");
                                    openSummary(defaultLocation.latitude, defaultLocation.longitude);
                                } else {
                                    openSummary(currentLocation.getLatitude(), currentLocation.getLongitude());

                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MapsActivity.this).edit();
                                    editor.putFloat("latitude", (float) currentLocation.getLatitude());
                                    editor.putFloat("longitude", (float) currentLocation.getLongitude());
                                    editor.apply();

                                }
                            } else {
                                Log.d(logTag, "Current location is null. Using defaults.");
                                openSummary(defaultLocation.latitude, defaultLocation.longitude);
                            }
                        }
                    });
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
            openSummary(defaultLocation.latitude, defaultLocation.longitude);
        }
    }

    /**
     * Centers the map on the last known fix, keeping the zoom when it is already closer than
     * defaultZoom: zoom 12 stays 12, zoom 5 becomes 9. Southern-hemisphere or missing fixes fall
     * back to the default spot, and on Android 6 and later without permission nothing moves. Each
     * camera move ends in onCameraIdle, which starts the load.
     */
    private void requestCurrentLocation() {
        try {
            if (hasLocationPermission || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                locationClient.getLastLocation().addOnCompleteListener(this,
                        new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {

                                if (task.isSuccessful() && task.getResult() != null) {

                                    currentLocation = (Location) task.getResult();

                                    if (currentLocation.getLatitude() < 0) {
                                        Log.d(logTag, "Current location is under the equator. Using defaults.");

                                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                                defaultLocation, defaultZoom));
                                    } else {
                                        if (googleMap.getCameraPosition().zoom > defaultZoom) {
                                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                                    currentLocation.getLatitude(),
                                                    currentLocation.getLongitude()), googleMap.getCameraPosition().zoom));
                                        } else {
                                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                                    currentLocation.getLatitude(),
                                                    currentLocation.getLongitude()), defaultZoom));
                                        }
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MapsActivity.this).edit();
                                        editor.putFloat("latitude", (float) currentLocation.getLatitude());
                                        editor.putFloat("longitude", (float) currentLocation.getLongitude());
                                        editor.apply();

                                    }
                                } else {
                                    Log.d(logTag, "Current location is null. Using defaults.");

                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                            defaultLocation, defaultZoom));
                                }
                            }
                        });
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    defaultLocation, defaultZoom));
        }
    }

    /**
     * Sends an observation of the given type key for the last known fix, with the stored device id
     * or an empty string; without a fix nothing is sent and a log line records it.
     */
    private void sendReport(final String type) {

        try {
            if (hasLocationPermission || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                locationClient.getLastLocation().addOnCompleteListener(this,
                        new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {

                                if (task.isSuccessful() && task.getResult() != null) {

                                    currentLocation = (Location) task.getResult();

                                    Log.v(logTag, "Sending report for: " + currentLocation.getLatitude() + " : " + currentLocation.getLongitude());

                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapsActivity.this);
                                    String udid = prefs.getString("com.acme.pflotsh.udid", "");
                                    WeatherHelper.requestObservation(currentLocation.getLatitude(), currentLocation.getLongitude(), type, udid, currentImage);

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putFloat("latitude", (float) currentLocation.getLatitude());
                                    editor.putFloat("longitude", (float) currentLocation.getLongitude());
                                    editor.apply();

                                } else {
                                    Log.e(logTag, "Current location is null. Not reporting.");
                                }
                            }
                        });
            }
        } catch (SecurityException e) {
            Log.e(logTag, "Exception while getting Location for Reporting: " + e.getMessage());
        }
    }

    /**
     * Loads map data right away when permission is already granted; otherwise the answer continues
     * in onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
            loadMapData();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
        }
    }

    /**
     * Flips hail mode, relabels the mode button and reloads.
     */
    private void toggleMode() {
        hailMode = !hailMode;
        if (hailMode) {
            modeLabel.setText(getString(R.string.LiveMode));
        } else {
            modeLabel.setText(getString(R.string.HistoryMode));
        }
        onCameraMoveStarted(-1);
        onCameraIdle();
    }

    /**
     * Switches max mode after a license check: on gives 0 past and 24 future frames with frame 0
     * selected, off restores 18 past and 12 future with frame 18 selected. With update, both times
     * are cleared and the view reloads; restoreFavorite passes false and reloads itself.
     */
    private void toggleMaxDbz(boolean update) {
        if (!ensurePurchased()) {
            return;
        }
        maxDbzMode = !maxDbzMode;
        if (maxDbzMode) {
            maxDbzButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.max_active, null));
            maxDbzButton.setEnabled(true);

            futureButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_next_inactive, null));
            futureButton.setEnabled(false);
            historyCount = 0;
            futureCount = 24;
            selectedIndex = 0;
            timeView.setNumberOfHistoryImages(0);
            timeView.setNumberOfFutureImages(futureCount);
            timeView.reset();

            if (update) {
                selectedTime = null;
                latestTime = null;
                onCameraMoveStarted(-1);
                onCameraIdle();
            }

        } else {
            maxDbzButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.max_button, null));
            maxDbzButton.setEnabled(false);

            futureButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_next_button, null));
            futureButton.setEnabled(true);
            historyCount = 18;
            futureCount = 12;
            selectedIndex = 18;
            timeView.setNumberOfHistoryImages(18);
            timeView.setNumberOfFutureImages(futureCount);
            timeView.reset();

            if (update) {
                selectedTime = null;
                latestTime = null;
                onCameraMoveStarted(-1);
                onCameraIdle();
            }
        }
    }

    /**
     * Ignored until the current frame has loaded; otherwise flips between animating and stopped.
     */
    private void toggleAnimation() {
        if (!currentLoaded) {
            return;
        }
        animating = !animating;
        if (animating) {
            layerButton.setBackground(ContextCompat.getDrawable(this, R.drawable.gif_button_active));
            animateFrames();
        } else {
            stopAnimation();
        }
    }

    /**
     * Advances one frame and schedules itself again. TimeView picks the next available frame from
     * animationIndex; after the increment, reaching images.size() + 1, the frame count including
     * the current one, wraps to 0, so with 29 list frames index 30 becomes 0.
     */
    private void animateFrames() {
        frameHandler.removeCallbacksAndMessages(null);
        if (images == null) {
            return;
        }
        animationIndex = timeView.selectNextAvailable(animationIndex);
        ++animationIndex;
        if (animationIndex == images.size() + 1) {
            animationIndex = 0;
        }
        int delay = 333;

        // pause longer on the last frame before the forecast frames
        if (!currentImage.live && !maxDbzMode && animationIndex > historyCount) {
            // Looks at list entry animationIndex - 1, the frame just reached, and its predecessor:
            // the 1000 ms delay applies when that frame is time-locked and the one before is not;
            // otherwise frames change every 333 ms.
            if (images.size() > animationIndex - 1 && images != null && images.get(animationIndex - 1) != null) {
                if (images.get(animationIndex - 1).timeLocked && images.get(animationIndex - 2) != null && !images.get(animationIndex - 2).timeLocked) {
                    delay = 1000;
                }
            }
        }

        // Posting the next step through frameHandler lets stopAnimation cancel it with
        // removeCallbacksAndMessages.
        frameHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateFrames();
            }
        }, delay);
    }

    /**
     * Acts only in one version name; there it clears the flag, the pending frame steps and the
     * button's active look.
     */
    private void stopAnimation() {
        if (!getString(R.string.versionName).equals("Pflotsh Storm")) {
            return;
        }
        animating = false;
        frameHandler.removeCallbacksAndMessages(null);
        layerButton.setBackground(ContextCompat.getDrawable(this, R.drawable.gif_button_inactive));
    }

    /**
     * The future button is enabled only for the plain radar layer outside hail and max mode, with
     * both times known and the selected time equal to the newest one.
     */
    private void updateFutureButton() {
        if(!"radar".equals(layerType) || hailMode || latestTime == null || selectedTime == null || (latestTime.getTimeInMillis() - selectedTime.getTimeInMillis() != 0) || maxDbzMode) {
            futureButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_next_inactive, null));
            futureButton.setEnabled(false);
        } else {
            futureButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_next_button, null));
            futureButton.setEnabled(true);
        }
    }

    /**
     * Receives the time of a loaded frame. The first call after a reset sets latestTime; every
     * call replaces selectedTime with a new Calendar copy, so references held elsewhere keep their
     * old value. UI work is posted through runOnUiThread, and non-observation layers run a license
     * check without opening a screen.
     */
    public boolean onTimeChanged(Calendar time, int offset, boolean refresh) {
        timeOffset = offset;
        if (latestTime == null) {
            latestTime = Calendar.getInstance();
            latestTime.setTime(time.getTime());
        }
        selectedTime = Calendar.getInstance();
        selectedTime.setTimeInMillis(time.getTimeInMillis());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The label follows only when the selected frame is the current image's frame.
                if (selectedIndex == currentImage.frameIndex) {
                    showTime(selectedTime);
                }
            }
        });
        if (!layerType.equals("observations")) {
            checkLicense(false);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFutureButton();
            }
        });

        return true;
    }


    /**
     * License check that may open the purchase screen.
     */
    public boolean ensurePurchased() {
        return checkLicense(true);
    }

    /**
     * Hybrid or normal map type from a preference; called when the map is ready and on every
     * resume.
     */
    private void updateMapType() {
        final boolean hybrid = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.acme.pflotshstorm.maptype", false);
        if (hybrid) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Positions the camera after clearing the marker. With permission, or below Android 6 where it
     * is granted at install, the location layer turns on and the camera moves to the device.
     * Without it, the first check moves to the default spot, marks usingDefaultLocation and
     * requests permission, returning early; later checks just move to the default spot. The
     * welcome screen follows on the non-returning paths.
     */
    private void loadMapData() {
        if (googleMap == null) {
            return;
        }
        if (stormView != null) {
            stormView.setMarker(null);
        }
        try {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = true;
            }
            if (hasLocationPermission || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                googleMap.setMyLocationEnabled(true);
                requestCurrentLocation();
            } else {
                googleMap.setMyLocationEnabled(false);
                currentLocation = null;

                if (firstLocationCheck) {
                    usingDefaultLocation = true;
                    firstLocationCheck = false;
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            defaultLocation, defaultZoom));
                    checkLocationPermission();
                    return;
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            defaultLocation, defaultZoom));
                }
            }
            showWelcomeIfFirst();
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    defaultLocation, defaultZoom));
        }
    }

    /**
     * Switches to the layer and, 3 seconds later, moves the camera to the position, sets a marker
     * and reloads again with the product reset.
     */
    public void showSearchResult(String type, String topic, LatLng position) {
        WeatherHelper.currentProduct = "";
        setLayer(type, topic, true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (googleMap != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
                    stormView.setMarker(position);
                    WeatherHelper.currentProduct = "";
                    onCameraIdle();
                    stormView.invalidate();
                }
            }
        }, 3000);
    }

    /**
     * Formats with the locale's medium date and short time pattern, prefixed with the abbreviated
     * weekday and a comma; null gives an empty string.
     */
    public static String formatTime(Calendar time) {
        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        String datePattern = dateFormat.toLocalizedPattern();
        String pattern = "EEE, " + datePattern;
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());

        if(time == null) {
            return "";
        } else {
            return format.format(time.getTime());
        }
    }

    /**
     * Default look: the raster at 0.55 and the storm polygons fully opaque.
     */
    public void resetAlpha() {
        currentAlpha = defaultAlpha;
        mapImage.setAlpha(defaultAlpha);
        stormView.setPolygonAlpha(1);
    }

    /**
     * Provides the menu layer list and product type that onCreate, indexOfLayer, setLayer and the
     * long-press handler read.
     */
    public void setLayers(String type) {
        layerTypes = WeatherHelper.menuItems(type);
        productType = type;
    }

    public void invalidateStormView() {
        stormView.invalidate();
    }

    public void setImageType(String type) {
        layerType = type;
    }

    /**
     * Also selects the current frame, whose index equals the history count.
     */
    public void setCounts(int history, int future) {
        historyCount = history;
        futureCount = future;
        setSelectedIndex(history);
    }

    public void setSelectedIndex(int val) {
        selectedIndex = val;
    }

    public void setVersionName(String name) {
        versionName = name;
    }

    /**
     * Returns the last position where the list holds the layer code, or -1 when absent.
     */
    private int indexOfLayer(String layer) {
        int i = 0;
        int result = -1;
        for (String t : layerTypes) {
            if (t.equals(layer)) {
                result = i;
            }
            ++i;
        }
        return result;
    }

    /**
     * Deletes four map data files from the app's files directory once per install; a flag in a
     * separate preference file records that it ran. Failures are logged and startup continues.
     */
    private void fixGoogleMapCache() {
        try {
            SharedPreferences prefs = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
            if (!prefs.contains("fixed")) {
                File corruptedZoomTables = new File(getFilesDir(), "ZoomTables.data");
                File corruptedSavedClientParameters = new File(getFilesDir(), "SavedClientParameters.data.cs");
                File corruptedBExternalSurfaceDataServerDataFileManager = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data." + getBaseContext().getPackageName());
                File corruptedBExternalSurfaceDataServerDataFileManager1 = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data." + "v1" + "." + getBaseContext().getPackageName());
                corruptedZoomTables.delete();
                corruptedSavedClientParameters.delete();
                corruptedBExternalSurfaceDataServerDataFileManager.delete();
                corruptedBExternalSurfaceDataServerDataFileManager1.delete();
                prefs.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
            Log.e(logTag, "Exception while trying to fix Google Map Bug: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Modal dialog that only the OK button closes, shown on the UI thread so the message parser
     * may call it from any thread.
     */
    void showWarning(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * The label update runs on the UI thread, so download code may call it from any thread;
     * showNoInternet works the same way.
     */
    public void showLoadingText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeLabel.setText(getString(R.string.Loading));
            }
        });
    }

    public void showNoInternet() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeLabel.setText("Internet ???");
            }
        });
    }

    /**
     * View holder for the observation list, kept in each row view's tag so recycled rows skip
     * findViewById.
     */
    static class ListItemHolder {
        ImageView icon;
        ImageView badge;
        TextView label;
    }

    /**
     * Walks a small menu tree for observation reports. The first call ever shows an explanation
     * once and then reopens the main list. The main list and the c, p and h categories open
     * bottom-sheet lists; any other key is a leaf that asks for confirmation and then sends the
     * report. Icons and labels come from resources named "obs_" plus the key.
     */
    public void showObservationInfo(final String origin) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean reportOk = prefs.getBoolean("com.acme.pflotsh.showObservationInfoDialog", true);
        if (reportOk) {
            // The flag is cleared before the dialog opens, so the explanation shows only once.
            prefs.edit().putBoolean("com.acme.pflotsh.showObservationInfoDialog", false).apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Report);
            builder.setMessage(R.string.ObservationInfoMessage);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    showObservationInfo("main");
                }
            });
            builder.show();
            return;
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(getString(R.string.Report));
        String[] informations = null;
        dialog.setContentView(R.layout.observation_types);
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        // Opens fully expanded so every entry is visible without dragging.
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        if (origin.equals("main")) {
            informations = new String[]{"c0", "c", "p", "g", "t", "h", "f"};
        } else if (origin.equals("c")) {
            informations = new String[]{"c1", "c2", "c3", "cf"};
        } else if (origin.equals("p")) {
            informations = new String[]{"p1", "p2", "p3", "ps", "pf", "s1", "s2", "s3", "ps", "pf"};
        } else if (origin.equals("h")) {
            informations = new String[]{"h0", "h1", "h2", "h3"};
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ObservationReportTitle);
            builder.setMessage(translate("obs_" + origin));
            builder.setPositiveButton(R.string.SendReport, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    sendReport(origin);
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
            return;
        }
        Button doneButton = dialog.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        final String[] keys = informations;
        ListView listView = dialog.findViewById(R.id.list_view);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return keys.length;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                ListItemHolder holder;
                if (view == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    view = inflater.inflate(R.layout.observation_item, viewGroup, false);

                    holder = new ListItemHolder();
                    holder.icon = view.findViewById(R.id.icon);
                    holder.badge = view.findViewById(R.id.badge);
                    holder.label = view.findViewById(R.id.label);
                    view.setTag(holder);
                } else {
                    holder = (ListItemHolder) view.getTag();
                }

                holder.badge.setVisibility(View.GONE);

                String key = keys[i];
                // cloud icons have a night variant outside of daylight hours
                if (key.equals("c0") || key.equals("c1")) {
                    Calendar cal = Calendar.getInstance();
                    // Sun times use the device location, or the center of the current image
                    // without one.
                    double latitude = currentLocation != null ? currentLocation.getLatitude() : currentImage.centerLat;
                    double longitude = currentLocation != null ? currentLocation.getLongitude() : currentImage.centerLon;
                    double sunrise = WeatherHelper.computeSunTime(cal, latitude, longitude, true);
                    double sunset = WeatherHelper.computeSunTime(cal, latitude, longitude, false);

                    // The current time becomes UTC decimal hours: "14:30" gives 14.5, and the
                    // unpadded "14:5" for 14:05 gives about 14.08. Outside sunrise to sunset the
                    // key gets the suffix n for the night icon.
                    SimpleDateFormat dfm = new SimpleDateFormat("H:m");
                    dfm.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String utcTime = dfm.format(new Date(cal.getTimeInMillis()));

                    try {
                        double hours = (Float.parseFloat(utcTime.split(":")[0]) + (Float.parseFloat(utcTime.split(":")[1]) / 60));
                        if (hours < sunrise || hours > sunset) {
                            key += "n";
                        }
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
                Resources res = getResources();
                Drawable drawable = res.getDrawable(res.getIdentifier("obs_" + key, "drawable", getPackageName()));
                holder.icon.setImageDrawable(drawable);

                // The label uses the key without the night suffix, so day and night share one
                // text.
                holder.label.setText(translate("obs_" + keys[i]));

                return view;
            }
        });
        // Tapping an entry closes this sheet and continues one level down with that key.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dialog.dismiss();
                showObservationInfo(keys[position]);
            }
        });
        dialog.show();
    }

    public void showTime(Calendar time) {
        timeLabel.setText(formatTime(time));
    }

    /**
     * Switches the displayed layer. Alpha is reset even when the license check then stops it;
     * observations need no license. The stored type keeps "hail" while layerType becomes "radar".
     * Frame counts follow the layer: radar kinds 18 past and 12 future, satellite and observations
     * 20 past and none ahead, others the hour step from WeatherHelper. With refresh, the view
     * reloads at once.
     */
    public void setLayer(String name, String type, boolean refresh) {

        resetAlpha();

        if (!type.equals("observations")) {
            if (!ensurePurchased()) {
                return;
            }
        }
        if (googleMap == null) {
            return;
        }

        // Clears the zoom limits of the previous layer, then restores the minimum of 3.
        googleMap.resetMinMaxZoomPreference();
        googleMap.setMinZoomPreference(3);

        if (name == null) {
            name = translate(WeatherHelper.findLayerLabel(type, productType));
        } else {
            name = translate(name);
        }
        layerLabel.setText(name);

        onCameraMoveStarted(-1);

        layerType = type;
        WeatherHelper.currentProduct = "";
        if (layerType.equals("hail")) {
            layerType = "radar";
            hailMode = true;
        } else {
            hailMode = false;
        }
        if (hailMode || layerType.equals("RADARPR") || layerType.equals("radarmerged")) {
            historyCount = 18;
            futureCount = 12;
            selectedIndex = 18;
            timeView.setNumberOfHistoryImages(18);
            timeView.setNumberOfFutureImages(futureCount);
            timeView.reset();
            // Leaving max mode here also clears both times and reloads through toggleMaxDbz.
            if (maxDbzMode) {
                toggleMaxDbz(true);
            }
        } else if (layerType.equals("radar")) {
            WeatherHelper.currentProduct = "";
            historyCount = 18;
            futureCount = 12;
            selectedIndex = 18;
            timeView.setNumberOfHistoryImages(18);
            timeView.setNumberOfFutureImages(futureCount);
            timeView.reset();
        } else if (layerType.equals("sat")) {
            if (maxDbzMode) {
                toggleMaxDbz(true);
            }
            WeatherHelper.currentProduct = "";
            historyCount = 20;
            futureCount = 0;
            selectedIndex = 20;
            timeView.setNumberOfHistoryImages(20);
            timeView.setNumberOfFutureImages(futureCount);
            timeView.reset();
        } else if (layerType.equals("observations")) {
            googleMap.setMaxZoomPreference(12);
            if (maxDbzMode) {
                toggleMaxDbz(true);
            }
            // Observations have no future data, so a selected time later than now is dropped.
            if (selectedTime != null && selectedTime.after(Calendar.getInstance())) {
                selectedTime = null;
            }
            WeatherHelper.currentProduct = "";
            historyCount = 20;
            futureCount = 0;
            selectedIndex = 20;
            timeView.setNumberOfHistoryImages(20);
            timeView.setNumberOfFutureImages(futureCount);
            timeView.reset();
            float zoom = googleMap.getCameraPosition().zoom;
            // Zooms out to at most 6.2 for observations, judged by the zoom of the last camera
            // stop.
            if (lastZoom > 6.2) {
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(6.2f));
            }
        } else {
            setCounts(0, WeatherHelper.getHourStep(""));
        }
        // Clears the download cache so frames of the previous layer are not reused.
        DownloadManager.getInstance().clearCache();

        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("com.acme.pflotsh.selectedtype", type).apply();
        if (googleMap != null && refresh) {
            onCameraIdle();
        }
    }

    /**
     * Two package ids map to fixed subscription ids; any other package appends a fixed suffix to
     * its own id.
     */
    private String getProductId() {
        int productIdResourceId = R.string.PackageId;
        if (getString(productIdResourceId).equals("com.acme.pflotsh.storm_a")) {
            return "com.acme.pflotsh.subscription1y_a";
        } else if (getString(productIdResourceId).equals("com.acme.pflotsh.superhd_a")) {
            return "com.acme.pflotsh.superhd_a.subscription_1y_a";
        }
        return getString(productIdResourceId) + ".subscription1y_a";
    }
}
