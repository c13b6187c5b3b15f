/*
 * Stand-in for the DIGT "Trusted Java" GOST CMS provider, which no registry serves. Written from
 * the calls of com.altevel.email.cryptopro.CryptoPro; BouncyCastle 1.49 does the work.
 */
package com.digt.trusted.cms;

/**
 * Content to be signed, or signed content; getContent() gives its bytes.
 */
public interface CMSProcessable extends org.bouncycastle.cms.CMSProcessable {
}
