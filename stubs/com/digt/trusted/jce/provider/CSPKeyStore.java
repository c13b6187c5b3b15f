/*
 * Stand-in for the DIGT provider's "CryptoProCSPKeyStore", which holds the key containers of the
 * Windows user in the CryptoPro CSP. Here the containers are the entries of a PKCS#12 file named
 * by the system property standin.cryptopro.keystore; each key opens with its own password.
 */
package com.digt.trusted.jce.provider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Read-only: the stream given to load names the store ("CurrentUser") and is not read.
 */
public class CSPKeyStore extends KeyStoreSpi {

    public static final String FILE = "standin.cryptopro.keystore";

    private KeyStore store;

    public void engineLoad(InputStream stream, char[] password) throws java.io.IOException {
        String file = System.getProperty(FILE);
        if (file == null) {
            throw new java.io.IOException("No key containers: set -D" + FILE + "=<PKCS#12 file>");
        }
        try (InputStream in = new FileInputStream(file)) {
            store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
    }

    public Key engineGetKey(String alias, char[] password)
            throws java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException {
        try {
            return store.getKey(alias, password);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        return call(() -> store.getCertificateChain(alias));
    }

    public Certificate engineGetCertificate(String alias) {
        return call(() -> store.getCertificate(alias));
    }

    public Date engineGetCreationDate(String alias) {
        return call(() -> store.getCreationDate(alias));
    }

    public Enumeration<String> engineAliases() {
        return call(store::aliases);
    }

    public boolean engineContainsAlias(String alias) {
        return call(() -> store.containsAlias(alias));
    }

    public int engineSize() {
        return call(store::size);
    }

    public boolean engineIsKeyEntry(String alias) {
        return call(() -> store.isKeyEntry(alias));
    }

    public boolean engineIsCertificateEntry(String alias) {
        return call(() -> store.isCertificateEntry(alias));
    }

    public String engineGetCertificateAlias(Certificate cert) {
        return call(() -> store.getCertificateAlias(cert));
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException("read-only");
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("read-only");
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("read-only");
    }

    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException("read-only");
    }

    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("read-only");
    }

    private interface Call<T> {
        T call() throws KeyStoreException;
    }

    private static <T> T call(Call<T> call) {
        try {
            return call.call();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
