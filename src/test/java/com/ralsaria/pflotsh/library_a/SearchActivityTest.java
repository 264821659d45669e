/*
 * Robolectric tests of the place search screen. Typing into searchView fills place_list, picking a
 * row finishes with RESULT_OK and the place's coordinates, and the pick is saved to a JSON history
 * under KEY in the default SharedPreferences. The helpers start the activity, set the query, click
 * a row, seed the history and read back the saved names. The tests cover a single match with its
 * region line, the 20 most populous matches for a three-letter query, a match found by
 * another-language name, and how the history is capped and ordered.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * The key under which the activity keeps its history, a JSON array of objects with name,
     * latitude and longitude.
     */
    private static final String KEY = "com.ralsaria.pflotsh.placeshistorypreference";

    private static SearchActivity start() {
        return Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
    }

    /**
     * Passing false as the submit flag only changes the query text, so the list updates through
     * the text-change path rather than a submit.
     */
    private static ListView type(SearchActivity activity, String text) {
        activity.searchView.setQuery(text, false);
        return activity.findViewById(R.id.place_list);
    }

    private static void pick(ListView list, int position) {
        // A row built with a null convertView stands in as the clicked view, with id 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /**
     * Each place gets latitude 10 + i and longitude 20 + i, and i goes up after the longitude is
     * set, so "A" gets 10/20 and "B" gets 11/21.
     */
    private static String history(String... names) {
        JsonArray array = new JsonArray();
        double i = 0;
        for (String name : names) {
            JsonObject place = new JsonObject();
            place.addProperty("name", name);
            place.addProperty("latitude", 10 + i);
            place.addProperty("longitude", 20 + i++);
            array.add(place);
        }
        return array.toString();
    }

    /**
     * A missing entry is read as "[]", which gives an empty string; names are joined by spaces,
     * and trim drops the last space, for example "Bern A B C D".
     */
    private static String storedNames() {
        StringBuilder names = new StringBuilder();
        for (Object place : JsonParser.parseString(PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).getString(KEY, "[]")).getAsJsonArray()) {
            names.append(((JsonObject) place).get("name").getAsString()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void typedPlaceIsFoundAndItsCoordinatesReturned() {
        SearchActivity activity = start();
        ListView list = type(activity, "Zür");
        assertEquals("Zürich", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.place_name)).getText().toString());
        assertEquals("Zürich, Switzerland", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.place_region)).getText().toString());
        pick(list, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The 1e-9 tolerance requires the stored coordinates to come back unchanged.
        assertEquals(47.3769, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(8.5417, result.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals("Zürich", storedNames());
    }

    @Test
    public void threeCharactersListTheTwentyMostPopulousMatches() {
        SearchActivity activity = start();
        ListView list = type(activity, "urg");
        // The adapter is a CursorAdapter, so its cursor gives every matched row, not just the
        // visible ones.
        Cursor cursor = ((androidx.cursoradapter.widget.CursorAdapter) list.getAdapter()).getCursor();
        assertEquals(20, cursor.getCount());
        // Starting from Long.MAX_VALUE lets the first row pass; each later population must not
        // exceed the one before it.
        long previous = Long.MAX_VALUE;
        while (cursor.moveToNext()) {
            long population = cursor.getLong(cursor.getColumnIndex("population"));
            assertTrue(population <= previous);
            previous = population;
        }
        // The loop left the cursor past its end, so it is moved back to read the top row.
        cursor.moveToFirst();
        assertEquals("Hamburg", cursor.getString(cursor.getColumnIndex("name")));
        // "Neapel" finds the place shown as "Naples", so matching is not limited to the displayed
        // name.
        assertEquals("Naples", ((TextView) type(activity, "Neapel").getAdapter().getView(0, null, list)
                .findViewById(R.id.place_name)).getText().toString());
    }

    @Test
    public void historyKeepsTheLastFivePicksNewestFirst() {
        // commit writes synchronously, so the seeded history is present when the activity reads it
        // at creation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(KEY, history("A", "B", "C", "D", "E")).commit();
        SearchActivity activity = start();
        ListView list = activity.findViewById(R.id.place_list);
        // With no query the list shows the five history entries, each row being a single TextView
        // whose text starts with a space.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(" C", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
        type(activity, "Ber");
        // Going from "Ber" back down to two letters gives five rows again, the same count as the
        // history.
        assertEquals(5, type(activity, "Be").getAdapter().getCount());

        // The new pick goes to the front and the oldest entry, E, is dropped, keeping five.
        pick(type(activity, "Bern"), 0);
        assertEquals("Bern A B C D", storedNames());

        activity = start();
        pick(type(activity, "Zug"), 0);
        // A fresh activity reads the history saved by the previous one, so Zug goes in front of
        // Bern and D falls off.
        assertEquals("Zug Bern A B C", storedNames());

        activity = start();
        // Picking Bern again moves it to the front without adding a second copy, so the list stays
        // at five.
        pick(type(activity, "Bern"), 0);
        assertEquals("Bern Zug A B C", storedNames());
    }
}
