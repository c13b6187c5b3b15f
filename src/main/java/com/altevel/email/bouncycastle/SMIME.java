/*
 * Implements S/MIME signing and checking with the BouncyCastle mail classes. sign turns the
 * message content into a single body part, has SMIMESignedGenerator produce a signed multipart
 * from it, and puts that multipart back as the message's content. verify parses a copy of the
 * message's multipart, tries each signer in it against the given certificate, and returns the
 * message on the first match or null when none matches.
 */
package com.altevel.email.bouncycastle;

import com.altevel.email.EMail;
import com.altevel.email.Security;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedParser;

public class SMIME extends Security{

	/**
	 * This field is public, static and mutable, so changing it changes the provider for every
	 * SMIME instance whose caller passes a null provider, in both signing and checking.
	 */
	public static String DEFAULT_PROVIDER="SunRsaSign";
	
	public EMail sign(EMail message, Certificate certificate, PrivateKey key, String provider, String digest) throws Exception {
		SMIMESignedGenerator generator = new SMIMESignedGenerator();
		// A null digest becomes SMIMESignedGenerator.DIGEST_SHA1; any other string goes unchanged
		// to BouncyCastle as the digest algorithm.
		generator.addSigner(key, (X509Certificate) certificate, digest==null?SMIMESignedGenerator.DIGEST_SHA1:digest);
		MimeBodyPart body = new MimeBodyPart();		
		Object content = message.getMessage().getContent();
		if (content instanceof Multipart) {
			Multipart multipart = (Multipart) content;
			// A one-part multipart of text is flattened to that text in the message encoding, so the
			// part's headers are dropped; any other part is signed with its headers.
			if (multipart.getCount() == 1 && multipart.getBodyPart(0).getContent() instanceof String) {
				body.setText(multipart.getBodyPart(0).getContent().toString(), message.getEncoding());
			} else {
				body.setContent(multipart);
			}
		} else if (content instanceof String) {
			body.setText(content.toString(), message.getEncoding());
		} else {
			// Content that is neither Multipart nor String, such as a stream for a non-text body,
			// is rejected before any signing takes place.
			throw new Exception("Unknown content class \"" + content.getClass() + "\"");
		}
		// The generator returns a multipart holding the body part and the signature part; the
		// outer message headers are not part of what is signed.
		MimeMultipart multipart = generator.generate(body, provider==null?DEFAULT_PROVIDER:provider);
		// The content is replaced in place, and the same EMail is returned.
		message.getMessage().setContent(multipart);		
		return message;
	}
	
	

	public MimeMessage verify(MimeMessage message, Certificate certificate, String provider) throws Exception {
		if (message.getContent() instanceof Multipart) {
			// A parsed copy: a message read over IMAP writes its parts out otherwise than they were signed.
			Multipart multipart = (Multipart) new MimeMessage(message).getContent();
			// This is a substring test on the content type: multipart/signed passes, as does any
			// other type that contains "sign".
			if (multipart.getContentType().indexOf("sign") == -1) {
				throw new Exception("It's not signed message:" + message.getContentType());
			}
			// The parser takes the first part as the signed content and the second as the
			// signature.
			CMSSignedDataParser parser = new SMIMESignedParser((MimeMultipart) multipart);			
			SignerInformationStore store = parser.getSignerInfos();			
			Collection signers = store.getSigners();			
			Iterator it = signers.iterator();
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				// An exception from one signer is printed, and the next signer is tried; a bad
				// certificate or provider therefore ends in null, not a thrown exception, so the
				// several-certificate loop in Security sees only parsing errors.
				try {
					if (signer.verify((X509Certificate) certificate, provider==null?DEFAULT_PROVIDER:provider)) {
						return message;
					}
				} catch (Exception e) {
					System.out.println("Error:" + e);
				}
			}
		} else {
			throw new Exception("Unknown message content:" + message.getContent().getClass());
		}
		return null;
	}
	

}
