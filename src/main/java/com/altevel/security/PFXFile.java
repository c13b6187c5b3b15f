/*
 * Opens a PKCS#12 store with one password and keeps the certificate and private key of the first
 * key entry it finds. The constructor is private, so getInstance is the only way to get an
 * instance.
 */
package com.altevel.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Certificate and private key of the first key entry of a PKCS#12 (.pfx) file.
 */
public class PFXFile {

	private final X509Certificate certificate;
	private final PrivateKey privateKey;

	private PFXFile(X509Certificate certificate, PrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	/**
	 * The same password unlocks both the store and the key, and a null password fails on
	 * toCharArray.
	 */
	public static PFXFile getInstance(String path, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(path);
		try {
			store.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		// Aliases come in whatever order the store gives them, and entries that hold only a
		// certificate are passed over.
		Enumeration<String> en = store.aliases();
		while (en.hasMoreElements()) {
			String alias = en.nextElement();
			if (store.isKeyEntry(alias)) {
				return new PFXFile((X509Certificate) store.getCertificate(alias),
						(PrivateKey) store.getKey(alias, password.toCharArray()));
			}
		}
		// Reached when the store holds no key entry at all, an empty store included.
		throw new Exception("No private key in " + path);
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
