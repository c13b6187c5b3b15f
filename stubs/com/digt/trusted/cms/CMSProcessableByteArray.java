/*
 * Stand-in for the DIGT "Trusted Java" GOST CMS provider, which no registry serves. Written from
 * the calls of com.altevel.email.cryptopro.CryptoPro; BouncyCastle 1.49 does the work.
 */
package com.digt.trusted.cms;

public class CMSProcessableByteArray extends org.bouncycastle.cms.CMSProcessableByteArray implements CMSProcessable {

    public CMSProcessableByteArray(byte[] bytes) {
        super(bytes);
    }
}
