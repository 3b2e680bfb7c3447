// Stands in for the phone's media provider (MediaStore, authority "media") on the Robolectric
// host; the start command and the tests register it with
// Robolectric.setupContentProvider(MediaStoreStub.class, "media").
// It indexes the video and audio files under the external storage directory, afresh at each
// query, and answers the app's own selections and sort orders through SQLite.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStoreStub extends ContentProvider {
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov", "m4v");
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "amr");
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
            + " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER,"
            + " _size INTEGER, date_added INTEGER, bucket_display_name TEXT, is_music INTEGER)";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video " + COLUMNS);
        db.execSQL("CREATE TABLE audio " + COLUMNS);
        return true;
    }

    /** "video" for content://media/external/video/media, "audio" for .../audio/media, else null. */
    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        // A row URI such as .../video/media/5 matches too, but its id is ignored. Query and delete
        // then act on every row the selection picks, and on all rows when the selection is null.
        // On a phone they act only on that one row.
        return s.size() >= 3 && s.get(2).equals("media") && (s.get(1).equals("video") || s.get(1).equals("audio")) ? s.get(1) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        sync(table);
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        // Only the index row goes and the file stays, so the next query's sync() lists the file
        // again. The phone's provider deletes the file too.
        return table == null ? 0 : db.delete(table, selection, selectionArgs);
    }

    /** Drops rows whose file is gone or has changed size, then adds the files not yet listed. */
    private synchronized void sync(String table) {
        Set<String> known = new HashSet<>();
        try (Cursor c = db.query(table, new String[]{"_data", "_size"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                File file = new File(c.getString(0));
                if (file.exists() && file.length() == c.getLong(1)) {
                    known.add(c.getString(0));
                } else {
                    db.delete(table, "_data=?", new String[]{c.getString(0)});
                }
            }
        }
        scan(Environment.getExternalStorageDirectory(), table, known);
    }

    private void scan(File dir, String table, Set<String> known) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            if (file.isDirectory()) {
                scan(file, table, known);
            } else if ((table.equals("video") ? VIDEO : AUDIO).contains(ext) && !known.contains(file.getPath())) {
                long[] info = MediaInfoStub.probe(file.getPath());
                String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                String bucket = dir.getName();
                ContentValues row = new ContentValues();
                row.put("_data", file.getPath());
                row.put("_display_name", name);
                row.put("title", title);
                row.put("title_key", title.toLowerCase());
                row.put("artist", "<unknown>");
                row.put("artist_id", 1);
                row.put("album", bucket);
                row.put("album_id", bucket.hashCode());
                row.put("duration", info == null ? 0 : info[0]);
                row.put("_size", file.length());
                row.put("date_added", file.lastModified() / 1000);
                row.put("bucket_display_name", bucket);
                row.put("is_music", table.equals("audio") ? 1 : 0);
                db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null is returned. The phone's provider adds a row and returns its
        // URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
