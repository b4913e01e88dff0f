package rock.paper.scissors.download;

public final class DownloadRunnable implements Runnable
{
	public final Downloader downloader;
	public final Object request;

	public DownloadRunnable(final Downloader downloader1, final DownloadRequest2 downloadrequest)
	{
		downloader = downloader1;
		request = downloadrequest;
	}

	@Override
	public final void run()
	{
		Downloader downloader1 = downloader;
		try {
			downloader1.download(request, downloader1.downloadRequest);
		} catch (DownloadError error) {
			// a failed download is ignored; the executor is shut down either way
		} finally {
			downloader1.executor.shutdown();
		}
	}
}
