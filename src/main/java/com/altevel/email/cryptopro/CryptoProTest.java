/*
 * Runs the CryptoPro path by hand. signer opens the DIGT key store for the current user and, for
 * the one alias that equals a fixed value, builds a text message with a file attachment, signs it
 * with that alias's key and certificate and sends it. verifier reads received messages, optionally
 * filtered by subject, and prints whether each one verifies against a certificate loaded from a
 * file, along with the verified message.
 */
package com.altevel.email.cryptopro;

import com.altevel.email.EMail;
import com.altevel.email.EMailServer;
import com.altevel.email.Security;
import com.altevel.security.CertFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;

import javax.mail.internet.MimeMessage;

public class CryptoProTest {

	public static void main(String[] args) throws Exception {
		EMailServer server = EMailServer.getInstance("mailhost.example", "agent1", "<password>");
		// The instance for the second account replaces the first, and only the second reaches
		// signer.
		server = EMailServer.getInstance("mailhost.example", "server", "<password>");
		signer(server, "Mailhost");
	}

	private static void signer(EMailServer server, String subject) throws Exception {
		Security security = new CryptoPro();
		KeyStore keystore = KeyStore.getInstance("CryptoProCSPKeyStore","DIGT");
		// The stream given to load holds the text "CurrentUser" rather than key store data, and no
		// password is passed.
		keystore.load(new ByteArrayInputStream("CurrentUser".getBytes("UTF-8")), null);
		System.out.println("KeyStore>"+ keystore);
		Enumeration<String> en = keystore.aliases();					
		while (en.hasMoreElements()) {
			String alias = en.nextElement();	
			// Every other alias is skipped, so nothing is sent if this alias is not in the store.
			if("e711239c-b812-4373-bfda-d2d47fa6519d".equals(alias)) {
				System.out.println("----"+alias+"-----");
				MimeMessage message = newmessage(server, subject);
				EMail email = new EMail(message,"Windows-1251");
				// The provider and digest given here are the same values CryptoPro uses as
				// defaults.
				email=security.sign(email,keystore.getCertificate(alias),(PrivateKey) keystore.getKey(alias, "<password>".toCharArray()),"DIGT","1.2.643.2.2.9");
				if(message!=null)
				server.send(email);
				System.out.println("-----------------");
			}			
		}		
	}

	private static MimeMessage newmessage(EMailServer server, String subject) throws Exception {
		MimeMessage message = server.newMessage();
		EMail email = new EMail(message);
		email.setFrom("server@mailhost.example");
		email.addRecipient("agent1@mailhost.example");
		email.setSubject(subject);
		email.setText("Hello agent1");
		// The attachment makes the body multipart; sign encapsulates the whole message, so on
		// verification the opaque-stream path restores this multipart as the content.
		email.addAttachment(new File("c:/new.txt"));
		return email.getMessage();
	}

	private static void verifier(EMailServer server, String subject, String path) throws Exception {
		X509Certificate cert = CertFile.getCertificate(new File(path), CryptoPro.DEFAULT_PROVIDER);
		Security security = new CryptoPro();
		server.open();
		Collection<MimeMessage> messages = server.recieve();
		for (MimeMessage message : messages) {
			// A null subject lets every received message through.
			if (subject != null && !subject.equals(message.getSubject())) {
				continue;
			}

			// Null means no signer matched; content of a form verify rejects throws out of the
			// loop, so the messages after it are not checked.
			message = security.verify(message, cert);
			if (message != null) {
				System.out.println(">true");
				EMail eMail = new EMail(message);
				System.out.println(">" + eMail.toString());
			} else {
				System.out.println(">false");
			}
		}
		server.close();
	}

}
