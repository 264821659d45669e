/*
 * Builds and fills a local SQLite places table from a bundled semicolon-separated file the first
 * time the database is opened. createDatabase and openDatabase only ask SQLiteOpenHelper for a
 * handle, and the helper calls onCreate when the file does not exist yet. That one onCreate pass
 * creates the table and inserts every usable line. After that the stored rows are reused and the
 * file is not read again.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Holds the places table that SearchActivity queries (with the _id column its CursorAdapter needs).
 * It is filled once from the bundled res/raw/places.csv (header line, then
 * name;name_de;name_en;latitude;longitude;population;is_in).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file. The schema version passed to the constructor is fixed at 1.
     */
    static final String DATABASE_NAME = "places.db";
    /**
     * Kept so that onCreate, which runs later on the first open, can reach the raw resource.
     */
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    /**
     * Creates the database with the bundled places when it does not exist yet.
     */
    public void createDatabase() {
        // getWritableDatabase creates the file and runs onCreate when it is missing. The returned
        // handle is not kept here.
        getWritableDatabase();
    }

    public void openDatabase() {
        // getReadableDatabase also creates and fills the database if it does not exist yet.
        getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INTEGER PRIMARY KEY makes _id the rowid, so each insert gets the next id without a value
        // being given.
        db.execSQL("CREATE TABLE places (_id INTEGER PRIMARY KEY, name TEXT, name_de TEXT, name_en TEXT, latitude REAL, longitude REAL, population INTEGER, is_in TEXT)");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.places), StandardCharsets.UTF_8))) {
            // Skips the header line. An empty file makes this return null, and the loop then
            // inserts nothing.
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields. "A;;;47.3;8.5;0;" therefore yields 7
                // fields with an empty is_in instead of 6.
                String[] f = line.split(";", -1);
                // Lines with fewer than 7 fields are skipped without notice.
                if (f.length < 7) continue;
                ContentValues values = new ContentValues();
                values.put("name", f[0]);
                values.put("name_de", f[1]);
                values.put("name_en", f[2]);
                // A malformed number throws NumberFormatException, which the catch below does not
                // handle. SQLiteOpenHelper runs onCreate inside a transaction, so such an
                // exception undoes the whole creation.
                values.put("latitude", Double.parseDouble(f[3]));
                values.put("longitude", Double.parseDouble(f[4]));
                values.put("population", Long.parseLong(f[5]));
                values.put("is_in", f[6]);
                db.insert("places", null, values);
            }
        } catch (IOException e) {
            // onCreate cannot throw checked exceptions, so the read error is wrapped.
            throw new RuntimeException("Cannot read the bundled places", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
