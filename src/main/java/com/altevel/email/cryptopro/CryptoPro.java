/*
 * Signs and checks messages as CMS (PKCS#7) signed data through the DIGT provider, which a static
 * block registers when the class loads. sign serialises the whole MimeMessage, headers included,
 * wraps it as encapsulated signed data carrying the signer's certificate, and sets those bytes as
 * the message content. verify handles two forms: opaque content read as a stream, or a two-part
 * multipart with detached data. On the first signer that verifies, it returns a copy of the
 * message with the signed content restored, and otherwise null.
 */
package com.altevel.email.cryptopro;

import com.digt.trusted.cms.CMSProcessable;
import com.digt.trusted.cms.CMSProcessableByteArray;
import com.digt.trusted.cms.CMSSignedData;
import com.digt.trusted.cms.CMSSignedDataGenerator;
import com.digt.trusted.cms.SignerInformation;
import com.digt.trusted.cms.SignerInformationStore;
import com.digt.trusted.jce.provider.DIGTProvider;
import com.altevel.email.EMail;
import com.altevel.email.Security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoPro extends Security {

	private static final Logger logger = LoggerFactory.getLogger(CryptoPro.class);

	/**
	 * Used as the provider name whenever the caller passes null, for CertStore lookup, generation
	 * and signer checks.
	 */
	public static String DEFAULT_PROVIDER = "DIGT";

	/**
	 * Passed to addSigner as the digest algorithm when the caller gives none.
	 */
	public static String DEFAULT_SIGNER = "1.2.643.2.2.9";

	static {
		// Registration runs once, at class load; a failure is only logged, so the class still
		// loads and later lookups by the DIGT name fail instead.
		try {
			java.security.Security.addProvider(new DIGTProvider());
		} catch (Throwable e) {
			logger.error("Error of initialization cryptopro provider:" + e, e);
		}
	}

	public EMail sign(EMail message, Certificate certificate, PrivateKey key, String provider, String digest)
			throws Exception {
		if (digest == null) {
			digest = DEFAULT_SIGNER;
		}
		if (provider == null) {
			provider = DEFAULT_PROVIDER;
		}
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// The store holds just the signer's certificate, and adding it to the generator puts that
		// certificate into the signed data.
		CertStore store = CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Arrays.asList(certificate)), provider);
		generator.addSigner(key, (X509Certificate) certificate, digest);
		generator.addCertificatesAndCRLs(store);

		// The whole message, headers as well as body, becomes the signed content.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.getMessage().writeTo(out);
		out.close();

		CMSProcessable msg = new CMSProcessableByteArray(out.toByteArray());
		// verify reads the signed content back out of this data, so the content has to be carried
		// inside it rather than detached.
		CMSSignedData s = generator.generate(msg, true, provider);

		// The encoded signed data replaces the body, and the outer headers stay, so the original
		// body now exists only inside the signature.
		message.getMessage().setContent(s.getEncoded(), "application/x-pkcs7-mime;");
		return message;
	}

	public MimeMessage verify(MimeMessage message, Certificate certificate, String provider) throws Exception {
		if (message.getContent() instanceof InputStream) {
			// A stream body is taken to be the whole encoded signed data, which is the form sign
			// produces.
			CMSSignedData data = new CMSSignedData((InputStream) message.getContent());
			SignerInformationStore signers = data.getSignerInfos();
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				try {
					if (signer.verify((X509Certificate) certificate, provider == null ? DEFAULT_PROVIDER : provider)) {
						// The embedded bytes are parsed as a full message; only its content and
						// content type are copied onto a copy of the outer message, and the
						// embedded headers are dropped.
						MimeMessage tmp = new MimeMessage(null,
								new ByteArrayInputStream((byte[]) data.getSignedContent().getContent()));
						MimeMessage msg = new MimeMessage(message);
						msg.setContent(tmp.getContent(), tmp.getContentType());
						return msg;
					}
				} catch (Exception e) {
					System.out.println("Warn:" + e);
				}
			}
		} else if (message.getContent() instanceof MimeMultipart) {
			MimeMultipart multipart = (MimeMultipart) message.getContent();
			// The first part is the content and the second is the signature; a three-part
			// multipart throws here.
			if (multipart.getCount() != 2) {
				throw new Exception("Count of part is " + multipart.getCount() + " and supported only 2");
			}
			BodyPart body = multipart.getBodyPart(0);
			BodyPart sign = multipart.getBodyPart(1);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The first part is serialised with its own headers, since those bytes are what the
			// detached signature covers.
			body.writeTo(out);
			out.close();
			CMSProcessable text = new CMSProcessableByteArray(out.toByteArray());
			// The signature part's content must come back as an InputStream, or this cast fails.
			CMSSignedData data = new CMSSignedData(text, (InputStream) sign.getContent());
			SignerInformationStore signers = data.getSignerInfos();
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				try {
					if (signer.verify((X509Certificate) certificate, provider == null ? DEFAULT_PROVIDER : provider)) {
						MimeMessage msg = new MimeMessage(message);
						if (body.getContent() instanceof String) {
							// A String body is set as text/plain, so the first part's own subtype
							// and charset are not carried over.
							msg.setContent(body.getContent(), "text/plain;");
						} else if (body.getContent() instanceof Multipart) {
							msg.setContent((Multipart) body.getContent());
						} else {
							// A single non-text part, read as a stream, is carried over with its type.
							msg.setDataHandler(body.getDataHandler());
							msg.setHeader("Content-Type", body.getContentType());
						}
						return msg;
					}
				} catch (Exception e) {
					System.out.println("Warn:" + e);
				}
			}
		} else {
			// Content that is neither a stream nor a MimeMultipart throws instead of returning
			// null.
			throw new Exception("Unknown message content:" + message.getContent().getClass());
		}
		return null;
	}

}
