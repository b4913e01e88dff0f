/*
 * Empty subclass whose only content is the type argument HashMap<Integer, Boolean> it passes to
 * TypeToken.
 */
package rock.paper.scissors.download;

import java.util.HashMap;

class CompletionMapTypeToken extends TypeToken<HashMap<Integer, Boolean>> {
    public CompletionMapTypeToken() {
    }
}
