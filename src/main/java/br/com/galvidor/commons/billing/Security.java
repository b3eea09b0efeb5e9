package br.com.galvidor.commons.billing;

import android.util.Base64;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.UnhandledException;
import br.com.galvidor.commons.util.Validate;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <pre>
 * Security-related methods for in-app billing.
 * </pre>
 *
 */
final class Security {
  private static final String LOG_TAG = "Security";

  /**
   * The Android application public key, base64-encoded: read only when a signature is verified, so
   * unsigned data (which can revoke but never grant) needs no key.
   */
  private final String publicKey;

  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * A set of nonces that have been generated but not yet validated.
   */
  private static Set<Long> sKnownNonces = new HashSet<>();

  /**
   * Generates a nonce
   */
  public static long generateAndKeepNonce() {
    long nonce = RANDOM.nextLong();
    sKnownNonces.add(nonce);
    return nonce;
  }

  /**
   * Removes the nonce from the cache
   */
  public static void removeNonce(long nonce) {
    sKnownNonces.remove(nonce);
  }

  /**
   * Checks that the nonce exists in the cache
   */
  public static boolean isNonceKnown(long nonce) {
    return sKnownNonces.contains(nonce);
  }

  /**
   * @param publicKey base64-encoded public key to use for verifying.
   */
  public Security(String publicKey) {
    this.publicKey = publicKey;
  }

  /**
   * Verifies that the data was signed with the given signature, and returns the
   * verified orders. The data is in JSON format and signed using the
   * SHA1withRSA algorithm.
   *
   * @param signedData signed data from server.
   * @param signature server signature.
   * @return the verified orders, or an empty list if the verification failed.
   */
  public List<Order> verifyPurchase(String signedData, String signature) {
    List<Order> orders = Collections.emptyList();

    if (StringUtils.isEmpty(signedData)) {
      return orders;
    }

    boolean verified = false;
    if (StringUtils.isNotEmpty(signature)) {
      verified = verify(signedData, signature);
      if (!verified) {
        LogU.w(LOG_TAG, "Signature does not match data");
        return orders;
      }
    }

    VerifiedPurchase purchase = VerifiedPurchase.fromJson(signedData, verified);

    // Verify that the nonce matches the one we generated.
    long nonce = purchase.nonce();
    if (!isNonceKnown(nonce)) {
      LogU.e(LOG_TAG, "Nonce not found:", Long.valueOf(nonce));
    } else {
      removeNonce(nonce);
      orders = purchase.orders();
    }

    return orders;
  }

  private PublicKey newPublicKey(String publicKey) {
    try {
      byte[] decodedKey = Base64.decode(publicKey, Base64.DEFAULT);
      KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
      return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    } catch (NoSuchAlgorithmException e) {
      throw new UnhandledException("unknown algorithm " + KEY_FACTORY_ALGORITHM, e);
    } catch (InvalidKeySpecException e) {
      throw new IllegalStateException("invalid key specification", e);
    }
  }

  private Signature newSigner() {
    try {
      return Signature.getInstance(SIGNATURE_ALGORITHM);
    } catch (NoSuchAlgorithmException e) {
      throw new UnhandledException("unknown algorithm " + SIGNATURE_ALGORITHM, e);
    }
  }

  private boolean verify(String signedData, String signature) {
    Validate.notEmpty(signedData, "signedData cannot be empty");
    Validate.notEmpty(signature, "signature cannot be empty");

    Signature sig = newSigner();
    try {
      sig.initVerify(newPublicKey(publicKey));
    } catch (InvalidKeyException e) {
      throw new IllegalStateException("invalid key " + publicKey, e);
    }

    try {
      sig.update(signedData.getBytes());
      if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
        LogU.w(LOG_TAG, "Signature verification failed");
        return false;
      }

      return true;
    } catch (SignatureException e) {
      throw new IllegalStateException("invalid signature", e);
    }
  }

  private static final String KEY_FACTORY_ALGORITHM = "RSA";
  private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
}
