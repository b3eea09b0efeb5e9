/*
 * Builds per-request authentication parameters for a URL. Each request gets a new unique id, made
 * from the registered ReaderSpec name and a random long, and a token that is the MD5 hash of the
 * key, the URL and that id. The same pair can be produced as a query string or as header pairs.
 * One shared instance is created lazily, and creating it needs a ReaderSpec already registered in
 * the Registry.
 */
package br.com.galvidor.reader.security;

import android.util.Pair;

import br.com.galvidor.commons.security.MD5;
import br.com.galvidor.commons.util.ArrayUtils;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.reader.application.ReaderSpec;

import java.security.SecureRandom;

public class SecurityParameterFactory {
    private static final String UNIQUE_ID_SECURITY_PARAMETER = "uniqueId";
    private static final String TOKEN_SECURITY_PARAMETER = "token";
    private static final String PRIVATE_KEY = "PRIVATE_KEY_PLACEHOLDER";
    
    private static SecurityParameterFactory instance;
    
    private final String name;
    private final SecureRandom secureRandom;

    /**
     * Throws IllegalStateException when no ReaderSpec is registered. getInstance stores only an
     * instance that was built, so a later call tries again.
     */
    private SecurityParameterFactory() {
        ReaderSpec readerSpec = (ReaderSpec) Registry.get(ReaderSpec.KEY);
        if (readerSpec == null) {
            throw new IllegalStateException("must have an ReaderSpec implementation registered");
        }
        
        name = readerSpec.name();
        secureRandom = new SecureRandom();
    }

    synchronized public static SecurityParameterFactory getInstance() {
        if (instance == null) {
            instance = new SecurityParameterFactory();
        }

        return instance;
    }
    
    /**
     * Each call draws a new unique id, so two calls for the same URL return different strings. For
     * example, with the name reader and a random long of 42, the result is
     * uniqueId=reader-42&token= followed by the hash of the key, the URL and reader-42.
     */
    public String getSecureQueryStringFor(String url) {
        SecureRequestParameters secParams = new SecureRequestParameters(url);
        return UNIQUE_ID_SECURITY_PARAMETER + "=" + secParams.uniqueId + "&" + TOKEN_SECURITY_PARAMETER + "=" + secParams.token;
    }
    
    @SuppressWarnings("unchecked")
    public Pair<String, String>[] getSecureHeaderFor(String url) {
        SecureRequestParameters secParams = new SecureRequestParameters(url);
        
        return ArrayUtils.wrapAsArray(
            new Pair<String, String>(UNIQUE_ID_SECURITY_PARAMETER, secParams.uniqueId),
            new Pair<String, String>(TOKEN_SECURITY_PARAMETER, secParams.token)
        );
    }
    
    SecureRequestParameters getSecureRequestParametersFor(String url) {
        return new SecureRequestParameters(url);
    }
    
    final class SecureRequestParameters {
        private final Object lock = new Object();
        final String uniqueId;
        final String token;

        private SecureRequestParameters(String url) {
            synchronized (lock) {
                uniqueId = newUniqueId();
                // The token depends on the id drawn just above, so the two values must come from
                // the same SecureRequestParameters instance.
                token = MD5.hash(rawToken(url, uniqueId));
            }
        }

        private String newUniqueId() {
            // The random long can be negative, which gives an id with two dashes, such as
            // reader--7.
            return new StringBuilder(name).append("-").append(secureRandom.nextLong()).toString();
        }

        private String rawToken(String url, String uniqueId) {
            return PRIVATE_KEY + url + uniqueId;
        }
    }
    
}
