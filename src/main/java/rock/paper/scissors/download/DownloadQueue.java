/*
 * Collects queued file tasks. enqueue wraps a zip and its destination folder in a ZipParameter whose
 * ZipFile starts with a 4096 buffer size, no password, not run in a thread, and a ready
 * ProgressMonitor.
 */
package rock.paper.scissors.download;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.ZipFile;

public final class DownloadQueue {

	
	public final void enqueue(File zip, String destination) {
		tasks.add(new ZipParameter(new ZipFile(zip), destination));
	}
	
	public final ArrayList<ZipParameter> tasks = new ArrayList<>();
	
	public DownloadScheduler scheduler;
	public ResourceCallback listener;
	
	public boolean started;
}
