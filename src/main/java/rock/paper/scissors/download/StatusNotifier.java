/*
 * A Runnable that records a block's new status on its DownloadTask, logs the change and the full
 * status array, and then calls finish.
 */
package rock.paper.scissors.download;

import com.solvoza.mod.lib.ndownload.DownloadEntry;
import com.solvoza.mod.lib.ndownload.DownloadTask;

import java.util.Arrays;

public final class StatusNotifier implements Runnable {
	public StatusNotifier(BlockDownloader blockDownloader, int blockNum, DownloadStatus status) {
		block = blockDownloader;
		blockNo = blockNum;
		this.status = status;
	}

	@Override
	public final void run() {
		int blockIndex = block.threadId;
		DownloadLog.d(block.request, "thread " + blockIndex + " block " + blockNo + " status changed to " + status);
		DownloadTask downloadInfo = block.task;
		// The array is indexed by the block's threadId, not blockNo, so each thread's slot holds
		// that thread's latest status.
		downloadInfo.mBlockDownloadStatusArray[blockIndex] = status;
		if (status == DownloadStatus.COMPLETED) {
			DownloadEntry downloadEntry = downloadInfo.entry;
			downloadEntry.blockCompletions.put(blockNo, Boolean.TRUE);
			// If saving the entry fails, run returns early and skips the completion check, the
			// status log and finish.
			if (!downloadInfo.saveToDatabase(downloadEntry)) {
				return;
			}
			// The completion check runs only when the task is split into more than one block.
			if (downloadInfo.mBlockDownloadArray.length > 1) {
				downloadInfo.checkBlockStatusAndSetFinishedStatus();
			}
		}
		DownloadLog.d(downloadInfo.request, Arrays.toString(downloadInfo.mBlockDownloadStatusArray));
		downloadInfo.updateStatus(null);
	}

        public final BlockDownloader block;
        
        public final int blockNo; public final DownloadStatus status;
}
