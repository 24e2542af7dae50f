// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: an in-memory
// key store shared by all instances, and an "AES" key generator that takes the alias and key size
// from a KeyGenParameterSpec and stores a real AES key (SunJCE) under that alias.
package com.zalnoria.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, Key> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
        putService(new StandInService(this, "KeyStore", "AndroidKeyStore", Store.class.getName()));
        putService(new StandInService(this, "KeyGenerator", "AES", Generator.class.getName()));
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    // Builds the engines directly, so lookups work whichever class loader loaded this class.
    private static final class StandInService extends Provider.Service {
        StandInService(Provider provider, String type, String algorithm, String className) {
            super(provider, type, algorithm, className, null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return getType().equals("KeyStore") ? new Store() : new Generator();
        }
    }

    /** The in-memory key store: secret keys by alias, no certificates. */
    private static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Key key = KEYS.get(alias); // like the device, no password is needed
            return key instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) key) : null;
        }

        /**
         * This is always null because the stub holds only secret keys, while the device store
         * gives chains for its key pairs.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Certificate entries are refused here, though the device store accepts them.
            throw new UnsupportedOperationException();
        }

        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (KEYS) { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        }

        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new UnsupportedOperationException("AndroidKeyStore loads only from null");
        }
    }

    /** "AES" generator: init with a KeyGenParameterSpec, then generateKey stores the key under its alias. */
    private static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int keySize = 256;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            this.random = random;
        }

        // The spec is read by reflection (getKeystoreAlias, getKeySize): it may come from
        // another class loader than this class (each Robolectric sandbox has its own).
        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (params == null) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            try {
                // Only the alias and size are read; the spec's purposes, block modes and padding
                // go unenforced, unlike on the device.
                Method aliasMethod = params.getClass().getMethod("getKeystoreAlias");
                Method sizeMethod = params.getClass().getMethod("getKeySize");
                String a = (String) aliasMethod.invoke(params);
                int size = (Integer) sizeMethod.invoke(params);
                if (a == null || a.isEmpty()) throw new InvalidAlgorithmParameterException("empty key alias");
                alias = a;
                // An unset size (the spec gives -1) becomes 256 bits here, while the device
                // generator's AES default is 128.
                keySize = size > 0 ? size : 256;
                this.random = random;
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new InvalidAlgorithmParameterException("not a KeyGenParameterSpec: " + params.getClass(), e);
            }
        }

        /**
         * This is accepted without a spec and then stores nothing, whereas the device generator
         * cannot be set up without a KeyGenParameterSpec.
         */
        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            keySize = keysize;
            this.random = random;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator real = KeyGenerator.getInstance("AES", "SunJCE");
                if (random != null) real.init(keySize, random);
                else real.init(keySize);
                // This is a software key whose getEncoded gives its bytes; device keys give null.
                SecretKey key = real.generateKey();
                if (alias != null) KEYS.put(alias, key);
                return key;
            } catch (GeneralSecurityException e) {
                throw new ProviderException("AES key generation failed", e);
            }
        }
    }
}
