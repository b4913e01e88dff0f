package com.solvoza.mod.lib.ndownload;

import java.util.HashMap;

/**
 * One download's row in tb_download: its length, its blocks' ranges, the bytes done in each and
 * which are complete.
 */
public final class DownloadEntry {
    public String id;
    public String url;
    public long contentLength;
    public long currentLength;
    public int downloadThreadSize;
    public boolean isRangeSupported;
    public long blockLength;
    public int blockCount;
    public HashMap<Integer, DownloadPair<Long, Long>> blockRanges = new HashMap<>();
    public HashMap<Integer, Long> blockDownloadedRanges = new HashMap<>();
    public HashMap<Integer, Boolean> blockCompletions = new HashMap<>();
    public long downloadElapsedTime;
    public String lastDownloadPeriod;

    public static DownloadEntry obtain(String id, String url) {
        DownloadEntry entry = new DownloadEntry();
        entry.id = id;
        entry.url = url;
        return entry;
    }

    /**
     * Forgets the bytes done, to download the file again from its start.
     */
    public final void reset() {
        currentLength = 0;
        blockDownloadedRanges.clear();
        blockCompletions.clear();
    }
}
