/*
 * Plain data holder for one map layer: its kind, title, legend text and legend info, and optional
 * collaborators such as an overlay callback, summary, data source or storm detail, set according
 * to the kind.
 */
package com.ralsaria.pflotsh.library_a;

import com.ralsaria.pflotsh.library_a.summary.SummaryUtils;

public class LayerItem {
    public enum LayerType  {IMAGE, GRID, LIGHTNING, KML, KML2, KMLPOLYLINES, STORM, FLOOD, TROPICAL_STORM, STRING,
        VARIANTS, SUMMARY, PRECIPITATIONPROPABILITY, MEASUREMENTS, MEASUREMENTS_HISTORY, AIRPOLLUTIONMEASUREMENTS, AIRPOLLUTIONMEASUREMENTS_HISTORY, REPORT};
    public LayerType type;
    public String title, legend;
    public LegendInfo legendInfo;
    public int index;
    public DownloadManager.PolygonCallback overlay;
    public SummaryUtils summary;
    public SummaryDelegate summaryDelegate;
    public DataListener source;
    public StormDetailActivity stormDetail;
}
