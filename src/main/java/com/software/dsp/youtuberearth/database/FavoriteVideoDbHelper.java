/*
 * Stores favourite videos in one SQLite table of six text columns and rebuilds ContentItem objects
 * from it. insertVideo writes one row per call. getAllVideos reads rows back in insertion order
 * and passes the columns to ContentItem in a different order than they are stored. The static
 * methods work on a database opened through a helper instance and passed in by the caller. An
 * upgrade drops and recreates the table, so a version change loses all favourites.
 */
package com.software.dsp.youtuberearth.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.software.dsp.youtuberearth.model.ContentItem;

import java.util.ArrayList;

/**
 * Favorite videos table. Its columns hold the ContentItem fields the callers pass: url (videoId),
 * title, author (publishedDate), category (channelId), imageUrl and description (the thumbnail).
 */
public class FavoriteVideoDbHelper extends SQLiteOpenHelper {

    private static final String TABLE = "favorite_video";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_AUTHOR = "author";
    private static final String COLUMN_CATEGORY = "category";
    private static final String COLUMN_IMAGE_URL = "imageUrl";
    private static final String COLUMN_DESCRIPTION = "description";
    /**
     * The array order fixes the cursor indices that getAllVideos reads: 0 url, 1 title, 2 author,
     * 3 category, 4 imageUrl, 5 description. Reordering it changes what each getString(n) returns.
     */
    private static final String[] COLUMNS = {COLUMN_URL, COLUMN_TITLE, COLUMN_AUTHOR, COLUMN_CATEGORY,
            COLUMN_IMAGE_URL, COLUMN_DESCRIPTION};

    public FavoriteVideoDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key, so repeated inserts of one video id add rows instead of replacing one.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_URL + " TEXT, " + COLUMN_TITLE + " TEXT, "
                + COLUMN_AUTHOR + " TEXT, " + COLUMN_CATEGORY + " TEXT, " + COLUMN_IMAGE_URL + " TEXT, "
                + COLUMN_DESCRIPTION + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    // Rows of that video (url key)
    public static Cursor findVideo(SQLiteDatabase db, String videoId) {
        // A cursor with at least one row means the video is a favourite; the caller closes it.
        return db.query(TABLE, COLUMNS, COLUMN_URL + " = ?", new String[]{videoId}, null, null, null);
    }

    // Video ids (column 0) of the favorites of one channel
    public static Cursor findVideosByChannel(SQLiteDatabase db, String channelId) {
        // A bound string never equals NULL in SQL, so rows stored with a null channel id are never
        // returned here.
        return db.query(TABLE, new String[]{COLUMN_URL}, COLUMN_CATEGORY + " = ?", new String[]{channelId},
                null, null, "rowid");
    }

    /**
     * The parameter order (title before videoId) differs from the column order, so callers must
     * pass the title first.
     */
    public static void insertVideo(SQLiteDatabase db, String title, String videoId, String publishedDate, String channelId,
                                   String imageUrl, String description) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL, videoId);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_AUTHOR, publishedDate);
        values.put(COLUMN_CATEGORY, channelId);
        values.put(COLUMN_IMAGE_URL, imageUrl);
        values.put(COLUMN_DESCRIPTION, description);
        db.insert(TABLE, null, values);
    }

    public static void deleteVideo(SQLiteDatabase db, String videoId) {
        // Every row with that video id goes, including duplicates.
        db.delete(TABLE, COLUMN_URL + " = ?", new String[]{videoId});
    }

    // All favorites in the order they were added, with the fields they were stored from
    public static ContentItem[] getAllVideos(SQLiteDatabase db) {
        Cursor c = db.query(TABLE, COLUMNS, null, null, null, null, "rowid");
        // An empty table yields an empty array, never null.
        ContentItem[] videos = new ContentItem[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            // A row written by insertVideo("T", "v1", "d1", "ch", "img", "th") reads back as new
            // ContentItem("T", "v1", "d1", "th", "img", "ch"): indices 1, 0, 2, 5, 4, 3.
            videos[i] = new ContentItem(c.getString(1), c.getString(0), c.getString(2), c.getString(5),
                    c.getString(4), c.getString(3));
            i++;
        }
        c.close();
        return videos;
    }

    public static ArrayList<String> getAllVideoIds(SQLiteDatabase db) {
        ArrayList<String> ids = new ArrayList<>();
        // Shares the rowid order with getAllVideos, so both lists line up while no row is added or
        // removed.
        Cursor c = db.query(TABLE, new String[]{COLUMN_URL}, null, null, null, null, "rowid");
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return ids;
    }
}
