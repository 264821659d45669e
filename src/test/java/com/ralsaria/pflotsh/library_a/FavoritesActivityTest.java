/*
 * Drives FavoritesActivity under Robolectric and checks the visible list against the Gson array
 * stored under KEY in the default shared preferences. The activity is started with the same extras
 * the map puts on its intent. The add helper clicks the add button, fills the latest dialog and
 * presses OK, then idles the main looper so the list and the store have caught up before a test
 * reads them. Index 0 of both the list and the stored array is a row that exists before any add,
 * so favorites a test adds start at index 1.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    /**
     * Preference key holding all favorites as one Gson-serialized Favorite array; stored and the
     * length checks read it back from here.
     */
    private static final String KEY = "com.ralsaria.pflotshstorm.favorites";

    /** Started with the extras MapsActivity.openFavorites puts on its intent. */
    private static FavoritesActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavoritesActivity.class);
        intent.putExtra("timestamp", 1718020800000L);
        intent.putExtra("latitude", 43.7102);
        intent.putExtra("longitude", 7.262);
        intent.putExtra("zoom", 10.5f);
        intent.putExtra("imageType", "SIGWAVEHGT");
        // setup() carries the activity through create, start and resume, so the list and its
        // adapter exist when this returns.
        return Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens the add dialog, types the name, checks the kind at position kind and presses OK. */
    private static AlertDialog add(FavoritesActivity activity, String name, int kind) {
        activity.findViewById(R.id.add_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.favorite_name_input)).setText(name);
        // The radio position picks the kind. The tests show that position 0 keeps position, time
        // and layer, position 1 only the map position and zoom, and position 2 only the layer
        // type.
        RadioGroup group = dialog.findViewById(R.id.favorite_type_group);
        ((RadioButton) group.getChildAt(kind)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the OK click queued, so the dialog's dismissal and
        // the list update are visible to the caller.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static Favorite stored(int index) {
        // An absent key reads as an empty array, in which any index throws
        // ArrayIndexOutOfBoundsException.
        return new Gson().fromJson(prefs().getString(KEY, "[]"), Favorite[].class)[index];
    }

    private static View row(FavoritesActivity activity, int position) {
        ListView list = activity.findViewById(R.id.favorites_list);
        // Builds a fresh row view from the adapter instead of taking a child of the ListView, so
        // it works whether or not the list has been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void addedFavoriteIsListedAndPickReturnsItForTheMap() {
        FavoritesActivity activity = start();
        ListView list = activity.findViewById(R.id.favorites_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1. August 2017", ((TextView) row(activity, 0).findViewById(R.id.row_name)).getText().toString());

        AlertDialog dialog = add(activity, "Nice beach", 0);
        assertFalse(dialog.isShowing());
        assertEquals(2, list.getAdapter().getCount());

        // Clicking row 1, the favorite just added, sets RESULT_OK with that favorite as JSON under
        // the "favorite" extra, carrying every extra the activity was started with.
        list.performItemClick(row(activity, 1), 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Favorite picked = new Gson().fromJson(shadowOf(activity).getResultIntent().getStringExtra("favorite"), Favorite.class);
        assertEquals("Nice beach", picked.name);
        assertEquals(43.7102, picked.latitude, 0);
        assertEquals(7.262, picked.longitude, 0);
        assertEquals(10.5f, picked.zoom, 0);
        assertEquals(1718020800000L, picked.timestamp);
        assertEquals("SIGWAVEHGT", picked.imageType);
    }

    @Test
    public void eachKindStoresItsPartsAndAnEmptyNameIsRefused() {
        FavoritesActivity activity = start();
        // An empty name is refused: the dialog stays open and the store still holds only the
        // preset row.
        AlertDialog dialog = add(activity, "", 0);
        assertTrue(dialog.isShowing());
        assertEquals(1, new Gson().fromJson(prefs().getString(KEY, "[]"), Favorite[].class).length);
        dialog.dismiss();

        add(activity, "Place", 1);
        // Index 1 because index 0 is the preset row; kind 1 keeps position and zoom but leaves
        // timestamp 0 and imageType null.
        Favorite place = stored(1);
        assertEquals(43.7102, place.latitude, 0);
        assertEquals(10.5f, place.zoom, 0);
        assertEquals(0, place.timestamp);
        assertNull(place.imageType);

        add(activity, "Layer", 2);
        Favorite layer = stored(2);
        assertEquals("SIGWAVEHGT", layer.imageType);
        assertEquals(0, layer.latitude, 0);
        assertEquals(0, layer.longitude, 0);
        assertEquals(0, layer.zoom, 0);
        assertEquals(0, layer.timestamp);
    }

    @Test
    public void deleteAsksFirstThenRemovesTheRow() {
        FavoritesActivity activity = start();
        add(activity, "Second", 0);
        // Deleting row 0, the preset row, first opens a confirmation; the count stays 2 until its
        // OK is pressed, and afterwards "Second" is the only row.
        row(activity, 0).findViewById(R.id.row_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) activity.findViewById(R.id.favorites_list)).getAdapter().getCount());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ListView) activity.findViewById(R.id.favorites_list)).getAdapter().getCount());
        assertEquals("Second", stored(0).name);
    }

    @Test
    public void commandsToggleTheKeysTheOtherScreensRead() {
        FavoritesActivity activity = start();
        // These @ names act as commands rather than favorites. This one sets the layer-info
        // preference and leaves the dialog open without storing anything.
        AlertDialog dialog = add(activity, "@showlayerinfo", 0);
        assertTrue(dialog.isShowing());
        assertTrue(prefs().getBoolean("com.ralsaria.library.layerinfo.preferencekey", false));
        dialog.dismiss();

        // @suppressforecast stores false under the forecast key and finishes the activity; the
        // stored array still holds only its preset row.
        add(activity, "@suppressforecast", 0);
        assertFalse(prefs().getBoolean("com.ralsaria.pflotsh.showforecast", true));
        assertTrue(activity.isFinishing());
        assertEquals(1, new Gson().fromJson(prefs().getString(KEY, "[]"), Favorite[].class).length);
    }
}
