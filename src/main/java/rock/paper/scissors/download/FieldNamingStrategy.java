/*
 * Maps a reflected Field to the name a caller should use for it.
 */
package rock.paper.scissors.download;

import java.lang.reflect.Field;

public interface FieldNamingStrategy
{

    String translateName(Field f);

}
