/*
 * Stand-in for the analytics client, which is outside this program: it logs each event that it is
 * given and sends nothing anywhere.
 */
package rock.paper.scissors.download;

import android.util.Log;

import java.util.HashMap;

public final class Analytics {

    public static void trackEvent(String event) {
        Log.i("Analytics", event);
    }

    public static HashMap<String, String> eventMap(String event) {
        HashMap<String, String> params = new HashMap<>();
        params.put("event", event);
        return params;
    }

    public static void report(HashMap params) {
        Log.i("Analytics", String.valueOf(params));
    }
}
