/*
 * Keeps a process-wide key/value store in one static ConcurrentHashMap, so every caller shares the
 * same entries. Each single operation is thread-safe. put and remove reject empty keys, and put
 * also rejects null values, so a null from get means the key is absent. The typed getters hand the
 * raw value to CastUtils. A missing key then gives -1, false or the empty string, and a value of
 * the wrong type throws ApplicationException.
 */
package br.com.galvidor.commons.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 
 *         Singleton highly concurrent registry implementation
 *
 */
public final class Registry {

    private final static ConcurrentMap<String, Object> MAP = new ConcurrentHashMap<String, Object>();

    private Registry() {
    }

    public static void put(String key, Object value) {
        Validate.isTrue(StringUtils.isNotEmpty(key), "key cannot be empty");
        Validate.notNull(value, "value cannot be null");
        MAP.put(key, value);
    }

    /**
     * There is no key check here, so a null key throws NullPointerException from ConcurrentHashMap
     * rather than IllegalArgumentException.
     */
    public static Object get(String key) {
        return MAP.get(key);
    }

    public static Object remove(String key) {
        Validate.isTrue(StringUtils.isNotEmpty(key), "key cannot be empty");
        return MAP.remove(key);
    }

    public static long getAsLong(String key) {
        // A key holding an Integer throws instead of widening, because CastUtils accepts only
        // Long.
        return CastUtils.asLong(MAP.get(key));
    }
    
    public static boolean getAsBoolean(String key) {
        return CastUtils.asBoolean(MAP.get(key));
    }
    
    public static String getAsString(String key) {
        return CastUtils.asString(MAP.get(key));
    }

    public static final class CommonsKey {

        private CommonsKey() {
        }

        /**
         * Value will be {@link android.content.Context}
         */
        public static final String APPLICATION_CONTEXT = "application_context";
        
        /**
         * Value will be a {@link android.content.res.AssetManager} instance
         */
        public static final String ASSETS = "assets";
        
        /**
         * Value will be {@link Boolean}
         */
        public static final String DEVELOPER_MODE = "developer_mode";
        
        /**
         * Value will be {@link br.com.galvidor.commons.util.Command}
         */
        public static final String SPLASH_COMMAND = "splash_command";
    }
}
