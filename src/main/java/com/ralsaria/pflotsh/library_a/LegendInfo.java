package com.ralsaria.pflotsh.library_a;

/**
 * Receives a text download requested through DownloadManager.requestString.
 */
public interface LegendInfo {
    void onStringLoaded(LayerItem item, String body);
}
