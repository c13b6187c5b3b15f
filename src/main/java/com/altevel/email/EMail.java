/*
 * Wraps a JavaMail MimeMessage for reading and building mail: sender, recipients, subject, text
 * body and file attachments. The constructor finds or creates the body part that holds the text,
 * and setText and getText go through it, falling back to the message itself when the content is a
 * plain string. Content is read through getContent, which replaces missing or unreadable content
 * with an empty multipart, so a blank message can take attachments. Attachments are added as
 * octet-stream parts with file names B-encoded in the chosen charset and decoded again when
 * listed. Signed multiparts are read through their first unsigned part and refuse new attachments.
 */
package com.altevel.email;

import com.altevel.utils.FileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import java.util.Base64;

public class EMail {

    /**
     * Default charset for the subject, text and attachment names under the one-argument
     * constructor; it is read at construction, so a later change affects only new instances.
     */
    public static String ENCODING = "windows-1251";
    private static final Base64.Encoder encoder = Base64.getEncoder();
    private final MimeMessage message;
    private final String encoding;
    /**
     * Part that setText writes to; null means the message content is a plain string and is written
     * directly.
     */
    private final BodyPart text;

    public EMail(final MimeMessage message) throws Exception {
        this(message, ENCODING);
    }

    public EMail(final MimeMessage message, final String encoding) throws Exception {
        this.message = message;
        this.encoding = encoding;
        // The text part is found once here; through getContent this may also put an empty
        // multipart on a message that has no content.
        this.text = getTextBodyPart();
    }

    /**
     * For multipart/signed, the first part whose type lacks "sign" is searched instead, and a
     * signed text part is itself the text part. In a
     * multipart, the last part without a file name becomes the text; if every part has a file
     * name, an empty text part is appended to the message.
     */
    private BodyPart getTextBodyPart() throws Exception {
        Object content = getContent();
        // The signed check is a substring match on the content type.
        if (content instanceof Multipart && ((Multipart) content).getContentType().indexOf("multipart/signed") != -1) {
            final Multipart signed = (Multipart) content;
            content = getContent(signed);
            if (content instanceof String) return signed.getBodyPart(0);
        }
        if (content instanceof Multipart) {
            BodyPart body = null;
            for (int i = 0; i < ((Multipart) content).getCount(); i++) {
                if (((Multipart) content).getBodyPart(i).getFileName() == null) {
                    body = ((Multipart) content).getBodyPart(i);
                }
            }
            if (body == null) {
                body = new MimeBodyPart();
                body.setText("");
                ((Multipart) content).addBodyPart(body);
            }
            return body;
        } else if (content instanceof String) {
            // A plain string body has no separate part, so null tells setText and getText to use
            // the message itself.
            return null;
        } else if (content instanceof InputStream) {
            // A stream body is read fully and wrapped in a new part that is not added to the
            // message, so setText on it leaves the message unchanged; new String decodes with the
            // platform default charset.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileManager.copy((InputStream) content, out);
            final BodyPart body = new MimeBodyPart();
            body.setText(new String(out.toByteArray()));
            return body;
        } else {
            // Any other content type, such as a nested message, is rejected, so the constructor
            // fails.
            throw new Exception("Unknown message format:" + content.getClass());
        }
    }

    public MimeMessage getMessage() {
        return message;
    }

    public String getEncoding() {
        return encoding;
    }

    public EMail setFrom(String from) throws MessagingException {
        message.setFrom(new InternetAddress(from));
        return this;
    }

    /**
     * Reflection calls getAddress so that an InternetAddress gives the bare address without a
     * personal name; an Address type without that method falls back to toString. Only the first
     * From address is returned, or null when there is none.
     */
    public String getFrom() throws MessagingException {
        if (message.getFrom() != null && message.getFrom().length > 0) {
            try {
                final Address addr = message.getFrom()[0];
                return addr.getClass().getMethod("getAddress").invoke(addr).toString();
            } catch (Exception e) {
                return message.getFrom()[0].toString();
            }
        } else {
            return null;
        }
    }

    /**
     * Each address is parsed by InternetAddress, so a malformed one throws, and the addresses
     * added before it stay on the message.
     */
    public EMail addRecipient(String... recipients) throws MessagingException {
        for (String recipient : recipients) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
        }
        return this;
    }

    /**
     * Only TO recipients are returned, in toString form, and an empty array rather than null when
     * there are none.
     */
    public String[] getRecipients() throws MessagingException {
        final Address[] addresses = message.getRecipients(Message.RecipientType.TO);
        if (addresses != null) {
            final String[] recipients = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                recipients[i] = addresses[i].toString();
            }
            return recipients;
        } else {
            return new String[0];
        }
    }

    public EMail setSubject(String subject) throws MessagingException {
        // The subject is encoded in this instance's charset when it has non-ASCII characters.
        message.setSubject(subject, encoding);
        return this;
    }

    public String getSubject() throws MessagingException {
        return message.getSubject();
    }

    /**
     * Returns the content of the first part whose content type lacks "sign", or null when every
     * part has it; callers treat null as neither a string nor a multipart.
     */
    private Object getContent(Multipart multipart) throws Exception {
        for (int i = 0; i < multipart.getCount(); i++) {
            if (multipart.getBodyPart(i).getContentType().indexOf("sign") == -1) {
                return multipart.getBodyPart(i).getContent();
            }
        }
        return null;
    }

    /**
     * Errors from message.getContent are swallowed and count as no content. An empty MimeMultipart
     * is then set on the message; if setting it fails, the error is printed and the detached
     * multipart is still returned.
     */
    private Object getContent() throws MessagingException {
        Object content;
        try {
            content = message.getContent();
        } catch (Exception e) {
            content = null;
        }
        if (content == null) {
            System.out.println("TEST111");
            content = new MimeMultipart();
            try {
                message.setContent((Multipart) content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * Without a text part, the message body is written. A MimeBodyPart gets the charset, and any
     * other BodyPart is set without one.
     */
    public EMail setText(String text) throws Exception {
        if (this.text == null) {
            message.setText(text, encoding);
        } else if (this.text instanceof MimeBodyPart) {
            ((MimeBodyPart) this.text).setText(text, encoding);
        } else {
            this.text.setText(text);
        }
        return this;
    }

    /**
     * The result is toString of the content, so a part holding a stream or multipart gives the
     * object's string form rather than its text.
     */
    public String getText() throws Exception {
        return text == null ?
                message.getContent().toString() :
                text.getContent().toString();
    }

    public EMail addAttachments(File... files) throws Exception {
        for (File file : files) {
            addAttachment(file);
        }
        return this;
    }

    /**
     * The file is opened only when the data source is read, such as when the message is written or
     * sent, and it is opened again on each read; a file missing by then fails at that point.
     */
    public EMail addAttachment(final File file) throws Exception {
        return addAttachment(file.getName(), new InputStreamHandler() {

            @Override
            public InputStream getInputStream() throws IOException {
                return new FileInputStream(file);
            }
        });
    }

    /**
     * The stream is read to its end at once and buffered in memory, so the attachment no longer
     * depends on the stream afterwards.
     */
    public EMail addAttachment(final String name, final InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileManager.copy(input, out);
        return addAttachment(name, out.toByteArray());
    }

    /**
     * Each read gets a fresh ByteArrayInputStream over the same array, so the part can be written
     * more than once. The array is not copied, so later changes to it show in the attachment.
     */
    public EMail addAttachment(final String name, final byte[] input) throws Exception {
        return addAttachment(name, new InputStreamHandler() {

            @Override
            public InputStream getInputStream() throws IOException {
                return new ByteArrayInputStream(input);
            }
        });
    }

    /**
     * Decodes the encoded words of a name, B or Q form, each in the charset it names, as written
     * by encode or by another mailer. Example: "=?windows-1251?B?QUJD?=" gives ABC.
     */
    private String decode(String name) throws Exception {
        return MimeUtility.decodeText(name);
    }

    /**
     * The whole name is always B-encoded in this instance's charset, even when it is plain ASCII;
     * an unsupported charset throws UnsupportedEncodingException.
     */
    private String encode(String name) throws Exception {
        return "=?" + encoding + "?B?" + encoder.encodeToString(name.getBytes(encoding)) + "?=";
    }

    /**
     * The part's data source pulls bytes from the handler on demand and refuses writes.
     */
    public EMail addAttachment(String name, final InputStreamHandler input) throws Exception {

        final String attachment = encode(name);
        final MimeBodyPart file = new MimeBodyPart();
        file.setFileName(attachment);

        file.setHeader("Content-Type", "application/octet-stream");
        file.setDataHandler(new DataHandler(new DataSource() {

            @Override
            public InputStream getInputStream() throws IOException {
                return input.getInputStream();
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                throw new IllegalAccessError();
            }

            @Override
            public String getContentType() {
                return "application/octet-stream";
            }

            @Override
            public String getName() {
                return attachment;
            }
        }));

        // getContent may first install an empty multipart, so a message with no content can take
        // attachments; a string body cannot, and a signed multipart is refused.
        Object content = getContent();
        if (content instanceof Multipart) {
            Multipart multipart = (Multipart) message.getContent();
            if (multipart.getContentType().indexOf("multipart/signed") == -1) {
                multipart.addBodyPart(file);
                return this;
            } else {
                throw new Exception("Can't add attachment to signed message");
            }
        } else {
            throw new Exception("No multipart content");
        }
    }

    /**
     * Attachments are parts with a file name. For a signed message they are taken from the first
     * unsigned part's multipart, and content that is not multipart gives an empty array.
     */
    public BodyPart[] getAttachments() throws Exception {
        Object content = getContent();
        Multipart body;
        if (!(content instanceof Multipart)) {
            body = null;
        } else {
            Multipart multipart = (Multipart) content;
            if (multipart.getContentType().indexOf("multipart/signed") == -1) {
                body = multipart;
            } else {
                content = getContent(multipart);
                if (content instanceof Multipart) {
                    body = (Multipart) content;
                } else {
                    body = null;
                }
            }
        }

        final ArrayList<BodyPart> parts = new ArrayList<BodyPart>();
        if (body != null) {
            for (int i = 0; i < body.getCount(); i++) {
                BodyPart part = body.getBodyPart(i);
                if (part.getFileName() != null) {
                    parts.add(part);
                }
            }
        }
        return parts.toArray(new BodyPart[parts.size()]);
    }

    /**
     * The part must have a file name, as every part from getAttachments does; only names that
     * begin with an encoded word are decoded.
     */
    public String getAttachmentName(BodyPart part) throws Exception {
        String name = part.getFileName();
        if (name.indexOf("=?") == 0) {
            name = decode(name);
        }
        return name;
    }

    public String[] getAttachmentNames() throws Exception {
        final BodyPart[] parts = getAttachments();
        final String[] names = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            names[i] = getAttachmentName(parts[i]);
        }
        return names;
    }

    /**
     * Only the top-level content type is checked, by substring.
     */
    public boolean isSigned() throws Exception {
        Object content = getContent();
        if (content instanceof Multipart) {
            Multipart multipart = (Multipart) content;
            return multipart.getContentType().indexOf("multipart/signed") != -1;
        } else {
            return false;
        }
    }

    /**
     * Listing attachment names goes through getContent, so even toString can put an empty
     * multipart on a message with no content. Any failure is printed and Object.toString is
     * returned instead.
     */
    @Override
    public String toString() {
        try {
            StringBuilder str = new StringBuilder();
            str.append("EMail{\n\t");
            str.append("From:").append(getFrom()).append("\n\t");
            str.append("To:").append(Arrays.toString(getRecipients())).append("\n\t");
            str.append("Subject:").append(getSubject()).append("\n\t");
            str.append("Attachment:").append(Arrays.toString(getAttachmentNames())).append("\n\t");
            str.append("}");
            return str.toString();
        } catch (Exception e) {
            System.out.println("Error:" + e);
            e.printStackTrace();
            return super.toString();
        }
    }

    /**
     * The message is only flagged; the folder removes it when it is closed with expunge, as
     * EMailServer.close(true) does.
     */
    public void delete() throws MessagingException {
        message.setFlag(Flags.Flag.DELETED, true);
    }
}
