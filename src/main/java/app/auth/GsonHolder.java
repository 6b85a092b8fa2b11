/*
 * Hands out a shared Gson. It prefers one stored under the delegate key and otherwise lazily
 * builds a default that serializes nulls and leaves HTML characters unescaped.
 */
package app.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GsonHolder {
    public static final Map<String, Gson> gsonCache = new ConcurrentHashMap<>();
    private static final String DELEGATE_GSON = "delegateGson";
    private static final String DEFAULT_GSON = "defaultGson";

    public static Gson getGson() {
        Gson goal;

        // The delegate entry is found only if other code puts it into the public map; this class
        // never stores it.
        goal = gsonCache.get(DELEGATE_GSON);
        if (goal != null) {
            return goal;
        }

        goal = gsonCache.get(DEFAULT_GSON);
        if (goal == null) {
            // Default Gson configuration with null serialization enabled
            goal = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
            gsonCache.put(DEFAULT_GSON, goal);
        }

        return goal;
    }
}
