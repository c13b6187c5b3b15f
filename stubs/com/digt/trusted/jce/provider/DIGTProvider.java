/*
 * Stand-in for the DIGT "Trusted Java" GOST CMS provider, which no registry serves. Written from
 * the calls of com.altevel.email.cryptopro.CryptoPro; BouncyCastle 1.49 does the work.
 */
package com.digt.trusted.jce.provider;

import java.security.Provider;

/**
 * Provider "DIGT": CertStore "Collection", the GOST R 34.11-94 digest and GOST R 34.10-2001
 * signatures, through BouncyCastle's implementations.
 */
public class DIGTProvider extends Provider {

    public DIGTProvider() {
        super("DIGT", 1.0, "GOST R 34.10-2001 / 34.11-94 on BouncyCastle");
        put("CertStore.Collection", "org.bouncycastle.jce.provider.CertStoreCollectionSpi");
        put("MessageDigest.GOST3411", "org.bouncycastle.jcajce.provider.digest.GOST3411$Digest");
        put("Alg.Alias.MessageDigest.1.2.643.2.2.9", "GOST3411");
        put("KeyFactory.ECGOST3410", "org.bouncycastle.jcajce.provider.asymmetric.ecgost.KeyFactorySpi");
        put("KeyPairGenerator.ECGOST3410", "org.bouncycastle.jcajce.provider.asymmetric.ecgost.KeyPairGeneratorSpi");
        put("Signature.GOST3411WITHECGOST3410", "org.bouncycastle.jcajce.provider.asymmetric.ecgost.SignatureSpi");
        put("Alg.Alias.Signature.GOST3411withECGOST3410", "GOST3411WITHECGOST3410");
        put("Alg.Alias.Signature.ECGOST3410", "GOST3411WITHECGOST3410");
        put("Alg.Alias.Signature.1.2.643.2.2.3", "GOST3411WITHECGOST3410");
        put("Alg.Alias.Signature.1.2.643.2.2.19", "GOST3411WITHECGOST3410");
    }
}
