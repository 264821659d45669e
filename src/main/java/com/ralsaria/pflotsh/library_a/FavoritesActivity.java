/*
 * Shows the saved map favorites as a list and returns the tapped one to the caller as JSON. The
 * map position, zoom, timestamp and image type arrive as intent extras and are copied into new
 * favorites created through the add dialog. Every add or delete builds a fresh array, writes it as
 * JSON to one shared-preferences key and replaces the favorites field, which the list adapter
 * reads on each call. The name field of the add dialog also accepts a few commands beginning with
 * "@", which switch language or flip preference flags instead of saving a favorite. On first run,
 * when the stored value is "[]", a built-in set of favorites is seeded and saved.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FavoritesActivity extends BaseActivity {

    private final String logTag = "FavoritesActivity";
    ListView listView;
    /**
     * Current favorites, always mirrored in preferences; add and delete replace the array rather
     * than changing it in place.
     */
    Favorite[] favorites;
    /**
     * Map state received from the launching intent, copied into newly added favorites depending on
     * the chosen type.
     */
    float zoom;
    double longitude;
    double latitude;
    long timestamp;
    String imageType;


    /**
     * Builds the add dialog: a type radio group (first option preselected) and a name field that
     * brings up the soft keyboard once it gains focus.
     */
    private void showEditDialog(final Favorite[] favorites) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = this.getLayoutInflater().inflate(R.layout.favorite_dialog, null);

        final RadioGroup radioGroup = view.findViewById(R.id.favorite_type_group);
        final RadioButton defaultRadio = radioGroup.findViewById(R.id.default_favorite_type);
        defaultRadio.setChecked(true);
        final EditText input = view.findViewById(R.id.favorite_name_input);
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // show the keyboard once the focus change has been handled
                input.post(new Runnable(){
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        // Requesting focus here triggers the focus listener above, so the keyboard opens with the
        // dialog.
        input.requestFocus();
        builder.setView(view).setPositiveButton(R.string.OK, null)
            .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        final AlertDialog dialog = builder.show();
        // The OK handler is attached after show() so that returning early keeps the dialog open;
        // the OK listener passed to the builder is null.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int selectedId = radioGroup.getCheckedRadioButtonId();
                View radioButton = radioGroup.findViewById(selectedId);
                // The index of the checked button among the group's children selects which map
                // fields the favorite keeps.
                int idx = radioGroup.indexOfChild(radioButton);

                String name = input.getText().toString();
                // An empty name does nothing and leaves the dialog open.
                if (name.length() < 1) return;
                // For example "@lang:DE" gives code "de" and restarts with that language; a code
                // whose length is not 2 just closes the activity.
                if (name.startsWith("@lang:")) {
                    String code = name.replace("@lang:","").toLowerCase();
                    if (code.length() == 2) {
                        restartWithLanguage(code, true);
                    }
                    finish();
                    return;
                }
                // Toggles the show-forecast flag (default true) and closes the activity without
                // saving a favorite.
                if (name.startsWith("@suppressforecast")) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FavoritesActivity.this);
                    boolean showForecast = sp.getBoolean("com.ralsaria.pflotsh.showforecast", true);
                    sp.edit().putBoolean("com.ralsaria.pflotsh.showforecast", !showForecast).apply();
                    finish();
                    return;
                }
                // Toggles the layer-info flag (default false) and shows a toast; unlike the other
                // commands the dialog and activity stay open.
                if (name.startsWith("@showlayerinfo")) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FavoritesActivity.this);
                    boolean showLayerinfo = sp.getBoolean("com.ralsaria.library.layerinfo.preferencekey", false);
                    sp.edit().putBoolean("com.ralsaria.library.layerinfo.preferencekey", !showLayerinfo).apply();
                    String newval = (!showLayerinfo)? "Show":"Hide";
                    Toast.makeText(FavoritesActivity.this, newval + " layerinfo", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Copies the array passed in and leaves one empty slot at the end for the new
                // entry.
                Favorite[] newFavorites = Arrays.copyOf(favorites, favorites.length + 1);
                Favorite newFavorite = new Favorite();
                newFavorite.name = name;
                // Type 0 keeps position, zoom, timestamp and image type; type 1 keeps position and
                // zoom; type 2 keeps only the image type; any other index keeps just the name.
                if (idx < 2) {
                    newFavorite.longitude = longitude;
                    newFavorite.latitude = latitude;
                    newFavorite.zoom = zoom;
                }
                if (idx == 0)
                    newFavorite.timestamp = timestamp;
                if (idx == 0 || idx == 2)
                    newFavorite.imageType = imageType;
                newFavorites[newFavorites.length - 1] = newFavorite;
                String favoritesString = new Gson().toJson(newFavorites);
                Log.v(logTag, favoritesString);
                // The whole array is rewritten under the same key that onCreate reads.
                PreferenceManager.getDefaultSharedPreferences(FavoritesActivity.this).edit().putString("com.ralsaria.pflotshstorm.favorites", favoritesString).apply();
                // The field must be replaced before notifying, because the adapter reads it for
                // its count and rows.
                FavoritesActivity.this.favorites = newFavorites;
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                dialog.dismiss();
            }
        });
    }


    /**
     * Rebuilds the array without the entry at position, then saves and refreshes exactly as adding
     * does; a position outside the array removes nothing.
     */
    private void deleteFavorite(Favorite[] favorites, int position) {
        List<Favorite> newFavoritesList = new ArrayList<>();
        for (int i = 0; i < favorites.length; i++) {
            if (position != i) {
                newFavoritesList.add(favorites[i]);
            }
        }
        this.favorites = newFavoritesList.toArray(new Favorite[newFavoritesList.size()]);
        String favoritesString = new Gson().toJson(this.favorites);
        Log.v(logTag, "Favorites after deletion: " + favoritesString);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("com.ralsaria.pflotshstorm.favorites", favoritesString).apply();
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Asks for confirmation with the favorite's name in the title; only the delete button removes
     * it.
     */
    private void confirmDelete(final Favorite[] favorites, final int position) {
        String title = getString(R.string.delete) + ": " + favorites[position].name +" ?";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteFavorite(favorites, position);
            }
        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Stores the language through LocaleHelper and starts this activity in a cleared new task;
     * with canExit the process is ended with System.exit, otherwise a toast is shown.
     */
    private boolean restartWithLanguage(String language, boolean canExit) {
        LocaleHelper.setLanguage(this, language);
        Intent intent = new Intent(this, FavoritesActivity.class);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        if (canExit) {
            System.exit(0);
            finish();
            return true;
        } else {
            Toast.makeText(this, "Activity restarted", Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorites);
        Intent i = this.getIntent();
        // Missing numeric extras default to 0; imageType is null when absent.
        timestamp = i.getLongExtra("timestamp", 0);
        latitude = i.getDoubleExtra("latitude", 0);
        longitude = i.getDoubleExtra("longitude", 0);
        zoom = i.getFloatExtra("zoom", 0);

        imageType = i.getStringExtra("imageType");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String favoritesString = sp.getString("com.ralsaria.pflotshstorm.favorites", "[]");

        Button b = findViewById(R.id.add_button);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEditDialog(favorites);
            }
        });
        b = findViewById(R.id.cancel_button);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        // The string "[]" means nothing is stored yet, so a default set is created and saved.
        if (favoritesString.equals("[]")) {
            // The app name picks the seed: five favorites with position, timestamp and zoom, or
            // one favorite that also carries an image type.
            if (getString(R.string.app_name_a).equals("Pflotsh Storm")) {
                favorites = new Favorite[5];
                Favorite braunsbach = new Favorite();
                braunsbach.latitude = 49.0878;
                braunsbach.longitude = 9.8179;
                braunsbach.timestamp = 1464537600000L;
                braunsbach.zoom = 9.0f;
                braunsbach.name = "Braunsbach 2016";
                favorites[0] = braunsbach;
                Favorite simbach = new Favorite();
                simbach.latitude = 48.28943;
                simbach.longitude = 13.02147;
                simbach.timestamp = 1464710400000L;
                simbach.name = "Simbach 2016";
                simbach.zoom = 9.0f;
                favorites[1] = simbach;
                Favorite thun = new Favorite();
                thun.latitude = 46.817;
                thun.longitude = 7.59495;
                thun.timestamp = 1496242800000L;
                thun.zoom = 9.0f;
                thun.name = "Thun 2017";
                favorites[2] = thun;
                Favorite augustFirst = new Favorite();
                augustFirst.latitude = 46.6;
                augustFirst.longitude = 8.55;
                augustFirst.timestamp = 1501604400000L;
                augustFirst.zoom = 9.0f;
                augustFirst.name = "1. August 2017";
                favorites[3] = augustFirst;
                Favorite burglind = new Favorite();
                burglind.latitude = 48.35227285867224;
                burglind.longitude = 10.908002598;
                burglind.timestamp = 1514970000000L;
                burglind.name = "Burglind 2018";
                burglind.zoom = 9.0f;
                favorites[4] = burglind;
            } else {
                Favorite augustFirst = new Favorite();
                favorites = new Favorite[1];
                augustFirst.latitude = 46.6;
                augustFirst.longitude = 8.55;
                augustFirst.timestamp = 1501603200000L;
                augustFirst.zoom = 9.0f;
                augustFirst.name = "1. August 2017";
                augustFirst.imageType = "TMP2m";
                favorites[0] = augustFirst;
            }
            String favoritesString1 = new Gson().toJson(favorites);
            Log.v(logTag, favoritesString1);
            sp.edit().putString("com.ralsaria.pflotshstorm.favorites", favoritesString1).apply();
        } else {
            // Otherwise the stored JSON is parsed straight into the array.
            favorites = new Gson().fromJson(favoritesString, Favorite[].class);
        }
        listView = findViewById(R.id.favorites_list);

        // Every method reads the favorites field at call time, so replacing it and calling
        // notifyDataSetChanged is enough to redraw.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return favorites.length;
            }

            @Override
            public Object getItem(int position) {
                // Rows are looked up by position in favorites, so getItem and getItemId are not
                // used.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                ViewHolder holder;
                // A new row is inflated only when no recycled view is given; its child views are
                // cached in a ViewHolder stored as the tag.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.favorite_row, parent, false);
                    holder = new ViewHolder();
                    holder.flagView = view.findViewById(R.id.row_flag);
                    holder.deleteButton = view.findViewById(R.id.row_delete);
                    holder.nameView = view.findViewById(R.id.row_name);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                holder.flagView.setVisibility(View.GONE);
                holder.deleteButton.setImageResource(R.drawable.ic_delete);
                // The listener is set again on every bind because a recycled row may now show a
                // different position.
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.v(logTag, "Clicked!");
                        confirmDelete(favorites, position);
                    }
                });
                holder.nameView.setText(favorites[position].name);
                return view;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped favorite goes back to the caller as a JSON string under the
                // "favorite" extra with RESULT_OK.
                String favorite = new Gson().toJson(favorites[position], Favorite.class);
                Intent intent = new Intent();
                intent.putExtra("favorite", favorite);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {

        finish();
        return true;
    }

    /**
     * Cached child views of one row, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        ImageView flagView;
        ImageView deleteButton;
        TextView nameView;
    }
}
