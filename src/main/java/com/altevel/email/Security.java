/*
 * Declares sign and verify overloads that all lead to two abstract methods, one that signs an
 * EMail and one that checks a MimeMessage against a single certificate, so a subclass implements
 * only those two. The shorter overloads pass null for provider and digest, and the implementation
 * picks its own defaults. The EMail overloads unwrap the MimeMessage, call the MimeMessage form
 * and wrap a non-null result in a new EMail. Checking against several certificates or a KeyStore
 * tries the certificates one by one and stops at the first one that verifies.
 */
package com.altevel.email;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.mail.internet.MimeMessage;

public abstract class Security {

	/**
	 * A null provider and a null digest reach the abstract sign, so the subclass defaults apply.
	 */
	public EMail sign(EMail message, Certificate certificate, PrivateKey key) throws Exception {
		return sign(message, certificate, key, null);
	}

	public EMail sign(EMail message, Certificate certificate, PrivateKey key, String provider) throws Exception {
		return sign(message, certificate, key, provider, null);
	}

	public abstract EMail sign(EMail message, Certificate certificate, PrivateKey key, String provider,
			String digest) throws Exception;

	@Deprecated
	public MimeMessage sign(MimeMessage message, Certificate certificate, PrivateKey key) throws Exception {
		return sign(message, certificate, key, null);
	}

	@Deprecated
	public MimeMessage sign(MimeMessage message, Certificate certificate, PrivateKey key, String provider)
			throws Exception {
		return sign(message, certificate, key, provider, null);
	}

	/**
	 * A message with no charset is wrapped as Windows-1251. The message is signed in place and
	 * returned.
	 */
	@Deprecated
	public MimeMessage sign(MimeMessage message, Certificate certificate, PrivateKey key, String provider,
			String digest) throws Exception {
		// The charset comes from the message's own Content-Type parameter and is null when that
		// parameter is absent.
		String charset = new javax.mail.internet.ContentType(message.getContentType()).getParameter("charset");
		EMail email = new EMail(message, charset == null ? "Windows-1251" : charset);
		sign(email, certificate, key, provider, digest);
		return email.getMessage();
	}

	public EMail verify(EMail message, Certificate certificate) throws Exception {
		return verify(message, certificate, null);
	}

	public EMail verify(EMail message, Certificate certificate, String provider) throws Exception {
		// An unsigned message is not verified: null, as when no signer matches.
		if (message.isSigned()) {
			MimeMessage msg = verify(message.getMessage(), certificate, provider);
			return msg == null ? null : new EMail(msg);
		} else {
			return null;
		}
	}

	/**
	 * This overload does not check isSigned, so an unsigned message goes on to the subclass verify
	 * and meets whatever that does with it.
	 */
	public EMail verify(EMail message, KeyStore store) throws Exception {
		MimeMessage msg = verify(message.getMessage(), store);
		return msg == null ? null : new EMail(msg);
	}

	public EMail verify(EMail message, Certificate... certificates) throws Exception {
		return verify(message, null, certificates);
	}

	public EMail verify(EMail message, String provider, Certificate... certificates) throws Exception {
		MimeMessage msg = verify(message.getMessage(), provider, certificates);
		return msg == null ? null : new EMail(msg);
	}

	public MimeMessage verify(MimeMessage message, KeyStore store) throws Exception {
		// Only trusted certificate entries are collected, and key entries are skipped; a store
		// holding just one private key entry yields an empty array, so the call below returns
		// null.
		Enumeration<String> en = store.aliases();
		List<java.security.cert.Certificate> certificates = new ArrayList<java.security.cert.Certificate>();
		while (en.hasMoreElements()) {
			String alias = en.nextElement();
			if (store.isCertificateEntry(alias)) {
				certificates.add(store.getCertificate(alias));
			}
		}
		// The key store's own provider name is used for the check instead of the subclass default.
		return verify(message, store.getProvider().getName(),
				certificates.toArray(new java.security.cert.Certificate[certificates.size()]));
	}

	public MimeMessage verify(MimeMessage message, Certificate... certificates) throws Exception {
		return verify(message, null, certificates);
	}

	/**
	 * error stays true until one certificate returns without throwing, and until then ex holds the
	 * latest exception; the first non-null result is returned at once. For certificates that
	 * throw, return null, then throw, error ends false and the result is null; the exception is
	 * rethrown only if all three throw.
	 */
	public MimeMessage verify(MimeMessage message, String provider, Certificate... certificates) throws Exception {
		Exception ex = null;
		boolean error = true;
		MimeMessage verify = null;
		for (Certificate certificate : certificates) {
			try {
				verify = verify(message, certificate, provider);
				error = false;
			} catch (Exception e) {
				if (error) {
					ex = e;
				}
			}
			if (verify != null) {
				return verify;
			}
		}
		// rethrow only when every certificate failed with an exception
		if (error && ex != null) {
			throw ex;
		}
		return null;
	}

	public MimeMessage verify(MimeMessage message, Certificate certificate) throws Exception {
		return verify(message, certificate, null);
	}

	/**
	 * Implementations return the verified message, or null when no signer matches the certificate.
	 */
	public abstract MimeMessage verify(MimeMessage message, Certificate certificate, String provider) throws Exception;

}
