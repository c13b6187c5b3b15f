/*
 * Exercises the mail library end to end against an in-process GreenMail server. Messages are built
 * with EMail, serialized and parsed back, sent over SMTP and fetched over IMAP and POP3. They are
 * also signed and verified with S/MIME and with GOST keys through CryptoPro, and keys are loaded
 * from PKCS12 and DER certificate files. All tests share one server, one RSA key pair and its
 * certificate, set up once for the class. Each test that receives mail empties the mailbox with
 * close(true), so later tests that take the first message find only their own.
 */
package com.altevel.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.email.bouncycastle.SMIME;
import com.altevel.email.cryptopro.CryptoPro;
import com.altevel.security.CertFile;
import com.altevel.security.PFXFile;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collection;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailTest {

    /**
     * One server for the whole class, started in start and stopped in stop.
     */
    private static GreenMail mail;
    /**
     * SMTP port chosen at runtime, used by every sender built in smtp().
     */
    private static int smtp;
    /**
     * RSA key pair and its self-signed SHA1withRSA certificate, shared by the S/MIME and PFX
     * tests.
     */
    private static KeyPair rsa;
    private static X509Certificate certificate;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 makes the system pick a free port. The socket is closed at once so
        // GreenMail can bind the same number for SMTP.
        try (ServerSocket socket = new ServerSocket(0)) {
            smtp = socket.getLocalPort();
        }
        // IMAP and POP3 sit on their standard ports 143 and 110, since the getInstance calls below
        // pass no port.
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(smtp, "localhost", "smtp"),
                new ServerSetup(143, "localhost", "imap"), new ServerSetup(110, "localhost", "pop3")});
        mail.start();
        // Mail to agent@localhost lands in this account, which the receiving tests open with login
        // agent and password secret.
        mail.setUser("agent@localhost", "agent", "secret");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsa = generator.generateKeyPair();
        certificate = Keys.certificate(rsa, "SHA1withRSA", null);
    }

    @AfterClass
    public static void stop() {
        mail.stop();
    }

    /**
     * A sender without credentials, aimed at the runtime SMTP port.
     */
    private static EMailServer smtp() {
        Properties options = new Properties();
        options.setProperty(EMailServer.HOST, "localhost");
        options.setProperty(EMailServer.PORT, Integer.toString(smtp));
        return new EMailServer(options);
    }

    /**
     * Every message goes from server@localhost to the GreenMail account with the same Cyrillic
     * body, so receivers can check the text after transport. Only the subject tells messages
     * apart.
     */
    private static EMail message(EMailServer server, String subject) throws Exception {
        EMail email = new EMail(server.newMessage());
        email.setFrom("server@localhost").addRecipient("agent@localhost");
        email.setSubject(subject);
        email.setText("Привет");
        return email;
    }

    /**
     * saveChanges writes the final MIME headers. The message is then serialized and parsed in a
     * fresh session, so assertions see what a recipient would parse, not the objects in memory.
     */
    private static MimeMessage reparse(MimeMessage message) throws Exception {
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void messagesWithAttachmentsAreBuiltAndRead() throws Exception {
        // A non-ASCII file name checks that attachment names are encoded and decoded.
        File file = tmp.newFile("отчёт.txt");
        Files.write(file.toPath(), "file".getBytes());
        EMail email = message(smtp(), "Тема");
        email.addAttachment(file);
        // Four ways to attach: a file, a stream, a byte array and a stream supplier. Their order
        // must survive, as the names assertion shows.
        email.addAttachment("поток.bin", new ByteArrayInputStream(new byte[] {1, 2}));
        email.addAttachment("bytes.bin", new byte[] {3});
        email.addAttachment("handler.txt", () -> new ByteArrayInputStream("h".getBytes()));

        EMail read = new EMail(reparse(email.getMessage()));
        assertEquals("Тема", read.getSubject());
        assertEquals("server@localhost", read.getFrom());
        assertArrayEquals(new String[] {"agent@localhost"}, read.getRecipients());
        assertEquals("Привет", read.getText());
        assertArrayEquals(new String[] {"отчёт.txt", "поток.bin", "bytes.bin", "handler.txt"}, read.getAttachmentNames());
        // Index 1 is the stream attachment. JavaMail hands content of a non-text type back as an
        // InputStream.
        BodyPart part = read.getAttachments()[1];
        assertArrayEquals(new byte[] {1, 2}, ((java.io.InputStream) part.getContent()).readAllBytes());
        assertFalse(read.isSigned());

        // Once encoded, this name is longer than one header line, so it must be split and joined
        // again on reading. As the fifth attachment it sits at index 4.
        String longName = "очень длинное имя вложения, длиннее одной закодированной строки письма.txt";
        email.addAttachment(longName, new byte[] {4});
        assertEquals(longName, new EMail(reparse(email.getMessage())).getAttachmentNames()[4]);

        // A hand-written message. The text part has no disposition and is not counted. The first
        // filename is one RFC 2047 encoded word inside quotes, and the second is two adjacent
        // encoded words that must be joined into one name.
        MimeMessage other = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream((
                "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\ntext\r\n"
                + "--b\r\nContent-Disposition: attachment; filename=\"=?utf-8?Q?caf=C3=A9.txt?=\"\r\n\r\nx\r\n"
                + "--b\r\nContent-Disposition: attachment; filename=\"=?utf-8?B?0L7RgtGH0ZHRgg==?= =?utf-8?B?LnR4dA==?=\"\r\n\r\ny\r\n"
                + "--b--\r\n").getBytes("US-ASCII")));
        assertArrayEquals(new String[] {"café.txt", "отчёт.txt"}, new EMail(other).getAttachmentNames());
    }

    @Test
    public void sendAndReceiveOverImapAndPop3() throws Exception {
        // The same round trip runs for both receive protocols. Each pass sends two messages, one
        // through the EMail overload of send and one through the MimeMessage overload.
        for (String protocol : new String[] {"IMAP", "POP3"}) {
            EMailServer sender = smtp();
            sender.send(message(sender, protocol + " one"));
            sender.send(message(sender, protocol + " two").getMessage());
            // Waits up to 5000 ms for GreenMail to hold two messages.
            assertTrue(mail.waitForIncomingEmail(5000, 2));

            EMailServer server = EMailServer.getInstance(protocol, "localhost", "agent", "secret");
            // Before open the server returns null, not an empty collection.
            assertNull(server.recieve());
            server.open();
            Collection<EMail> messages = server.getMessages(true);
            assertEquals(2, messages.size());
            for (EMail email : messages) assertEquals("Привет", email.getText());
            // close(true) leaves the box empty, as the check after reopening proves, so the POP3
            // pass again finds exactly two messages.
            server.close(true);

            server.open();
            assertTrue(server.recieve().isEmpty());
            server.close();
        }
        // A sender with user and password set; the wrong password must make send fail with a
        // MessagingException.
        Properties options = new Properties();
        options.setProperty(EMailServer.HOST, "localhost");
        options.setProperty(EMailServer.PORT, Integer.toString(smtp));
        options.setProperty(EMailServer.USER, "agent");
        options.setProperty(EMailServer.PASSWORD, "wrong");
        EMailServer wrong = new EMailServer(options);
        try {
            wrong.send(message(wrong, "wrong password"));
            fail();
        } catch (javax.mail.MessagingException expected) {
        }
    }

    @Test
    public void smimeSignaturesVerifyAfterTheMailRoundTrip() throws Exception {
        SMIME smime = new SMIME();
        EMailServer sender = smtp();
        // Signs a message that has a text body and one attachment with the shared key and
        // certificate.
        EMail signed = smime.sign(message(sender, "signed").addAttachment("a.txt", "file".getBytes()),
                certificate, rsa.getPrivate());
        assertTrue(signed.isSigned());
        assertEquals("Привет", signed.getText());
        // verify gives non-null on success and null on a mismatch, as the next asserts rely on.
        assertNotNull(smime.verify(signed, certificate));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        X509Certificate other = Keys.certificate(generator.generateKeyPair(), "SHA1withRSA", null);
        assertNull(smime.verify(signed, other));
        // With several certificates, verify succeeds when any one of them matches the signer.
        assertNotNull(smime.verify(signed, other, certificate));
        assertNull(smime.verify(message(sender, "unsigned"), certificate));
        // A new EMail over the signed MimeMessage must still find the text inside the signed
        // structure. Replacing that text leaves the message marked as signed.
        EMail text = new EMail(smime.sign(message(sender, "text"), certificate, rsa.getPrivate()).getMessage());
        assertEquals("Привет", text.getText());
        text.setText("Пока");
        assertEquals("Пока", text.getText());
        assertTrue(text.isSigned());

        // A message whose only part is raw octets with no transfer encoding header. After signing
        // and reparsing, the bytes sit at part 0 of the multipart found at part 0 of the signed
        // body.
        MimeMessage binary = sender.newMessage();
        binary.setContent(new MimeMultipart(new BodyPart[] {new MimeBodyPart(new javax.mail.internet.InternetHeaders(
                new ByteArrayInputStream("Content-Type: application/octet-stream\r\n\r\n".getBytes())), new byte[] {1, 2, 3})}));
        MimeMultipart signedBinary = (MimeMultipart) reparse(smime.sign(binary, certificate, rsa.getPrivate())).getContent();
        Object inner = ((MimeMultipart) signedBinary.getBodyPart(0).getContent()).getBodyPart(0).getContent();
        assertArrayEquals(new byte[] {1, 2, 3}, ((java.io.InputStream) inner).readAllBytes());

        // The signature and attachment must survive SMTP transport and IMAP retrieval.
        sender.send(signed);
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        EMailServer server = EMailServer.getInstance("IMAP", "localhost", "agent", "secret");
        server.open();
        EMail received = server.getMessages(true).iterator().next();
        assertTrue(received.isSigned());
        assertEquals("Привет", received.getText());
        assertArrayEquals(new String[] {"a.txt"}, received.getAttachmentNames());
        assertNotNull(smime.verify(received, certificate));
        server.close(true);

        // The MimeMessage overloads of sign and verify, used on a parsed message, must agree
        // across another serialization.
        MimeMessage old = reparse(message(sender, "old api").getMessage());
        MimeMessage oldSigned = smime.sign(old, certificate, rsa.getPrivate());
        assertNotNull(smime.verify(reparse(oldSigned), certificate));
    }

    @Test
    public void pfxAndCertificateFiles() throws Exception {
        // An empty PKCS12 store gets one key entry "me" with the certificate chain. It uses "pass"
        // for both the key and the store and is written to a .pfx file.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("me", rsa.getPrivate(), "pass".toCharArray(), new Certificate[] {certificate});
        File pfx = tmp.newFile("me.pfx");
        try (FileOutputStream out = new FileOutputStream(pfx)) {
            store.store(out, "pass".toCharArray());
        }
        PFXFile file = PFXFile.getInstance(pfx.getPath(), "pass");
        // Certificate and private key read back must equal the originals, the key compared by its
        // encoded bytes.
        assertEquals(certificate, file.getCertificate());
        assertArrayEquals(rsa.getPrivate().getEncoded(), file.getPrivateKey().getEncoded());
        try {
            // A wrong store password must throw.
            PFXFile.getInstance(pfx.getPath(), "wrong");
            fail();
        } catch (Exception expected) {
        }

        File cer = tmp.newFile("me.cer");
        // Writes the certificate in DER form and reads it back through the SUN provider.
        Files.write(cer.toPath(), certificate.getEncoded());
        assertEquals(certificate, CertFile.getCertificate(cer, "SUN"));
    }

    @Test
    public void gostSignaturesThroughCryptoPro() throws Exception {
        // Registers bouncycastle globally; key generation and Keys.certificate with provider BC
        // both need it.
        java.security.Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", "BC");
        generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
        KeyPair gost = generator.generateKeyPair();
        X509Certificate cert = Keys.certificate(gost, "GOST3411withECGOST3410", "BC");

        CryptoPro cryptoPro = new CryptoPro();
        EMailServer sender = smtp();
        // A CryptoPro-signed message is sent and fetched. getInstance without a protocol name must
        // reach the same mailbox.
        sender.send(cryptoPro.sign(message(sender, "gost"), cert, gost.getPrivate()));
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        EMailServer server = EMailServer.getInstance("localhost", "agent", "secret");
        server.open();
        EMail received = server.getMessages(true).iterator().next();
        // verify returns the inner message for the signer's certificate, and null for a
        // certificate of another key.
        MimeMessage verified = cryptoPro.verify(received.getMessage(), cert);
        assertNotNull(verified);
        assertEquals("Привет", new EMail(verified).getText());

        X509Certificate other = Keys.certificate(generator.generateKeyPair(), "GOST3411withECGOST3410", "BC");
        assertNull(cryptoPro.verify(received.getMessage(), other));
        server.close(true);

        // Headers and base64 body of the part that is signed on its own below.
        String body = "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n\r\nAQID";
        com.digt.trusted.cms.CMSSignedDataGenerator detached = new com.digt.trusted.cms.CMSSignedDataGenerator();
        detached.addSigner(gost.getPrivate(), cert, CryptoPro.DEFAULT_SIGNER);
        // The signature covers exactly these bytes, and the message below embeds body unchanged as
        // its first part. The bytes CryptoPro checks are therefore the ones that were signed; the
        // signature travels in the second part.
        byte[] signature = detached.generate(new com.digt.trusted.cms.CMSProcessableByteArray(body.getBytes()), false, "DIGT").getEncoded();
        MimeMessage multipart = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream((
                "Content-Type: multipart/signed; boundary=b; protocol=\"application/pkcs7-signature\"\r\n\r\n--b\r\n" + body
                + "\r\n--b\r\nContent-Type: application/pkcs7-signature\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + java.util.Base64.getEncoder().encodeToString(signature) + "\r\n--b--\r\n").getBytes()));
        // verify must check the signature part against the first part and return that part's
        // decoded content, as the asserted bytes show.
        MimeMessage detachedVerified = cryptoPro.verify(multipart, cert);
        assertNotNull(detachedVerified);
        assertArrayEquals(new byte[] {1, 2, 3}, ((java.io.InputStream) detachedVerified.getContent()).readAllBytes());
    }
}
