/*
 * Downloads and parses one LayerItem request on its own thread and reports the outcome to a
 * DownloadManager callback. run picks the path from request.type: IMAGE fetches raw bytes, REPORT
 * posts form data and parses the reply as observations, and the KML types fetch bytes and parse
 * polygons. Every other type fetches text and turns it into model objects with Gson. request.title
 * holds the URL or, for REPORT, the form body. Failures mostly end in onRequestFailed or
 * onImageFailed, though some paths pass null or empty results to the success callbacks instead.
 */
package com.ralsaria.pflotsh.library_a;

import android.util.Base64;
import android.util.Log;

import com.ralsaria.pflotsh.library_a.summary.PrecipitationProbability;
import com.ralsaria.pflotsh.library_a.summary.SummaryValue2;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

//Downloads a text file or image
class DataLoaderThread extends Thread {
    //URL to a text file and an image
    private LayerItem request;

    /**
     * Receives every result. Its methods are called from run, so they run on this thread when it
     * is started with start(), not on the UI thread.
     */
    private DownloadManager callback;
    private String tag = "DownloadAndParseThread";

    DataLoaderThread(DownloadManager mCallback, LayerItem mRequest) {
        callback = mCallback;
        request = mRequest;

        // Built only while the static authHeader is still null, so the first instance sets it for
        // all later ones. If encoding fails, it stays null and the next instance tries again.
        if (authHeader == null) {
            try {
                String auth = "YOUR_USERNAME:" + "YOUR_PASSWORD";
                authHeader = Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (Exception e) {
                Log.e(tag, "Unsupported Encoding");
            }
        }

    }

    /**
     * Returns the whole body as one string, or null when the status is 400 or above or any
     * exception occurs. Lines are joined with no separator, except for STRING requests, which keep
     * a newline after each line.
     */
    private String downloadText(String url) {
        DebugLog.debug(tag, "Start Download: " + url);
        BufferedInputStream in = null;
        StringBuilder response = new StringBuilder();
        int responseCode;
        String line;
        String result = null;
        HttpURLConnection connection;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(true);
            // This method encodes the Basic credentials inline rather than using the static
            // authHeader.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("YOUR_USERNAME:YOUR_PASSWORD".getBytes("UTF-8"), Base64.NO_WRAP));
            // Referer carries DownloadManager.sha256Hex of the URL with a fixed prefix, computed
            // for each request.
            connection.setRequestProperty("Referer", DownloadManager.sha256Hex("Weatherapp-" + url));
            // Only the connect phase is limited to 1000 ms. No read timeout is set, so a stalled
            // body read can block this thread.
            connection.setConnectTimeout(1000);
            connection.connect();
            responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                DebugLog.error(tag, "Errorcode = " + responseCode + " for url: " + url);
                connection.disconnect();
                return null;
            }
            in = new BufferedInputStream(
                    connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            while ((line = reader.readLine()) != null) {
                response.append(line);
                if (request.type == LayerItem.LayerType.STRING) {
                    response.append("\n");
                }
            }
            result = response.toString();
            connection.disconnect();
        } catch (OutOfMemoryError err) {
            // On OutOfMemoryError the DownloadManager cache is cleared and null is returned, so
            // the caller sees a failed download.
            Log.e(tag, "Out Of Memory Error");
            DownloadManager.getInstance().clearCache();
        } catch (Exception e) {
            Log.e(tag, "Exception , Something went wrong!");
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.i(tag, "Error closing InputStream");
                }
            }
        }
        DebugLog.debug(tag, "Download finished: " + url);
        return result;
    }

    /**
     * A null or empty reply still reaches the callback, as an empty array. A reply whose "result"
     * is not an array only gives back its slot; the user is told on screen instead.
     */
    private void parseObservations(String result) {
        Log.v(tag, "Start parsing observations");
        if (result == null || result.equals("")) {
            callback.onObservationsLoaded(request, new Observation[0]);
        } else {
            JsonObject rootOBJ = new JsonParser().parse(result).getAsJsonObject();
            JsonElement array = rootOBJ.get("result");
            Observation[] observations;
            if (array != null && array.isJsonArray()) {
                Gson gson = new Gson();
                // Gson maps each array element onto an Observation; an empty array gives a
                // zero-length result.
                observations = gson.fromJson(array, Observation[].class);
                callback.onObservationsLoaded(request, observations);
            } else {
                if (array != null) {
                    Log.v(tag,"Reported with result: "+array);
                } else {
                    Log.e(tag, "No result: " + result);
                }
                // showDataUnavailable touches the UI, so it is posted to the activity's UI thread
                // while this thread goes on to report the failure.
                request.source.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        request.source.activity.showDataUnavailable("observation","observations",true);
                    }
                });
                callback.onRequestFailed(request);
            }
        }
    }
    /**
     * Looks up only the four fixed keys in the root object. A missing key is left out of the map,
     * and a root that is not an object still sends an empty map to onSummariesLoaded.
     */
    private void parseWeatherModels(String result) {
        Log.v(tag, "Start parsing weather models");
        String[] modelIds = new String[]{"models1", "models2", "models3", "common"};
        JsonElement elem = new JsonParser().parse(result);
        SummaryValue2[] summaryVals;
        HashMap<String,SummaryValue2[]> models = new HashMap<>();
        if (elem.isJsonObject()) {
            JsonElement model;
            JsonObject jsonModels = elem.getAsJsonObject();
            for (String modelId : modelIds) {
                model = jsonModels.get(modelId);
                if (model != null) {
                    Log.v(tag,modelId+" found");
                    summaryVals = new Gson().fromJson(model, SummaryValue2[].class);
                    Log.v(tag,modelId+" parsed");
                    models.put(modelId,summaryVals);
                }
            }
        }
        Log.v(tag,"Weather Models parsed");
        callback.onSummariesLoaded(request,models);
    }

    /**
     * Posts formData as a URL-encoded form body. Returns the reply with lines joined without
     * separators, or null on a status of 400 or above or on any exception.
     */
    private String postReports(String formData) {
        Log.v(tag, "Send/Receive reports");
        HttpURLConnection connection;
        BufferedInputStream in = null;
        StringBuilder response = new StringBuilder();
        int responseCode;
        String line;
        String result = null;

        try {
            String postAddress = "https://reports.example/";

                connection = (HttpURLConnection) new URL(postAddress).openConnection();
                connection.setRequestMethod("POST");
                connection.setUseCaches(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", "" + formData.length());
                connection.setConnectTimeout(1000);
                // The body is written before connect(). Opening the output stream already starts
                // the request, so the later connect() has no further effect.
                try(OutputStream os = connection.getOutputStream()) {
                    byte[] input = formData.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }
                connection.connect();
                responseCode = connection.getResponseCode();
                if (responseCode >= 400) {
                    DebugLog.error(tag, "Errorcode = " + responseCode + " for url: " + postAddress);
                    connection.disconnect();
                    return null;
                }
                in = new BufferedInputStream(
                        connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                result = response.toString();
                connection.disconnect();

        } catch (OutOfMemoryError err) {
            Log.e(tag, "Out Of Memory Error");
            DownloadManager.getInstance().clearCache();
        } catch (Exception e) {
            Log.e(tag, "Exception , Something went wrong!");
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.i(tag, "Error closing InputStream");
                }
            }
        }

        DebugLog.debug(tag, "Download finished: https://reports.example/"+" Result: "+result);
        return result;
    }



    /**
     * Shared by every instance and set once in the constructor; only downloadBytes uses it.
     */
    private static String authHeader;

    /**
     * Reads the body in 1 KB chunks until read returns -1 (or 0) and returns the collected bytes.
     * IOException is declared, but a non-200 status throws inside the try and is caught there, so
     * the method returns null instead. Only building the URL or opening the connection can throw
     * out of it.
     */
    public byte[] downloadBytes(String url) throws IOException {
        DebugLog.debug(tag, "Starting to get URL Bytes: " + url);

        // get URL content
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setUseCaches(true);
        conn.setRequestProperty("Authorization", "Basic " + authHeader);
        conn.setRequestProperty("Referer", DownloadManager.sha256Hex("Weatherapp-" + url));
        conn.setRequestProperty("Connection", "Keep-Alive");
        ByteArrayOutputStream bos = null;
        BufferedInputStream in = null;
        try {
            bos = new ByteArrayOutputStream();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(conn.getResponseMessage() + ": with " + url);

            // read bytes to the buffer
            in = new BufferedInputStream(conn.getInputStream());
            byte[] buffer = new byte[1024];
            while (true) {
                int bytesRead = in.read(buffer);
                if (bytesRead <= 0)
                    break;
                bos.write(buffer, 0, bytesRead);
            }

            bos.close();
            DebugLog.debug(tag, "Finished Downloading: " + url);
            // return the downloaded bytes
            return bos.toByteArray();
        } catch (Exception e) {
            DebugLog.error(tag, "Exception: " + e.getLocalizedMessage());
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Log.i(tag, "Error closing OutputStream");
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.i(tag, "Error closing InputStream");
                }
            }
        }
        return null;
    }


    @Override
    public void run() {
        //Called automatically when Thread started.
        if (request == null) return;
        //Start downloading and parsing data
        if (request.type == LayerItem.LayerType.IMAGE) {
            try{
                byte[] imageBytes = downloadBytes(request.title);
                // A download that returns null, such as a non-200 reply, still goes to
                // onImageLoaded with null bytes. onImageFailed is reached only when an exception
                // leaves downloadBytes or the callback.
                callback.onImageLoaded(request, imageBytes);
            } catch (Exception e) {
                if(e.getLocalizedMessage()!=null) Log.e(tag, e.getLocalizedMessage());
                e.printStackTrace();
                callback.onImageFailed(request);
            }
        } else if(request.type == LayerItem.LayerType.REPORT) {
            // For REPORT, title holds the form data, and parseObservations turns a null or empty
            // reply into an empty observations array.
            String result = postReports(request.title);
                parseObservations(result);
        } else if (request.type == LayerItem.LayerType.KML || request.type == LayerItem.LayerType.KML2 || request.type ==LayerItem.LayerType.KMLPOLYLINES) {
            try{
                // A parser or callback exception in this branch ends in onRequestFailed.
                byte[] kmlBytes = downloadBytes(request.title);

                Log.v(tag, "Started parsing kml-polygons");
                KmlParser parser = new KmlParser();
                ArrayList<Polygon> result = parser.parsePolygons(kmlBytes);
                Log.v(tag, "Finished parsing kml-polygons");

                callback.onPolygonsLoaded(request, result);
            } catch (Exception e) {
                if(e.getLocalizedMessage()!=null) Log.e(tag, e.getLocalizedMessage());
                e.printStackTrace();
                callback.onRequestFailed(request);
            }
        } else {
            try {
                String result = downloadText(request.title);

                // Gson.fromJson returns null when result is null, so a failed download reaches the
                // callbacks of the plain Gson cases as null. Any exception thrown in a case goes
                // to onRequestFailed instead.
                Gson gson = new Gson();


                    switch (request.type) {
                        case GRID:
                            DebugLog.debug(tag, "Started parsing grid");
                            Grid grid = gson.fromJson(result, Grid.class);
                            // Longitudes over 180 are moved into the -180..180 form: a west edge
                            // of 350 becomes -10.
                            if(grid!=null && grid.west>180) {
                                grid.west = grid.west-360;
                            }
                            DebugLog.debug(tag, "Finished parsing grid");
                            callback.onGridLoaded(request, grid);
                            return;
                        case MEASUREMENTS:
                            DebugLog.debug(tag, "Start parsing Measurements");
                            // The measurements are the array under the key obslist in the root
                            // object.
                            JsonObject rootOBJ = new JsonParser().parse(result).getAsJsonObject();
                            JsonElement array = rootOBJ.get("obslist");
                            Measurement[] measurements = gson.fromJson(array, Measurement[].class);
                            DebugLog.debug(tag, "Finished parsing Measurements");
                            callback.onMeasurementsLoaded(request, measurements);
                            return;
                        case AIRPOLLUTIONMEASUREMENTS:
                            DebugLog.debug(tag, "Start parsing Airpollutionmeasurements");
                            // Rewrites the text so each v value becomes an object keyed PM10
                            // before it is parsed. Example: {"v":12},{"v":15}]} becomes {"v": {
                            // PM10:12}},{"v": { PM10:15}}]}. This relies on v being a plain value
                            // that is the last field of each element, because every }, and }]} in
                            // the text is rewritten.
                            result = result.replace("\"v\":", "\"v\": { PM10:");
                            result = result.replace("},", "}},");
                            result = result.replace("}]}", "}}]}");
                            JsonObject rootOBJ2 = new JsonParser().parse(result).getAsJsonObject();
                            JsonElement array2 = rootOBJ2.get("obslist");
                            AirPollutionMeasurement[] airPollutionMeasurements = gson.fromJson(array2, AirPollutionMeasurement[].class);
                            DebugLog.debug(tag, "Finished parsing Airpollutionmeasurements");
                            callback.onAirPollutionLoaded(request, airPollutionMeasurements);
                            return;
                        case MEASUREMENTS_HISTORY:
                            DebugLog.debug(tag, "Start parsing Measurement History");
                            JsonObject rootOBJ3 = new JsonParser().parse(result).getAsJsonObject();
                            // History replies carry their values under data rather than obslist.
                            JsonElement array3 = rootOBJ3.get("data");
                            MeasurementValues[] measurementvalues = gson.fromJson(array3, MeasurementValues[].class);
                            callback.onMeasurementValuesLoaded(request, measurementvalues);
                            return;
                        case AIRPOLLUTIONMEASUREMENTS_HISTORY:
                            DebugLog.debug(tag, "Start parsing Air Pollution Measurement History");
                            JsonObject rootOBJ4 = new JsonParser().parse(result).getAsJsonObject();
                            JsonElement array4 = rootOBJ4.get("data");
                            MeasurementValues[] airPollutionHistory = gson.fromJson(array4, MeasurementValues[].class);
                            // Parsed into the same MeasurementValues type as the plain history,
                            // but sent to a separate callback.
                            callback.onMeasurementValuesHistoryLoaded(request, airPollutionHistory);
                            return;
                        case TROPICAL_STORM:
                            DebugLog.debug(tag, "Start parsing TropicalStorms");
                            TropicalStorm[] tropicalstorms = gson.fromJson(result, TropicalStorm[].class);
                            DebugLog.debug(tag, "Finished parsing Tropicalstorms");
                            callback.onTropicalStormsLoaded(request, tropicalstorms);
                            return;
                        case LIGHTNING:
                            DebugLog.debug(tag, "Start parsing lightnings");
                            Lightning[] lightnings = gson.fromJson(result, Lightning[].class);
                            DebugLog.debug(tag, "Finished parsing lightnings");
                            callback.onLightningsLoaded(request, lightnings);
                            return;
                        case FLOOD:
                            DebugLog.debug(tag, "Start parsing floods");
                            Flood[] floods = gson.fromJson(result, Flood[].class);
                            DebugLog.debug(tag, "Finished parsing floods");
                            callback.onFloodsLoaded(request, floods);
                            return;
                        case STORM:
                            DebugLog.debug(tag, "Start parsing storms");
                            Storm[] storms = gson.fromJson(result, Storm[].class);
                            DebugLog.debug(tag, "Finished parsing storms");
                            callback.onStormsLoaded(request, storms);
                            return;
                        case SUMMARY:
                            Log.v(tag, "Summary downloaded");
                            // parseWeatherModels reports through onSummariesLoaded itself.
                            parseWeatherModels(result);
                            return;
                        case PRECIPITATIONPROPABILITY:
                            Log.v(tag, "Precipitation probability downlaoded");
                            PrecipitationProbability precipitationprobability = gson.fromJson(result, PrecipitationProbability.class);
                            callback.onPrecipitationProbabilityLoaded(request, precipitationprobability);
                            return;
                        case STRING:
                            // STRING results are passed on unparsed, with the newlines that
                            // downloadText keeps for this type.
                            callback.onReportLoaded(request, result);
                            return;
                        case VARIANTS:
                            Log.v(tag, "Variants downloaded");
                            Variants variants = gson.fromJson(result, Variants.class);
                            Log.v(tag, "Finished parsing variants");
                            callback.onVariantsLoaded(request, variants);
                            return;
                        // IMAGE requests take the first branch of run, so this case is not reached
                        // from there.
                        case IMAGE:
                            Log.e(tag, "Should not be here ... Image where KMLs should be");
                            return;
                    }
                    // add additional parsed types here

            } catch (Exception e) {
                Log.e(tag, "Exception: " + e.getLocalizedMessage());
                e.printStackTrace();
                // Any exception from a parse step or a callback reports the request as failed and
                // ends the thread.
                callback.onRequestFailed(request);
                return;
            }
            // Reached only for a request type with no case above, since every case returns. No
            // callback is made then.
            Log.e(tag, "Should not be here ... End of function");
        }
    }

}
