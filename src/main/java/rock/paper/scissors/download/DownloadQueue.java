/*
 * Collects queued file tasks. enqueue wraps a file and a selection string in a FieldBinding whose
 * ZipFile starts with a 4096 buffer size, no password, not run in a thread, and a ready
 * ProgressMonitor.
 */
package rock.paper.scissors.download;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.ZipFile;

public final class DownloadQueue {

	
	public final void enqueue(File url, String selection) {
		tasks.add(new FieldBinding(new ZipFile(url), selection));
	}
	
	public final ArrayList<FieldBinding> tasks = new ArrayList<>();
	
	public DownloadScheduler scheduler;
	public ResourceCallback listener;
	
	public boolean started;
}
