/*
 * Stand-in for the device's Android Keystore, which the host does not have: a security provider
 * named "AndroidKeyStore" whose keys are kept in memory. Its AES key generator takes the alias and
 * size from the KeyGenParameterSpec and stores the key under that alias. install() puts a new,
 * empty keystore in place, as a device has before the app first runs.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";
  /**
   * Keys live only in this static map for the process, and install() empties it; the device
   * keystore keeps them across restarts.
   */
  private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  public static void install() {
    Security.removeProvider(NAME);
    KEYS.clear();
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, key);
    }
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec mSpec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      // Only the spec's alias and key size are used; the purposes, block modes and padding that
      // the device keystore enforces are ignored.
      mSpec = (KeyGenParameterSpec) params;
    }
    @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
    @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }

    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
        generator.init(mSpec.getKeySize());
        // An ordinary SunJCE key whose bytes can be read, unlike a device keystore key.
        SecretKey key = generator.generateKey();
        KEYS.put(mSpec.getKeystoreAlias(), key);
        return key;
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
