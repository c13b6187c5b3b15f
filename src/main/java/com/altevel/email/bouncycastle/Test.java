/*
 * Runs the S/MIME path by hand. It prints, for each mailbox message, whether it verifies against
 * the certificate in a PFX file, then builds a text message, signs it with that file's key and
 * certificate, saves it as an .eml file and sends it.
 */
package com.altevel.email.bouncycastle;

import com.altevel.email.EMail;
import com.altevel.email.EMailServer;
import com.altevel.email.Security;
import com.altevel.security.PFXFile;

import java.io.FileOutputStream;
import java.util.Collection;

public class Test {

	public static void main(String[] args) throws Exception {

		Security security = new SMIME();

		EMailServer server = EMailServer.getInstance("mailhost.example", "agent1", "<password>");
		server.open();
		Collection<EMail> emails = server.getMessages(true);
		// One PFX file supplies both the certificate that incoming messages are checked against
		// and the key and certificate used for signing.
		PFXFile pfx = PFXFile.getInstance("C:\\Temp\\ascip\\certs\\server.pfx", "<password>");
		for (EMail email : emails) {
			// Prints null when no signer matched or the message is not signed.
			System.out.println(email.getSubject() + " > " + security.verify(email,pfx.getCertificate()));
		}
		server.close(true);
		

		EMail eMail= new EMail(server.newMessage());
		eMail.setSubject("TEST " + System.currentTimeMillis());
		eMail.setFrom("server@mailhost.example");
		eMail.addRecipient("agent1@mailhost.example");
		eMail.setText("Hello world");
			
		System.out.println(pfx.getPrivateKey().getAlgorithm());
		// No provider or digest is given, so SMIME uses SunRsaSign and SHA-1.
		eMail=security.sign(eMail, pfx.getCertificate(), pfx.getPrivateKey()); 
		
		// writeTo puts out the signed message, headers included, so the file shows exactly what is
		// then passed to send.
		FileOutputStream file = new FileOutputStream("c:\\temp\\email.eml");
        eMail.getMessage().writeTo(file);
        file.close();
        
		server.send(eMail);
		
	}

}
