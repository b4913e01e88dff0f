/*
 * Carries a numeric error code, whose description becomes the exception message, along with the
 * cause.
 */
package rock.paper.scissors.download;

public final class DownloadException extends Throwable
{
	public final int code;
	public final Throwable cause;

	public DownloadException(int code, Throwable cause)
	{
		super(ErrorCodes.describe(code), cause);
		this.code = code;
		this.cause = cause;
	}
}
