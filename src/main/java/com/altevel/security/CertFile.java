/*
 * Reads a single X.509 certificate from a file through the security provider given by name.
 */
package com.altevel.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads an X.509 certificate file (DER or PEM).
 */
public class CertFile {

	/**
	 * An unregistered provider name fails before the file is parsed, and the finally closes the
	 * stream whether parsing succeeds or not.
	 */
	public static X509Certificate getCertificate(File file, String provider) throws Exception {
		InputStream in = new FileInputStream(file);
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509", provider).generateCertificate(in);
		} finally {
			in.close();
		}
	}
}
