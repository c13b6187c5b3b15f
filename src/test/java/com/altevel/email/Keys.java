/*
 * Builds self-signed X.509 v3 test certificates with bouncycastle. Subject and issuer are both
 * CN=test, and the current time in milliseconds serves as the serial number.
 */
package com.altevel.email;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Self-signed test certificates. */
final class Keys {

    /**
     * Signs the pair's public key with its own private key, so the certificate verifies against
     * itself.
     */
    static X509Certificate certificate(KeyPair pair, String algorithm, String provider) throws Exception {
        return certificate(pair.getPublic(), pair.getPrivate(), algorithm, provider);
    }

    static X509Certificate certificate(PublicKey key, PrivateKey signer, String algorithm, String provider) throws Exception {
        X500Name name = new X500Name("CN=test");
        long now = System.currentTimeMillis();
        JcaContentSignerBuilder builder = new JcaContentSignerBuilder(algorithm);
        // A null provider leaves the choice to the default JCA provider lookup.
        if (provider != null) builder.setProvider(provider);
        // Validity runs from 60000 ms (one minute) before now to 3600000 ms (one hour) after it.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
                new Date(now + 3600000), name, key).build(builder.build(signer)));
    }
}
