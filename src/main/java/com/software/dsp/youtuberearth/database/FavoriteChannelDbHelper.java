/*
 * Stores favourite channels in one SQLite table and reads them back in the order they were added.
 * A helper instance only creates and versions the database file. The static methods take the
 * SQLiteDatabase that callers get from that instance, and callers close it themselves, as the test
 * does. findChannel, insertChannel and deleteChannel all select by channel id. The getAll methods
 * read every row by rowid.
 */
package com.software.dsp.youtuberearth.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.software.dsp.youtuberearth.cluster.ChannelItem;

import java.util.ArrayList;

/**
 * Favorite channels table: channel id, title and thumbnail url.
 */
public class FavoriteChannelDbHelper extends SQLiteOpenHelper {

    /**
     * These names serve as column names, ContentValues keys and selection text, so a rename
     * changes the table layout, and existing files only get the new layout through a version
     * change and onUpgrade.
     */
    private static final String TABLE = "favorite_channel";
    private static final String COLUMN_CHANNEL_ID = "channelId";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_THUMBNAIL = "thumbnailUrl";

    public FavoriteChannelDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key or unique constraint, so inserting an id twice stores two rows.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_CHANNEL_ID + " TEXT, "
                + COLUMN_TITLE + " TEXT, " + COLUMN_THUMBNAIL + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored favourite rather than migrating the rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    // Rows of that channel (columns channelId, title, thumbnailUrl)
    public static Cursor findChannel(SQLiteDatabase db, String channelId) {
        // The id is bound through the ? placeholder, so ids need no quoting. The caller owns and
        // must close the returned cursor.
        return db.query(TABLE, new String[]{COLUMN_CHANNEL_ID, COLUMN_TITLE, COLUMN_THUMBNAIL},
                COLUMN_CHANNEL_ID + " = ?", new String[]{channelId}, null, null, null);
    }

    public static void insertChannel(SQLiteDatabase db, String channelId, String title, String thumbnailUrl) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CHANNEL_ID, channelId);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_THUMBNAIL, thumbnailUrl);
        db.insert(TABLE, null, values);
    }

    public static void deleteChannel(SQLiteDatabase db, String channelId) {
        // Removes every row with that id, duplicates included.
        db.delete(TABLE, COLUMN_CHANNEL_ID + " = ?", new String[]{channelId});
    }

    // All favorites in the order they were added; the items have no place (0, 0), their rank is
    // the row index.
    public static ChannelItem[] getAllChannels(SQLiteDatabase db) {
        // Ordering by the implicit rowid keeps insertion order; deleted rows leave gaps but do not
        // reorder the rest.
        Cursor c = db.query(TABLE, new String[]{COLUMN_CHANNEL_ID, COLUMN_TITLE, COLUMN_THUMBNAIL},
                null, null, null, null, "rowid");
        // The array is sized before reading, so an empty table gives an empty array, not null.
        ChannelItem[] channels = new ChannelItem[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            // Query index 2 (thumbnail) is passed before index 1 (title); the third row read gets
            // rank 2.
            channels[i] = new ChannelItem(i, 0, 0, c.getString(0), c.getString(2), c.getString(1), null);
            i++;
        }
        c.close();
        return channels;
    }

    public static ArrayList<String> getAllChannelIds(SQLiteDatabase db) {
        ArrayList<String> ids = new ArrayList<>();
        // Uses the same rowid order as getAllChannels, so positions match between the two while
        // the table is unchanged.
        Cursor c = db.query(TABLE, new String[]{COLUMN_CHANNEL_ID}, null, null, null, null, "rowid");
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return ids;
    }
}
