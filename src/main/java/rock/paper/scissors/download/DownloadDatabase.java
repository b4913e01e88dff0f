/*
 * Persists download progress in the tb_download table: updateEntry writes every field of an entry
 * into the row matching its id, and findEntry reads that row back into a new entry. The block maps
 * are stored as JSON text through one shared Gson instance and decoded with type tokens. The
 * range-support flag is stored inverted, so the two methods must be changed together.
 */
package rock.paper.scissors.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.solvoza.mod.lib.ndownload.DownloadEntry;

import java.util.HashMap;

public final class DownloadDatabase
{
	public static DownloadDatabase instance = null;
	public final DownloadDbHelper helper;
	public final Gson gson;

	public DownloadDatabase(final Context context)
	{
		helper = new DownloadDbHelper(context, "download.db", null, 2);
		gson = new Gson();
	}

	/**
	 * Only updates an existing row; if no row has this id, the update affects zero rows and
	 * nothing is stored, so the row must already exist.
	 */
	public final void updateEntry(final DownloadEntry downloadEntry)
	{
		final ContentValues contentValues = new ContentValues();
		contentValues.put("id", downloadEntry.id);
		contentValues.put("url", downloadEntry.url);
		contentValues.put("contentLength", Long.valueOf(downloadEntry.contentLength));
		contentValues.put("currentLength", Long.valueOf(downloadEntry.currentLength));
		contentValues.put("threadCount", Integer.valueOf(downloadEntry.downloadThreadSize));
		String s = "isSupportRange";
		int i;
		// Stored inverted: 0 means ranges are supported and 1 means they are not, and findEntry
		// reverses this on read.
		if (!downloadEntry.isRangeSupported) {
			i = 1;
		} else {
			i = 0;
		}
		contentValues.put(s, Integer.valueOf(i));
		contentValues.put("blockCount", Integer.valueOf(downloadEntry.blockCount));
		contentValues.put("blockLength", Long.valueOf(downloadEntry.blockLength));
		// The maps are written as JSON text, and findEntry needs the matching type tokens to
		// rebuild them as HashMaps.
		contentValues.put("blockRanges", gson.toJson(downloadEntry.blockRanges));
		contentValues.put("blockDownloadedRanges", gson.toJson(downloadEntry.blockDownloadedRanges));
		contentValues.put("blockCompletions", gson.toJson(downloadEntry.blockCompletions));
		contentValues.put("downloadElapsedTime", Long.valueOf(downloadEntry.downloadElapsedTime));
		contentValues.put("lastDownloadPeriod", downloadEntry.lastDownloadPeriod);
		helper.getWritableDatabase().update("tb_download", contentValues, " id=?", new String[] { downloadEntry.id });
	}

	public final DownloadEntry findEntry(final String s)
	{
		// The id is bound as a query argument rather than concatenated into the SQL.
		final Cursor rawQuery = helper.getWritableDatabase().rawQuery("SELECT * from tb_download WHERE id=?", new String[] { s });
		DownloadEntry e = null;
		// If several rows share the id, each iteration builds a new entry and the last row wins;
		// with no matching rows the method returns null.
		while (rawQuery.moveToNext()) {
			e = DownloadEntry.obtain(rawQuery.getString(rawQuery.getColumnIndexOrThrow("id")), rawQuery.getString(rawQuery.getColumnIndexOrThrow("url")));
			e.contentLength = rawQuery.getLong(rawQuery.getColumnIndexOrThrow("contentLength"));
			e.currentLength = rawQuery.getLong(rawQuery.getColumnIndexOrThrow("currentLength"));
			e.downloadThreadSize = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("threadCount"));
			final TypeToken blockRangesToken = new RangeMapTypeToken();
			e.blockRanges = (HashMap)gson.fromJson(rawQuery.getString(rawQuery.getColumnIndexOrThrow("blockRanges")), blockRangesToken.type);
			e.blockDownloadedRanges = (HashMap)gson.fromJson(rawQuery.getString(rawQuery.getColumnIndexOrThrow("blockDownloadedRanges")), new BlockDownloadedRangesToken().type);
			e.blockCompletions = (HashMap)gson.fromJson(rawQuery.getString(rawQuery.getColumnIndexOrThrow("blockCompletions")), new CompletionMapTypeToken().type);
			boolean isSupportRange;
			// Reverses the inverted encoding from updateEntry, so a stored 0 becomes true.
			if (rawQuery.getInt(rawQuery.getColumnIndexOrThrow("isSupportRange")) == 0) {
				isSupportRange = true;
			}
			else {
				isSupportRange = false;
			}
			e.isRangeSupported = isSupportRange;
			e.blockLength = rawQuery.getLong(rawQuery.getColumnIndexOrThrow("blockLength"));
			e.blockCount = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("blockCount"));
			e.downloadElapsedTime = rawQuery.getLong(rawQuery.getColumnIndexOrThrow("downloadElapsedTime"));
			e.lastDownloadPeriod = rawQuery.getString(rawQuery.getColumnIndexOrThrow("lastDownloadPeriod"));
		}
		rawQuery.close();
		return e;
	}
}
