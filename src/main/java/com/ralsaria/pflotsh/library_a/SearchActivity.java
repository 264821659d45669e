/*
 * Lets the user pick a place from a bundled SQLite places table and returns its coordinates to the
 * calling activity. onCreate opens the database, adds indexes and loads the recent picks, stored
 * as JSON in the default shared preferences. onCreateOptionsMenu then wires the toolbar search
 * field and the list click handler, so neither works before the menu is created. Typing three or
 * more characters fills the list from a cursor of matching places, and shorter text brings back
 * the history list. A click on a search result moves that place to the front of the stored
 * history, and any click ends the activity with latitude and longitude extras.
 */
package com.ralsaria.pflotsh.library_a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;

import com.google.gson.Gson;

public class SearchActivity extends BaseActivity {

    final String TAG = "SearchActivity";
    ArrayAdapter historyAdapter;
    /**
     * Key under which the history array is stored as JSON in the default shared preferences. It is
     * read once in onCreate and written on each click on a search result.
     */
    final String PREFERENCE_KEY = "com.ralsaria.pflotsh.placeshistorypreference";
    ListView listView;
    SQLiteDatabase database;
    SearchView searchView; // the search field in the toolbar
    CursorAdapter cursorAdapter; // the adapter for the places query
    /**
     * Holds the most recent pick first, at most five entries, and stays null while nothing is
     * stored. A click writes a new array to preferences but does not replace this field.
     */
    Place2[] history;

    /**
     * Plain holder that Gson serializes field by field for the history. Two places are equal when
     * latitude and longitude match exactly and names are ignored, so the same point under another
     * spelling counts as a duplicate.
     */
    class Place2 {
        double latitude;
        double longitude;
        String name;
        String nameEn;
        String nameDe;
        @Override
        public boolean equals(Object o) {
            if(o.getClass() != Place2.class) return false;
            Place2 p = (Place2) o;
            return latitude == p.latitude && longitude == p.longitude;
        }
    }

    /**
     * Reads the row at position from the current search cursor, so position must be an index into
     * the search result list, which holds at most 20 rows.
     */
    public Place2 getPlaceAt(int position) {
        Cursor c = cursorAdapter.getCursor();
        c.moveToPosition(position);
        Log.v("storm", "Clicked: " + c.getString(c.getColumnIndex("name")));
        Place2 p = new Place2();
        p.latitude = c.getDouble(c.getColumnIndex("latitude"));
        p.longitude = c.getDouble(c.getColumnIndex("longitude"));
        p.name = c.getString(c.getColumnIndex("name"));
        p.nameDe = c.getString(c.getColumnIndex("name_de"));
        p.nameEn = c.getString(c.getColumnIndex("name_en"));
        return p;
    }


    /**
     * Builds a fresh adapter over the history array on each call and puts it on the list,
     * replacing any search results. It does nothing while history is null.
     */
    public void showHistory() {
        if(history == null) return;
        historyAdapter = new ArrayAdapter<Place2>(this, android.R.layout.simple_list_item_1, history) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String name = "";
                // Only a German UI tries name_de first. Every language then falls back to name_en
                // and finally to name, as in the search results. The leading space keeps the text
                // off the icon.
                if(getString(R.string.language).equals("de"))
                {
                    name = history[position].nameDe;
                    if(name == null || name.equals("")) name = "";
                }
                    if(name.equals("")) {
                        name = history[position].nameEn;
                        if(name == null || name.equals("")) name = "";
                    }
                    if(name.equals("")) name = history[position].name;

                // The framework row layout is a single TextView, which makes the cast valid. super
                // also sets a default text for the row, which is overwritten just below.
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;

                tv.setText(" " + name);
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_history, 0, 0, 0);

                return view;
            }
        };
        listView.setAdapter(historyAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.place_list);

        DatabaseHelper openHelper = new DatabaseHelper(this);

        try {
            // These must run before getWritableDatabase. Any failure stops the activity with an
            // Error instead of continuing without data.
            openHelper.createDatabase();
            openHelper.openDatabase();
        } catch (Exception e) {
            throw new Error("Unable to create database");
        }
        database = openHelper.getWritableDatabase();

        try {
            // IF NOT EXISTS keeps these cheap on every later start, and the population index
            // serves the ORDER BY of the search query. A failure is only logged, so search still
            // runs, just without the index.
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_lat on places(latitude);");
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_lon on places(longitude);");
            database.execSQL("CREATE INDEX IF NOT EXISTS fast_pop on places(population);");
        } catch (SQLException ex) {
            Log.e(TAG, "Exception: " + ex.getLocalizedMessage());
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String hjson = sp.getString(PREFERENCE_KEY, "");
        // When nothing is stored, the empty default parses to null, which showHistory treats as
        // having no history.
        history = new Gson().fromJson(hjson, Place2[].class);

        showHistory();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem searchItem = menu.findItem(R.id.search_item);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setBackgroundColor(getResources().getColor(R.color.search_background));
        // Keeps the field expanded and focused so typing can start at once. The magnifier icon is
        // then removed from its parent layout.
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.setQueryHint("Search...");

        ImageView magImage = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        ViewGroup linearLayoutSearchView = (ViewGroup) magImage.getParent();
        linearLayoutSearchView.removeView(magImage);

        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling. The list
                // updates only through onQueryTextChange.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Log.e("storm", "Query changed: " + query);

                // At least three characters are needed. Shorter text, including a cleared field,
                // shows the history again.
                if (query.length() > 2) {
                    final String queryString = "Select * from places where name like ? OR name_de like ? OR name_en like ? order by population DESC limit 20";
                    // Matches the text anywhere in any of the three name columns, and the 20 most
                    // populous hits come first. The text goes in as a bound argument, so quotes in
                    // it do not break the SQL, but a % or _ the user types still acts as a LIKE
                    // wildcard.
                    final String pattern = "%" + query + "%";
                    Cursor cursor = database.rawQuery(queryString, new String[]{pattern, pattern, pattern});
                    // The adapter is created once and is later given new cursors. changeCursor
                    // closes the previous cursor.
                    if (cursorAdapter == null) {
                        cursorAdapter = new CursorAdapter(SearchActivity.this, cursor, 0) {
                            @Override
                            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                                LayoutInflater inflater = LayoutInflater.from(context);
                                return inflater.inflate(R.layout.place_row, parent, false);
                            }

                            @Override
                            public void bindView(View view, Context context, Cursor cursor) {
                                // Uses the same fallback as the history rows: name_de only for a
                                // German UI, then name_en, then name.
                                final String defaultName = cursor.getString(cursor.getColumnIndex("name"));

                                String name = "";

                                if (getString(R.string.language).equals("de")) {
                                    name = cursor.getString(cursor.getColumnIndex("name_de"));
                                    if (name == null || name.equals(""))
                                        name = "";
                                }

                                if (name.equals("")) {
                                    name = cursor.getString(cursor.getColumnIndex("name_en"));
                                    if (name == null || name.equals(""))
                                        name = defaultName;
                                }

                                String country = cursor.getString(cursor.getColumnIndex("is_in"));

                                if (country == null || country.equals("")) {
                                    country = "";
                                } else {
                                    // Example: is_in "Bavaria,Germany,Europe" has its second comma
                                    // at index 15, so it becomes "Bavaria,Germany" and then
                                    // "Bavaria, Germany". With a single comma the whole value is
                                    // kept.
                                    if (country.contains(",")) {
                                        // keep only the first two parts
                                        int index2 = country.indexOf(",", country.indexOf(",") + 1);
                                        if (index2 != -1)
                                            country = country.substring(0, index2);
                                    }
                                    country = country.replace(",", ", ");
                                }

                                TextView tv = view.findViewById(R.id.place_name);
                                TextView tv2 = view.findViewById(R.id.place_region);

                                tv.setText(name);
                                tv2.setText(country);
                            }
                        };
                    } else {
                        cursorAdapter.changeCursor(cursor);
                    }

                    // The adapter is set again on every query because showHistory may have swapped
                    // in the history adapter in between.
                    listView.setAdapter(cursorAdapter);
                } else {
                    // show history
                    showHistory();
                }
                return true;
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                double lat = 0;
                double lon= 0;
                // Tells the two list modes apart by adapter class. The history adapter is a
                // different anonymous class, and before the first search cursorAdapter is null, so
                // in both cases the click indexes history.
                if(cursorAdapter != null && listView.getAdapter().getClass().equals(cursorAdapter.getClass())) {
                    Log.e("storm", "On Click: "+ position);
                    Place2 p = getPlaceAt(position);
                    lat = p.latitude;
                    lon = p.longitude;
                    int index = -1;
                    Place2[] histArray;
                    if(history != null) {
                        for(int i = 0; i < history.length; i++) {
                            if(history[i].equals(p))
                            {
                                index = i;
                                break;
                            }
                        }

                        // Moves an existing entry to the front. For [A,B,C,D] with C clicked, A
                        // and B shift right one slot, D stays where it is and slot 0 gets C,
                        // giving [C,A,B,D]. The length does not change.
                        if(index != -1) {
                            histArray = new Place2[history.length];
                            for(int x = 0; x < history.length; x++) {
                                if(x == index) continue;
                                if(x > index) histArray[x] = history[x];
                                else histArray[x + 1] = history[x];
                            }
                        } else {
                            // A new place is put in front and the list is capped at five. With
                            // [A,B,C,D,E] and a new place P, only A to D are copied, giving
                            // [P,A,B,C,D].
                            int newLength = history.length + 1;
                            if(newLength > 5) newLength = 5;
                            histArray = new Place2[newLength];
                            for(int i = 0; i < newLength - 1; i++) {
                                histArray[i+1] = history[i];
                            }
                        }
                        histArray[0] = p;


                    } else {
                        histArray = new Place2[1];
                        histArray[0] = p;
                    }
                    String json = new Gson().toJson(histArray);

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the next onCreate sees the new array.
                    sp.edit().putString(PREFERENCE_KEY, json).apply();
                } else {
                    Place2 p = history[position];
                    lat = p.latitude;
                    lon = p.longitude;
                }

                // The caller receives the coordinates as doubles under the latitude and longitude
                // keys. RESULT_OK is returned in both list modes.
                Intent intent = new Intent();
                intent.putExtra("latitude", lat);
                intent.putExtra("longitude", lon);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Relies on searchView, which onCreateOptionsMenu sets. The framework creates the menu
        // before it prepares it. This recolors the typed text, the hint and the clear button to
        // the toolbar text color.
        EditText searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.toolbar_text));
        searchEditText.setHintTextColor(getResources().getColor(R.color.toolbar_text));
        final ImageView icon = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        icon.setColorFilter(getResources().getColor(R.color.toolbar_text), PorterDuff.Mode.SRC_ATOP);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Closes the database that the search cursors read from.
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
