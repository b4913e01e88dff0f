package rock.paper.scissors.download;

import com.solvoza.mod.kernel.gson.JsonConverter;
import com.solvoza.mod.kernel.gson.JsonValue;

/**
 * Produces a JsonValue for the given type using the supplied converter.
 */
public interface Resolver {
    JsonValue resolve(JsonConverter converter, TypeToken type);
}
