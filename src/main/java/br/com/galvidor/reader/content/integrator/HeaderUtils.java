/*
 * Supplies header arrays of name and value pairs: one shared zero-length array for requests that
 * need no extra headers, and a one-element array carrying the test-only bypass parameter.
 */
package br.com.galvidor.reader.content.integrator;

import android.util.Pair;

import br.com.galvidor.commons.util.ArrayUtils;

import java.lang.reflect.Array;

public final class HeaderUtils {

    private static final String TEST_ONLY_PURPOSE_BYPASS_SECURITY_HEADER_PARAMETER = "bypassToken";

    private static final String TEST_ONLY_PURPOSE_BYPASS_SECURITY_HEADER_VALUE = "BYPASS_TOKEN_PLACEHOLDER";

    /**
     * Built through Array.newInstance because a generic array cannot be created directly; since it
     * has no elements, one shared instance can be returned on every call.
     */
    private static final Pair<String, String>[] EMPTY_HEADER = (Pair<String, String>[]) (Pair<?, ?>[]) Array.newInstance(Pair.class, 0);

    private HeaderUtils() {

    }

    @SuppressWarnings("unchecked")
    public static Pair<String, String>[] emptyHeader() {
        return EMPTY_HEADER;
    }

    public static Pair<String, String>[] testOnlyPurposeBypassSecurityHeader() {
        // Pairs the parameter name with its value as the array's only element.
        return ArrayUtils.wrapAsArray(new Pair[]{new Pair<>(TEST_ONLY_PURPOSE_BYPASS_SECURITY_HEADER_PARAMETER, TEST_ONLY_PURPOSE_BYPASS_SECURITY_HEADER_VALUE)});
    }

}
