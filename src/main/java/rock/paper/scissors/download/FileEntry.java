/*
 * Tracks one file's download progress, speed and completion alongside its task. Identity rests on
 * the url alone, so two entries for the same url are equal whatever their task or progress.
 */
package rock.paper.scissors.download;

import com.solvoza.mod.lib.ndownload.DownloadTask;

public final class FileEntry {
	
	public boolean completed;
	
	public float progress, speed;
	public long contentLength = -1;
	
	public final String url;
	public final DownloadTask info;
	
	public FileEntry(String methodID, DownloadTask downloadInfo) {
		url = methodID; info = downloadInfo;
	}
	
	@Override
	public final boolean equals(Object object) {
		if (object instanceof FileEntry) {
			FileEntry tag = (FileEntry) object;
			return tag.url.equals(url);
		}
		return false;
	}
	
	@Override
	public final int hashCode() {
		return url.hashCode() + 120;
	}
}
