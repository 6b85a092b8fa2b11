package app.auth;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Excluder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GsonHolder {
    public static final Map<String, Gson> gsonCache = new ConcurrentHashMap<>();
    private static final String DELEGATE_GSON = "delegateGson";
    private static final String DEFAULT_GSON = "defaultGson";

    public static Gson getGson() {
        Gson goal;

        goal = gsonCache.get(DELEGATE_GSON);
        if (goal != null) {
            return goal;
        }

        goal = gsonCache.get(DEFAULT_GSON);
        if (goal == null) {
            // Default Gson configuration with null serialization enabled
            Excluder excluder = Excluder.DEFAULT;
            LongSerializationPolicy defaults = LongSerializationPolicy.DEFAULT;
            FieldNamingPolicy fieldNamingPolicy = FieldNamingPolicy.IDENTITY;
            Map instanceCreators = new HashMap<>();
            List<TypeAdapterFactory> factories = new ArrayList<>();
            List<TypeAdapterFactory> hierarchyFactories = new ArrayList<>();
            int factoriesSize = factories.size() + hierarchyFactories.size() + 3;
            List<TypeAdapterFactory> adapterFactories = new ArrayList<>(factoriesSize);
            adapterFactories.addAll(factories);
            Collections.reverse(adapterFactories);
            List<TypeAdapterFactory> additionalFactories = new ArrayList<>(hierarchyFactories);
            Collections.reverse(additionalFactories);
            adapterFactories.addAll(additionalFactories);
            boolean serializeNulls = true;
            boolean complexMapKeySerialization = false;
            boolean generateNonExecutableJson = false;
            boolean escapeHtmlChars = false;
            boolean prettyPrinting = false;
            boolean lenient = false;
            boolean serializeSpecialFloatingPointValues = false;
            String datePattern = null;
            int dateStyle = DateFormat.DEFAULT;
            int timeStyle = DateFormat.DEFAULT;
            goal = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
            gsonCache.put(DEFAULT_GSON, goal);
        }

        return goal;
    }
}
