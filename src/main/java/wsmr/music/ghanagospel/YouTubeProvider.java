/*
 * Keeps channels and videos in the SQLite database youtube.db and serves them through three uri
 * forms: all channels, one channel by numeric id, and all videos. Each operation maps the uri to a
 * table, and for a single channel it adds an _id condition with the id as its argument. insert,
 * delete and update announce a change on the uri, and query registers its cursor for that uri.
 * Inserting a channel whose link is already stored returns the stored row.
 */
package wsmr.music.ghanagospel;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The YouTube channels and their videos (YouTubeContract). Every change is announced on its uri,
 * so a cursor loader over the videos loads again.
 */
public class YouTubeProvider extends SQLiteContentProvider {
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int VIDEOS = 3;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
        // # matches digits only, so channels/5 is a channel and channels/abc matches nothing.
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "channels/#", CHANNEL);
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "videos", VIDEOS);
    }

    /**
     * Made in onCreate; the helper opens or creates the database only at the first
     * getReadableDatabase or getWritableDatabase.
     */
    private DatabaseHelper databaseHelper;

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // onCreate runs only when the file does not exist yet, so a changed table needs a
            // higher version here and matching steps in onUpgrade.
            super(context, "youtube.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT, last_update TEXT)");
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, video_id TEXT, "
                    + "description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the only one.
        }
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
            case CHANNEL:
                return "channels";
            case VIDEOS:
                return "videos";
            default:
                // Every operation calls this, so an unknown uri throws IllegalArgumentException
                // from each of them.
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    // A channel's uri narrows the selection to its row.
    private static String where(Uri uri, String selection) {
        // concatenateWhere puts each part in parentheses and joins them with AND; a null selection
        // gives just _id=?.
        return uriMatcher.match(uri) == CHANNEL ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        // The id goes after the caller's arguments to match the placeholder's place: channels/5
        // with "title=?" and ["x"] runs "(title=?) AND (_id=?)" with ["x", "5"].
        return uriMatcher.match(uri) == CHANNEL
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Videos come newest first unless asked otherwise; pubdate is the feed's ISO 8601 time.
        if (sortOrder == null && uriMatcher.match(uri) == VIDEOS) {
            sortOrder = "pubdate DESC";
        }
        Cursor cursor = databaseHelper.getReadableDatabase().query(table(uri), projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Observers of the queried uri, such as a cursor loader, hear the notifyChange calls
        // below.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Nothing asks for the type: the app reads these tables only through its own uris.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Only the plain channels uri looks for an existing link; an insert on channels/5 adds a
        // row.
        if (uriMatcher.match(uri) == CHANNELS) {
            // A channel is its feed: inserting the same link again hands back the row it has.
            Cursor cursor = db.query(table, new String[] { "_id" }, "link=?",
                    new String[] { values.getAsString("link") }, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // The existing row is returned without notifyChange, since nothing changed.
                    return ContentUris.withAppendedId(uri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        // db.insert returns -1 when the row cannot be added, and that -1 then ends the returned
        // uri.
        long id = db.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = databaseHelper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = databaseHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
