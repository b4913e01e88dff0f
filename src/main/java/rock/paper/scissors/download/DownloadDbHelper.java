/*
 * Creates the single tb_download table through SQLiteOpenHelper. A download's scalar fields are
 * columns, and its block maps are TEXT. Any change of schema version discards every saved row.
 */
package rock.paper.scissors.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds tb_download, one row per unfinished download with its block progress.
 */
public final class DownloadDbHelper extends SQLiteOpenHelper {

    public DownloadDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // SQLite has no map or boolean type, so the three block maps go in TEXT columns and the
        // isSupportRange flag goes in an INTEGER column.
        db.execSQL("CREATE TABLE tb_download (id TEXT PRIMARY KEY, url TEXT, contentLength INTEGER,"
                + " currentLength INTEGER, threadCount INTEGER, isSupportRange INTEGER, blockLength INTEGER,"
                + " blockCount INTEGER, blockRanges TEXT, blockDownloadedRanges TEXT, blockCompletions TEXT,"
                + " downloadElapsedTime INTEGER, lastDownloadPeriod TEXT)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table and recreates it empty, so saved block progress does not
        // survive a version change.
        db.execSQL("DROP TABLE IF EXISTS tb_download");
        onCreate(db);
    }
}
