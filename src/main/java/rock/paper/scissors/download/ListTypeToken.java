package rock.paper.scissors.download;

import java.util.List;

/**
 * Captures the generic type of a list of strings.
 */
class ListTypeToken extends TypeToken<List<String>> {
    public ListTypeToken() {
    }
}
