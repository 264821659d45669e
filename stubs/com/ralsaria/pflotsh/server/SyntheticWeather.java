/*
 * Part of the replacement weather server (ReplacementServer), which stands in for the outside map-data server
 * (api.kachelmannwetter.com). A synthetic weather field: drifting shower cells, temperature, pressure, wind, clouds,
 * sun and the quantities derived from them, each a function of latitude, longitude and time (hours since the epoch,
 * UTC). It paints the raster tiles, KML bands / isolines and direction or weather-code grids the app decodes.
 */
package com.ralsaria.pflotsh.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

final class SyntheticWeather {
    static final double CELL = 2.0;                          // shower lattice, degrees
    static final double DRIFT_LON = 0.35, DRIFT_LAT = 0.05;   // cell motion, degrees per hour
    // sample() indices
    static final int RAIN = 0, TEMP = 1, DEW = 2, WATER = 3, WIND = 4, GUST = 5, DIR = 6, HUMIDITY = 7, CLOUD = 8,
            SUN = 9, WAVE = 10, PRESSURE = 11, AOT = 12, RADIATION = 13, PM10 = 14, RADAR = 15, HEIGHT = 16, WW = 17;

    // The colour index tables the app matches exactly (radar colour = its index, hail classes, Doppler speed rows).
    static final String[] RADAR_COLORS = ("0,0,0 130,130,130 145,145,145 175,175,175 190,190,190 205,205,205 "
            + "220,220,220 140,230,225 70,238,230 0,246,236 0,226,238 0,206,240 1,190,242 1,175,244 1,160,246 1,140,246 "
            + "1,120,246 1,80,246 0,40,246 0,0,246 0,255,0 0,247,0 0,239,0 0,231,0 0,223,0 0,215,0 0,207,0 0,199,0 0,191,0 "
            + "0,183,0 0,175,0 0,167,0 0,159,0 0,151,0 0,143,0 255,255,0 249,240,0 243,225,0 237,210,0 231,195,0 231,180,0 "
            + "237,164,0 243,148,0 249,132,0 255,116,0 255,100,0 255,80,0 255,60,0 255,40,0 255,20,0 255,0,0 245,0,0 235,0,0 "
            + "225,0,0 215,0,0 205,0,0 194,0,0 183,0,0 171,0,0 158,0,0 255,200,255 244,180,244 232,160,232 221,140,221 "
            + "209,120,209 198,100,198 186,80,186 175,60,175 163,40,163 152,20,152 140,0,140").split(" ");
    static final int[] RADAR_RGB = new int[RADAR_COLORS.length];
    static final int[] HAIL_COLORS = {0x000000, 0x14a03c, 0xffff00, 0xff7800, 0xc800ff};   // none, 0-1, 1-2, 2-4, >4 cm
    static final int[] DOPPLER = parseInts("-115 107 223 241 -112 125 228 239 -108 142 234 237 -104 159 239 235 "
            + "-101 177 245 234 -97 194 250 232 -94 206 255 225 -90 166 255 182 -86 126 255 138 -83 86 255 95 -79 46 255 51 "
            + "-75 7 255 7 -72 0 247 0 -68 0 236 0 -64 0 226 0 -61 0 216 0 -58 0 206 0 -54 0 196 0 -50 0 186 0 -47 0 176 0 "
            + "-43 0 166 0 -40 0 155 0 -36 0 145 0 -32 0 135 0 -29 0 125 0 -25 0 115 0 -21 0 105 0 -18 50 120 50 -14 64 122 64 "
            + "-11 77 124 77 -7 90 126 90 -3 103 128 103 0 117 130 117 4 129 110 119 7 127 97 103 11 125 83 88 14 123 70 73 "
            + "18 121 57 58 22 115 0 0 25 129 0 0 29 143 0 0 32 157 0 0 36 170 0 0 40 184 0 0 43 198 0 0 47 212 0 0 50 226 0 0 "
            + "54 240 0 0 58 254 0 0 61 255 0 54 65 255 0 100 68 255 0 146 72 255 0 193 76 255 0 240 79 255 53 255 "
            + "83 255 87 255 86 255 121 255 90 255 155 255 94 255 189 255 97 255 209 243 101 255 206 214 104 255 203 184 "
            + "108 255 200 155 112 255 197 126 115 255 195 100");
    // weather code, colour of the significant-weather tiles
    static final int[] WW_COLORS = {45, 0xfdf733, 61, 0x43ff43, 63, 0x33c134, 65, 0x008200, 68, 0xffc089, 69, 0xfe973a,
            71, 0x48f0ff, 73, 0x468cff, 75, 0x3668bd, 95, 0xfc5fff, 97, 0xba1abc};

    static {
        for (int i = 0; i < RADAR_COLORS.length; i++) {
            String[] c = RADAR_COLORS[i].split(",");
            RADAR_RGB[i] = Integer.parseInt(c[0]) << 16 | Integer.parseInt(c[1]) << 8 | Integer.parseInt(c[2]);
        }
    }

    static int[] parseInts(String s) {
        String[] p = s.split(" ");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i]);
        return r;
    }

    static long hash(long a, long b) {
        long h = a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL + 0x632BE59BD9B4E019L;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 29)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 32);
    }

    static double frac(long h, int shift) {
        return ((h >>> shift) & 0xFFFF) / 65536.0;
    }

    /** The shower of lattice square (i, j) at the given hour: {lat, lon, radius in degrees, peak mm/h}, or null. */
    static double[] cell(long i, long j, double hours) {
        long h = hash(i, j), g = hash(h, 7);
        if ((h & 1) != 0) return null;
        double life = Math.sin(2 * Math.PI * (hours / (4 + 4 * frac(g, 0)) + frac(h, 4)));   // lives of 2 to 4 hours
        if (life <= 0) return null;
        return new double[]{(j + frac(h, 20)) * CELL + DRIFT_LAT * hours, (i + frac(h, 36)) * CELL + DRIFT_LON * hours,
                0.25 + 0.5 * frac(h, 48), 80 * life * frac(g, 16) * frac(g, 16)};
    }

    /** Showers whose centre lies in the box, each {lat, lon, radius, peak, i, j}. */
    static List<double[]> cells(double w, double s, double e, double n, double hours) {
        List<double[]> out = new ArrayList<>();
        for (long i = (long) Math.floor((w - DRIFT_LON * hours) / CELL); i <= Math.floor((e - DRIFT_LON * hours) / CELL); i++)
            for (long j = (long) Math.floor((s - DRIFT_LAT * hours) / CELL); j <= Math.floor((n - DRIFT_LAT * hours) / CELL); j++) {
                double[] c = cell(i, j, hours);
                if (c != null && c[0] >= s && c[0] <= n && c[1] >= w && c[1] <= e) out.add(new double[]{c[0], c[1], c[2], c[3], i, j});
            }
        return out;
    }

    /** Rain rate in mm/h. */
    static double rain(double lat, double lon, double hours) {
        long i0 = (long) Math.floor((lon - DRIFT_LON * hours) / CELL), j0 = (long) Math.floor((lat - DRIFT_LAT * hours) / CELL);
        double sum = 0, k = Math.cos(Math.toRadians(lat));
        for (long i = i0 - 1; i <= i0 + 1; i++)
            for (long j = j0 - 1; j <= j0 + 1; j++) {
                double[] c = cell(i, j, hours);
                if (c == null) continue;
                double dx = (lon - c[1]) * k, dy = lat - c[0];
                sum += c[3] * Math.exp(-(dx * dx + dy * dy) / (c[2] * c[2]));
            }
        return sum;
    }

    static double pressure(double lat, double lon, double hours) {
        return 1013 + 14 * Math.sin(lat * Math.PI / 18) * Math.cos((lon - DRIFT_LON * hours) * Math.PI / 24)
                + 6 * Math.sin((lat + lon) * Math.PI / 30 + hours / 36);
    }

    static double cloud(double lat, double lon, double hours, double rain) {
        return Math.max(0, Math.min(100, 50 + 45 * Math.sin(lat * 0.5 - lon * 0.4 + hours / 7) + 10 * rain));
    }

    /** Every quantity at one point (see the index constants); units °C, km/h, degrees, %, min/h, m, hPa, W/m², µg/m³. */
    static double[] sample(double lat, double lon, double hours) {
        double[] v = new double[18];
        double r = rain(lat, lon, hours), days = hours / 24;
        double season = Math.cos(2 * Math.PI * (days / 365.25 - 0.55)) * Math.signum(lat) * Math.min(1, Math.abs(lat) / 30);
        double localHour = ((hours + lon / 15) % 24 + 24) % 24;
        v[RAIN] = r;
        v[WATER] = 29 - 0.45 * Math.abs(lat) + 5 * season + 2 * Math.sin(lat * 0.3 + lon * 0.2);
        v[TEMP] = 30 - 0.45 * Math.abs(lat) + 9 * season + 4 * Math.cos(2 * Math.PI * (localHour - 15) / 24)
                + 3 * Math.sin(lat * 0.3 + lon * 0.2 + hours / 24) - 0.08 * r;
        v[CLOUD] = cloud(lat, lon, hours, r);
        v[HUMIDITY] = Math.max(5, Math.min(100, 40 + 0.45 * v[CLOUD] + 2 * r));
        v[DEW] = v[TEMP] - (100 - v[HUMIDITY]) / 5;
        // geostrophic wind from the pressure gradient (low pressure on the left in the north)
        double p = pressure(lat, lon, hours), dpy = (pressure(lat + 0.1, lon, hours) - p) / 0.1;
        double dpx = (pressure(lat, lon + 0.1, hours) - p) / 0.1 / Math.max(0.2, Math.cos(Math.toRadians(lat)));
        double u = -dpy * (lat < 0 ? -1 : 1), vv = dpx * (lat < 0 ? -1 : 1);
        v[PRESSURE] = p;
        v[WIND] = 6 + 14 * Math.hypot(dpx, dpy) + 0.5 * r;
        v[GUST] = v[WIND] * 1.6;
        v[DIR] = (Math.toDegrees(Math.atan2(-u, -vv)) + 360) % 360;
        double dec = Math.toRadians(23.44) * Math.sin(2 * Math.PI * ((days % 365.25) - 81) / 365.25), la = Math.toRadians(lat);
        double sinEl = Math.sin(la) * Math.sin(dec) + Math.cos(la) * Math.cos(dec) * Math.cos(Math.toRadians(15 * (localHour - 12)));
        v[SUN] = sinEl > 0 ? 60 * (1 - v[CLOUD] / 100) : 0;
        v[RADIATION] = Math.max(0, 1000 * sinEl * (1 - 0.7 * v[CLOUD] / 100));
        v[WAVE] = 0.2 + v[WIND] / 25;
        v[AOT] = 0.05 + 0.6 * Math.pow(0.5 + 0.5 * Math.sin(lat * 0.2 + lon * 0.15 + hours / 40), 3);
        v[PM10] = 8 + 40 * Math.pow(0.5 + 0.5 * Math.sin(lat * 0.9 + lon * 0.7 + hours / 10), 2);
        v[RADAR] = rainIndex(r);
        v[WW] = weatherCode(r, v[TEMP], v[HUMIDITY]);
        return v;
    }

    /** Radar colour index of a rain rate (about 15 indices per decade, 1 mm/h at 25); 0 is dry. */
    static int rainIndex(double r) {
        return r < 0.1 ? 0 : (int) Math.max(9, Math.min(70, Math.round(25 + 15 * Math.log10(r))));
    }

    static int weatherCode(double r, double t, double rh) {
        if (r < 0.1) return rh > 97 ? 45 : 0;
        if (t < 0) return r < 1 ? 71 : r < 4 ? 73 : 75;
        if (t < 2) return r < 2 ? 68 : 69;
        if (r > 15 && t > 12) return r < 40 ? 95 : 97;
        return r < 1 ? 61 : r < 4 ? 63 : 65;
    }

    /** Legend of a layer code: {sample index, top of the first band, band width, band count}. */
    static double[] bands(String k) {
        if (k.startsWith("TMPWAT")) return new double[]{WATER, 0, 2, 17};
        if (k.startsWith("DPT") || k.startsWith("TW2m")) return new double[]{DEW, -28, 2, 35};
        if (k.startsWith("TMP") || k.startsWith("Tsfc") || k.startsWith("Sat")) return new double[]{TEMP, -28, 2, 35};
        if (k.startsWith("meanwind") || k.startsWith("wind") || k.startsWith("jkwind")) return new double[]{WIND, 10, 10, 15};
        if (k.startsWith("GUST")) return new double[]{GUST, 10, 10, 18};
        if (k.startsWith("RH")) return new double[]{HUMIDITY, 10, 10, 10};
        if (k.startsWith("SIGWAVE")) return new double[]{WAVE, 0.5, 0.5, 16};
        if (k.startsWith("SUNSD") || k.startsWith("sunminutes")) return new double[]{SUN, 10, 10, 6};
        if (k.equals("baseDBZ") || k.equals("maxDBZ")) return new double[]{RADAR, 5, 5, 14};
        if (k.startsWith("PRMSL")) return new double[]{PRESSURE, 972, 4, 20};
        if (k.startsWith("HGT") && k.endsWith("mb")) {
            double base = Math.round(44330 * (1 - Math.pow(Integer.parseInt(k.replaceAll("\\D", "")) / 1013.25, 0.1903)) / 40) * 40;
            return new double[]{HEIGHT, base - 200, 40, 11};
        }
        if (k.startsWith("TOTPREC") || k.startsWith("prec") || k.startsWith("snowprec") || k.startsWith("SNOL") || k.startsWith("PWAT"))
            return new double[]{RAIN, 0.1, -1, 9};
        if (k.startsWith("AOT")) return new double[]{AOT, 0.1, 0.1, 10};
        return new double[]{CLOUD, 10, 10, 10};   // cloud layers (…Csfc100) and other percentages
    }

    static final double[] RAIN_TOPS = {0.1, 0.5, 1, 2, 5, 10, 20, 50, 100};

    static double top(double[] b, int i) {
        return b[2] < 0 ? RAIN_TOPS[i] : b[1] + i * b[2];
    }

    static double value(double[] b, double lat, double lon, double hours) {
        double[] v = sample(lat, lon, hours);
        if (b[0] == HEIGHT) return b[1] + 200 + 8 * (v[PRESSURE] - 1013);
        return v[(int) b[0]];
    }

    static int band(double[] b, double v) {
        for (int i = 0; i < (int) b[3] - 1; i++) if (v <= top(b, i)) return i;
        return (int) b[3] - 1;
    }

    static String num(double v) {
        return String.format(Locale.US, "%.4f", v);
    }

    /** KML colour (aabbggrr, lowercase) of band i of n: the radar colour for radar keys, else blue to red. */
    static String kmlColor(double[] b, int i) {
        int rgb = b[0] == RADAR ? RADAR_RGB[(int) top(b, i)] : java.awt.Color.HSBtoRGB((float) (0.7 * (1 - i / Math.max(1.0, b[3] - 1))), 0.8f, 1f);
        return String.format("b0%02x%02x%02x", rgb & 255, (rgb >> 8) & 255, (rgb >> 16) & 255);
    }

    /** Band polygons (rows of equal-band cells) or, for lines, isoline segments of the layer over the box. */
    static String kml(String key, boolean lines, double w, double s, double e, double n, double hours) {
        double[] b = bands(key);
        int nx = 40, ny = (int) Math.max(8, Math.min(60, Math.round(40 * (n - s) / (e - w))));
        double dx = (e - w) / nx, dy = (n - s) / ny;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
        if (lines) {
            sb.append("<Style id=\"iso\"><LineStyle><color>ff404040</color><width>1</width></LineStyle></Style>\n");
            double[][] v = new double[ny + 1][nx + 1];
            for (int r = 0; r <= ny; r++) for (int c = 0; c <= nx; c++) v[r][c] = value(b, s + r * dy, w + c * dx, hours);
            for (int i = 0; i < (int) b[3]; i++) {
                double level = top(b, i);
                for (int r = 0; r < ny; r++)
                    for (int c = 0; c < nx; c++) {
                        // corners SW, SE, NE, NW; a point where the level crosses each edge
                        double[] lat = {s + r * dy, s + r * dy, s + (r + 1) * dy, s + (r + 1) * dy};
                        double[] lon = {w + c * dx, w + (c + 1) * dx, w + (c + 1) * dx, w + c * dx};
                        double[] val = {v[r][c], v[r][c + 1], v[r + 1][c + 1], v[r + 1][c]};
                        List<String> pts = new ArrayList<>();
                        for (int k = 0; k < 4; k++) {
                            int m = (k + 1) % 4;
                            if ((val[k] > level) == (val[m] > level)) continue;
                            double f = (level - val[k]) / (val[m] - val[k]);
                            pts.add(num(lon[k] + f * (lon[m] - lon[k])) + "," + num(lat[k] + f * (lat[m] - lat[k])));
                        }
                        for (int k = 0; k + 1 < pts.size(); k += 2)
                            sb.append("<Placemark><styleUrl>#iso</styleUrl><name>").append(level).append(" to ").append(level)
                                    .append("</name><LineString><coordinates>").append(pts.get(k)).append(' ').append(pts.get(k + 1))
                                    .append("</coordinates></LineString></Placemark>\n");
                    }
            }
        } else {
            for (int i = 0; i < (int) b[3]; i++)
                sb.append("<Style id=\"b").append(i).append("\"><PolyStyle><color>").append(kmlColor(b, i)).append("</color></PolyStyle></Style>\n");
            for (int r = 0; r < ny; r++) {
                int[] cls = new int[nx];
                for (int c = 0; c < nx; c++) cls[c] = band(b, value(b, s + (r + 0.5) * dy, w + (c + 0.5) * dx, hours));
                for (int c0 = 0, c1; c0 < nx; c0 = c1) {
                    for (c1 = c0 + 1; c1 < nx && cls[c1] == cls[c0]; c1++) ;
                    int i = cls[c0];
                    String legend = i == 0 ? top(b, 0) + " to " + top(b, 0) : top(b, i - 1) + " to " + top(b, i);
                    String sw = num(w + c0 * dx) + "," + num(s + r * dy), nw = num(w + c0 * dx) + "," + num(s + (r + 1) * dy);
                    sb.append("<Placemark><styleUrl>#b").append(i).append("</styleUrl><name>").append(legend)
                            .append("</name><Polygon><outerBoundaryIs><LinearRing><coordinates>").append(sw).append(' ')
                            .append(num(w + c1 * dx)).append(',').append(num(s + r * dy)).append(' ')
                            .append(num(w + c1 * dx)).append(',').append(num(s + (r + 1) * dy)).append(' ').append(nw).append(' ').append(sw)
                            .append("</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n");
                }
            }
        }
        return sb.append("</Document></kml>\n").toString();
    }

    /** Grid JSON: wind or wave direction in degrees, or the weather code for WW… / WIWW… layers; row 0 is the south edge. */
    static String grid(String key, double w, double s, double e, double n, double hours) {
        int nx = 40, ny = (int) Math.max(1, Math.round(nx * (n - s) / (e - w)));
        double xres = (e - w) / nx, yres = (n - s) / ny;
        int index = key.startsWith("WW") || key.startsWith("WIWW") ? WW : DIR;
        StringBuilder sb = new StringBuilder("{\"map_maxlat\":").append(n).append(",\"map_minlon\":").append(w)
                .append(",\"map_xres\":").append(xres).append(",\"map_yres\":").append(yres).append(",\"map_xpoints\":").append(nx + 1)
                .append(",\"map_ypoints\":").append(ny + 1).append(",\"data\":[");
        for (int r = 0; r <= ny; r++)
            for (int c = 0; c <= nx; c++)
                sb.append(r + c > 0 ? "," : "").append(String.format(Locale.US, "%.1f", sample(s + r * yres, w + c * xres, hours)[index]));
        return sb.append("]}").toString();
    }

    /**
     * A 512×512 plate-carrée tile (z, x, y: 2^(z+1) columns from -180 east, 2^z rows from +90 south) as PNG.
     * kind: radar, hail, doppler (site = {lat, lon}), significant or sat.
     */
    static byte[] tile(String kind, double[] site, int z, int x, int y, double hours) throws IOException {
        double a = 360.0 / (1L << (z + 1));
        BufferedImage img = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < 512; py++) {
            double lat = 90 - (y + (py + 0.5) / 512) * a;
            for (int px = 0; px < 512; px++) {
                double lon = -180 + (x + (px + 0.5) / 512) * a;
                img.setRGB(px, py, pixel(kind, site, lat, lon, hours));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static int pixel(String kind, double[] site, double lat, double lon, double hours) {
        switch (kind) {
            case "radar":
                if (Math.abs(lat) > 72) return 0xffaaaaaa;   // out of range
                return 0xff000000 | RADAR_RGB[rainIndex(rain(lat, lon, hours))];
            case "hail":
                double r = rain(lat, lon, hours);
                return 0xff000000 | HAIL_COLORS[r < 20 ? 0 : r < 35 ? 1 : r < 50 ? 2 : r < 65 ? 3 : 4];
            case "doppler": {
                double k = Math.cos(Math.toRadians(lat)), dx = (lon - site[1]) * k, dy = lat - site[0];
                if (Math.hypot(dx, dy) > 1.35) return 0;     // beyond ~150 km from the site
                double[] v = sample(lat, lon, hours);
                double to = Math.toRadians(v[DIR] + 180), radial = v[WIND] * (Math.sin(to) * dx + Math.cos(to) * dy) / Math.max(1e-6, Math.hypot(dx, dy));
                int best = 0;
                for (int j = 0; j < DOPPLER.length; j += 4) if (Math.abs(DOPPLER[j] - radial) < Math.abs(DOPPLER[best] - radial)) best = j;
                return 0xff000000 | DOPPLER[best + 1] << 16 | DOPPLER[best + 2] << 8 | DOPPLER[best + 3];
            }
            case "significant": {
                double[] v = sample(lat, lon, hours);
                for (int j = 0; j < WW_COLORS.length; j += 2) if (WW_COLORS[j] == (int) v[WW]) return 0xff000000 | WW_COLORS[j + 1];
                return 0xff000000;
            }
            default:   // sat: clouds as white of their cover, clear sky transparent
                return (int) (cloud(lat, lon, hours, rain(lat, lon, hours)) * 2.3) << 24 | 0xf0f0f0;
        }
    }
}
