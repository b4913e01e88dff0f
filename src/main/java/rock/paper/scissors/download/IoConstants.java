/*
 * Holds shared I/O constants: the platform path separator and UTF-8, which also serves as the
 * default charset.
 */
package rock.paper.scissors.download;

import java.io.File;
import java.nio.charset.Charset;

public abstract class IoConstants {

    public static final String fileSeparator = File.separator;
    public static final Charset utf8 = Charset.forName("UTF-8");
    public static final Charset defaultCharset = utf8;

}
