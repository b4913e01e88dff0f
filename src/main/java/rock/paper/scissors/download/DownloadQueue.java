/*
 * Collects queued file tasks. enqueue wraps a file and a selection string in a FieldBinding whose
 * FieldFilter is preset with a 4096 buffer size, an empty resource list, enabled and non-async
 * flags, and a TaskState of 1.
 */
package rock.paper.scissors.download;

import java.io.File;
import java.util.ArrayList;

public final class DownloadQueue {

	
	public final void enqueue(File url, String selection) {
		FieldFilter filter = new FieldFilter();
		filter.bufferSize = 4096;
		filter.resources = new ArrayList<>();
		filter.enabled = true;
		filter.file = url;
		filter.config = null;
		filter.async = false;
		TaskState taskState = new TaskState();
		taskState.state = 1;
		filter.taskState = taskState;
		tasks.add(new FieldBinding(filter, selection));
	}
	
	public final ArrayList<FieldBinding> tasks = new ArrayList<>();
	
	public DownloadScheduler scheduler;
	public DownloadListener2 listener;
	
	public boolean started;
}
