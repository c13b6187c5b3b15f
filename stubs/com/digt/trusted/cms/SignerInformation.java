/*
 * Stand-in for the DIGT "Trusted Java" GOST CMS provider, which no registry serves. Written from
 * the calls of com.altevel.email.cryptopro.CryptoPro; BouncyCastle 1.49 does the work.
 */
package com.digt.trusted.cms;

import java.security.cert.X509Certificate;

public class SignerInformation {

    private final org.bouncycastle.cms.SignerInformation signer;

    SignerInformation(org.bouncycastle.cms.SignerInformation signer) {
        this.signer = signer;
    }

    /**
     * True when the signature checks with the certificate's key through the provider.
     */
    public boolean verify(X509Certificate cert, String provider) throws Exception {
        return signer.verify(cert, provider);
    }
}
