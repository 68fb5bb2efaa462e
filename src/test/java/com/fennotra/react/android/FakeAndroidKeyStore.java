/*
 * Registers an in-memory JCA provider named AndroidKeyStore whose KeyStore and AES KeyGenerator
 * share the static KEYS map. install must run before code asks for these services: it drops any
 * provider of that name, empties KEYS and adds a fresh instance. Generating a key with a
 * KeyGenParameterSpec stores random AES key bytes under the spec's alias. The KeyStore then reads,
 * lists and deletes keys by alias and ignores passwords.
 */
package com.fennotra.react.android;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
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
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test stand-in for the device's "AndroidKeyStore" JCA provider: KeyStore "AndroidKeyStore" and
 * KeyGenerator "AES" (initialised with a KeyGenParameterSpec), keys kept in memory as plain AES keys.
 */
public final class FakeAndroidKeyStore extends Provider {
  /**
   * Shared by every Store and generator instance and keyed by alias; being static, it keeps its
   * keys until install clears them.
   */
  static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

  private FakeAndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "in-memory test AndroidKeyStore");
    // The JCA creates these classes by name through their no-argument constructors, so they must
    // be public static nested classes.
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** Call before MasterKey.Builder.build(): (re)registers the provider, with no keys. */
  public static synchronized void install() {
    Security.removeProvider("AndroidKeyStore"); // one left by an earlier test's (or sandbox's) class
    KEYS.clear();
    // addProvider refuses a name that is already installed, so the removal above is what lets the
    // new instance in.
    Security.addProvider(new FakeAndroidKeyStore());
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      // Only a KeyGenParameterSpec is accepted; any other spec type fails this cast.
      spec = (KeyGenParameterSpec) params;
    }
    /**
     * Without a spec there is no alias or key size, so the other initialisers are refused.
     */
    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
    @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

    @Override protected SecretKey engineGenerateKey() {
      // Key size is given in bits: a 256-bit spec gives 32 random bytes.
      byte[] bytes = new byte[spec.getKeySize() / 8];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      // A second key generated for the same alias replaces the first.
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    /**
     * Loading reads nothing, so load(null) is enough before use.
     */
    @Override public void engineLoad(InputStream in, char[] password) {}
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { KEYS.put(alias, key); }
    // certificates: not used by androidx.security / Tink
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    /**
     * There are no certificate entries, so certificate lookups answer null or false.
     */
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
  }
}
