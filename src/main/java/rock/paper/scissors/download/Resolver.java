package rock.paper.scissors.download;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

/**
 * Produces a TypeAdapter for the given type using the supplied Gson.
 */
public interface Resolver {
    TypeAdapter resolve(Gson converter, TypeToken type);
}
