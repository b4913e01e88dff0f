/*
 * Tracks one file's download progress, speed and completion alongside its task. Identity rests on
 * the key alone, so two entries for the same key are equal whatever their task or progress.
 */
package rock.paper.scissors.download;

import com.solvoza.mod.lib.ndownload.DownloadTask;

public final class FileEntry {
	
	public boolean completed;
	
	public float progress, speed;
	public long contentLength = -1;
	
	public final String uniqueId;
	public final DownloadTask task;
	
	public FileEntry(String uniqueId, DownloadTask task) {
		this.uniqueId = uniqueId; this.task = task;
	}
	
	@Override
	public final boolean equals(Object object) {
		if (object instanceof FileEntry) {
			FileEntry tag = (FileEntry) object;
			return tag.uniqueId.equals(uniqueId);
		}
		return false;
	}
	
	@Override
	public final int hashCode() {
		return uniqueId.hashCode() + 120;
	}
}
