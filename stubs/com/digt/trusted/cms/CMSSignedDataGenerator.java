/*
 * Stand-in for the DIGT "Trusted Java" GOST CMS provider, which no registry serves. Written from
 * the calls of com.altevel.email.cryptopro.CryptoPro; BouncyCastle 1.49 does the work.
 */
package com.digt.trusted.cms;

import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;

public class CMSSignedDataGenerator {

    private final org.bouncycastle.cms.CMSSignedDataGenerator generator = new org.bouncycastle.cms.CMSSignedDataGenerator();

    public void addSigner(PrivateKey key, X509Certificate cert, String digestOID) {
        generator.addSigner(key, cert, digestOID);
    }

    public void addCertificatesAndCRLs(CertStore store) throws Exception {
        generator.addCertificatesAndCRLs(store);
    }

    /**
     * Signs the content with the provider's algorithms; encapsulate puts the content in the result.
     */
    public CMSSignedData generate(CMSProcessable content, boolean encapsulate, String provider) throws Exception {
        return new CMSSignedData(generator.generate(content, encapsulate, provider));
    }
}
