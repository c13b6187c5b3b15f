/*
 * Stand-in for the DIGT "Trusted Java" GOST CMS provider, which no registry serves. Written from
 * the calls of com.altevel.email.cryptopro.CryptoPro; BouncyCastle 1.49 does the work.
 */
package com.digt.trusted.cms;

import java.util.ArrayList;
import java.util.Collection;

public class SignerInformationStore {

    private final org.bouncycastle.cms.SignerInformationStore store;

    SignerInformationStore(org.bouncycastle.cms.SignerInformationStore store) {
        this.store = store;
    }

    /**
     * The signers, as SignerInformation.
     */
    public Collection getSigners() {
        Collection<SignerInformation> signers = new ArrayList<SignerInformation>();
        for (Object signer : store.getSigners()) {
            signers.add(new SignerInformation((org.bouncycastle.cms.SignerInformation) signer));
        }
        return signers;
    }
}
