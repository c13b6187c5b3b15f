/*
 * Stand-in for the DIGT "Trusted Java" GOST CMS provider, which no registry serves. Written from
 * the calls of com.altevel.email.cryptopro.CryptoPro; BouncyCastle 1.49 does the work.
 */
package com.digt.trusted.jce.provider;

import java.security.Provider;

/**
 * Provider "DIGT": CertStore "Collection", the GOST R 34.11-94 digest, GOST R 34.10-2001
 * signatures and keys, through BouncyCastle's implementations, and the key store CSPKeyStore.
 */
public class DIGTProvider extends Provider {

    public DIGTProvider() {
        super("DIGT", 1.0, "GOST R 34.10-2001 / 34.11-94 on BouncyCastle");
        put("CertStore.Collection", "org.bouncycastle.jce.provider.CertStoreCollectionSpi");
        put("MessageDigest.GOST3411", "org.bouncycastle.jcajce.provider.digest.GOST3411$Digest");
        put("Signature.GOST3411WITHECGOST3410", "org.bouncycastle.jcajce.provider.asymmetric.ecgost.SignatureSpi");
        put("KeyFactory.ECGOST3410", "org.bouncycastle.jcajce.provider.asymmetric.ecgost.KeyFactorySpi");
        put("Alg.Alias.KeyFactory.1.2.643.2.2.19", "ECGOST3410");
        put("KeyStore.CryptoProCSPKeyStore", CSPKeyStore.class.getName());
    }
}
