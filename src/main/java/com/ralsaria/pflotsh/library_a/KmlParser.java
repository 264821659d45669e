/*
 * Pulls polygons out of KML bytes by plain substring search rather than XML parsing. The fields
 * data, length and pos form one cursor: each successful seek moves pos just past its match, and
 * readUntil returns the text it skipped. parsePolygons first maps each Style id to its colour
 * string. It then reads styleUrl, name and coordinates from every Placemark into a Polygon,
 * returning what it has collected so far when an expected tag is absent.
 */
package com.ralsaria.pflotsh.library_a;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KmlParser {
	final String tag = "KMLParser";
	byte[] data;
	int pos, length;
	
	/**
	 * Returns the bytes from the current pos up to the start of needle and leaves pos after it;
	 * pos at abc" with needle " gives count 4-0-1 = 3, "abc". Gives "" when needle is absent or
	 * the range is invalid.
	 */
	public String readUntil(String needle) {
		int posStart = pos;
		if (!seek(needle, 100000)) { Log.v(tag, "*** Not found in KML: "+needle); return ""; }
		int count = pos-posStart-needle.length();
		if (count < 0 || posStart+count >= length) { Log.v(tag, "*** Invalid range in KML: "+needle); return ""; }
		return new String(data, posStart, count);
	}
	/**
	 * Compares each byte with the needle's chars from pos on; on a match pos moves past it,
	 * otherwise pos is unchanged and false is returned.
	 */
	public boolean seek(String needle, int length_) {
		int needleLen = needle.length();
		for (int i = pos; i < length; i++) {
			for (int j = 0; ; j++) {
				if (data[i+j] != needle.charAt(j)) { break; }
				if (j == needleLen-1) {
					pos = i+needleLen;
					return true;
					}
			}
		}
		return false;
	}

	/**
	 * Reads two hex digits, with lowercase letters, as a 0..1 value, e.g. "80" gives 128/255 ≈
	 * 0.502.
	 */
	public float parseHexComponent(String colorHex, int pos) {
		char c= colorHex.charAt(pos);
		int r=(c>='a'? c-'a'+10:c-'0')*16;
		c= colorHex.charAt(pos+1);
		r+=c>='a'? c-'a'+10:c-'0';
		return (float)(r/255.0);
		}
	
	public ArrayList<Polygon> parsePolygons(byte[] data_) {
		if (data_ == null) { return null; }
		data = data_;
		length = data.length;
		pos = 0;
		ArrayList<Polygon> polygons = new ArrayList<>();
		Map<String, String> colors = new HashMap<String, String>();
		boolean styleFound = seek("<Style", 10000);
		if (!styleFound) { Log.v(tag, "*** Style not found in KML"); return polygons; }
		for (; styleFound; styleFound = seek("<Style", 200)) {
			// Skips to just past the opening quote of the id attribute, so readUntil returns the
			// id text.
			seek("\"", 20);
			String id = readUntil("\"");
			if (!(seek("<PolyStyle>", 100) || seek("<LineStyle>", 100))) { Log.v(tag, "*** PolyStyle not found in KML"); return polygons; }
			if (!seek("<color>", 100)) { Log.v(tag, "*** Color not found in KML"); return polygons; }
			String color = readUntil("<");
			colors.put(id, color);
			}
		for (boolean placemarkFound = seek("<Placemark", 5000); placemarkFound; placemarkFound = seek("<Placemark", 5000)) {
			if (!seek("<styleUrl>", 100)) { Log.v(tag, "*** <styleUrl> not found in KML"); return polygons; }
			pos += 1; // skip the first character of the style reference
			String styleId = readUntil("<");
			if (!seek("<name>", 200)) { Log.v(tag, "*** <name> not found in KML"); return polygons; }
			String name = readUntil("</name>");
			if (!seek("<coordinates>", 200)) { Log.v(tag, "*** <coodinates> not found in KML"); return polygons; }
			// Tokens are lon,lat[,alt] separated by spaces; tokens of four characters or fewer are
			// skipped, and this first pass sizes the arrays.
			String coordinateTokens[] = readUntil("</co").split(" ");
			int count = 0;
			for (String s : coordinateTokens) { if (s.length() > 4) { count++; }}
			Polygon poly = new Polygon();
			poly.legend = name;
			poly.lat = new float[count];
			poly.lon = new float[count];
			int i = 0;
			for (String s : coordinateTokens) {
				if (s.length() < 5) { continue; }
				String coords[] = s.split(",");
				if (coords.length < 2) { Log.e(tag, "Cords length < 2"); continue; }
				try {
					float lat = Float.parseFloat(coords[1]);
					// Latitude is clamped to ±89.9 and longitude wrapped into -180..180, e.g. 190
					// becomes -170.
					if (lat >= 90) { lat = 89.9f; }
					if (lat <= -90) { lat = -89.9f; }
					float lon = Float.parseFloat(coords[0]);
					while (lon<-180) { lon += 360; }
					while (lon>180) { lon -= 360; }
					poly.lat[i] = lat;
					poly.lon[i] = lon;
					i = i+1;
					if (lat > poly.north) { poly.north = lat; }
					if (lat < poly.south) { poly.south = lat; }
					if (lon > poly.east) { poly.east = lon; }
					if (lon < poly.west) { poly.west = lon; }
				} catch (Exception e) {
					Log.e(tag, "Number format exception for "+s);
					// A bad number stops this polygon's parsing; later slots keep their default 0.
					break;
				}
			}
			String colorHex = colors.get(styleId);
			if (colorHex != null) {
				// KML colours are aabbggrr, so offset 6 is red, 4 green and 2 blue.
				poly.red = parseHexComponent(colorHex, 6);
				poly.green = parseHexComponent(colorHex, 4);
				poly.blue = parseHexComponent(colorHex, 2);
				poly.rgb = colorHex;
				}
			polygons.add(poly);
			}
		return polygons;
		}

}
