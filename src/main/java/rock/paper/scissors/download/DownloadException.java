package rock.paper.scissors.download;

public final class DownloadException extends Throwable
{
}
