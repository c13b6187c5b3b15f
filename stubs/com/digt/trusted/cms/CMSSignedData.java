/*
 * Stand-in for the DIGT "Trusted Java" GOST CMS provider, which no registry serves. Written from
 * the calls of com.altevel.email.cryptopro.CryptoPro; BouncyCastle 1.49 does the work.
 */
package com.digt.trusted.cms;

import java.io.IOException;
import java.io.InputStream;

public class CMSSignedData {

    private final org.bouncycastle.cms.CMSSignedData data;

    CMSSignedData(org.bouncycastle.cms.CMSSignedData data) {
        this.data = data;
    }

    /**
     * Signed data with the content inside.
     */
    public CMSSignedData(InputStream in) throws Exception {
        this(new org.bouncycastle.cms.CMSSignedData(in));
    }

    /**
     * Detached signature of the given content.
     */
    public CMSSignedData(CMSProcessable content, InputStream in) throws Exception {
        this(new org.bouncycastle.cms.CMSSignedData(content, in));
    }

    public SignerInformationStore getSignerInfos() {
        return new SignerInformationStore(data.getSignerInfos());
    }

    public CMSProcessable getSignedContent() {
        return data.getSignedContent() == null ? null
                : new CMSProcessableByteArray((byte[]) data.getSignedContent().getContent());
    }

    public byte[] getEncoded() throws IOException {
        return data.getEncoded();
    }
}
