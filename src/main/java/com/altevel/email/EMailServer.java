/*
 * Holds connection settings under the email.* keys and turns them into a JavaMail session, a store
 * for reading INBOX, and sending. init builds the session lazily and only once, from the host and
 * an optional port. getSession, open and newMessage call it, and send takes the plain
 * Transport.send path when none of them has run. Reading requires open first: recieve returns null
 * until INBOX is open, and close(true) expunges flagged messages before the store is closed.
 */
package com.altevel.email;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMailServer {

    private final static Logger logger = LoggerFactory.getLogger(EMailServer.class);

    /**
     * Keys of the options Properties; init maps them to mail.* session properties.
     */
    public final static String HOST = "email.host";
    public final static String PORT = "email.port";
    public final static String USER = "email.user";
    public final static String PASSWORD = "email.password";
    public final static String PROTOCOL = "email.protocol";
    private final Properties options;
    private Store store;
    private Folder folder;
    private Session session;


    /**
     * The protocol is left unset, so init configures SMTP while open reads over IMAP, with no user
     * or password.
     */
    public static EMailServer getInstance(String host) {
        final Properties properties = new Properties();
        properties.setProperty(HOST, host);
        return new EMailServer(properties);
    }

    public static EMailServer getInstance(String host, String user, String password) {
        return getInstance("SMTP", host, user, password);
    }

    /**
     * Properties rejects null values, so a null argument throws NullPointerException here.
     */
    public static EMailServer getInstance(String protocol, String host, String user, String password) {
        final Properties properties = new Properties();
        properties.setProperty(HOST, host);
        properties.setProperty(USER, user);
        properties.setProperty(PASSWORD, password);
        properties.setProperty(PROTOCOL, protocol);
        return new EMailServer(properties);
    }

    public EMailServer(final Properties options) {
        this.options = options;
    }

    /**
     * Synchronized so concurrent callers create the session only once. Session.getDefaultInstance
     * returns the JVM-wide default session, so if one already exists, these properties are not
     * applied.
     */
    private synchronized void init() throws Exception {
        if (session == null) {
            final Properties properties = new Properties();
            // Only IMAP is set up apart; any other protocol gets an SMTP host and, if configured,
            // a port.
            if ("IMAP".equalsIgnoreCase(options.getProperty(PROTOCOL, "smtp"))) {
                properties.setProperty("mail.imap.host", options.getProperty(HOST));
            } else {
                properties.setProperty("mail.smtp.host", options.getProperty(HOST));
                if (options.getProperty(PORT) != null)
                    properties.setProperty("mail.smtp.port", options.getProperty(PORT));
            }
            session = Session.getDefaultInstance(properties);
            logger.debug("Created session for " + properties);
        }
    }

    public Session getSession() throws Exception {
        init();
        return session;
    }

    /**
     * Must be called before recieve or getMessages. Each call connects a new store and replaces
     * the stored folder.
     */
    public void open() throws Exception {
        init();

        // INBOX is opened read-write so that DELETED flags can be set.
        // An SMTP instance sends over SMTP and reads its mailbox over IMAP.
        final String protocol = options.getProperty(PROTOCOL, "imap").toLowerCase();
        store = session.getStore("smtp".equals(protocol) ? "imap" : protocol);
        store.connect(options.getProperty(HOST), options.getProperty(USER), options.getProperty(PASSWORD));
        folder = store.getFolder("INBOX");
        folder.open(Folder.READ_WRITE);
    }

    /**
     * Messages made here belong to this instance's session, which send then uses.
     */
    public MimeMessage newMessage() throws Exception {
        init();
        return new MimeMessage(session);
    }

    /**
     * With no session, init has not run and Transport.send is used. Otherwise it connects to the
     * configured host and port (default 25) and closes the connection after the send. On any
     * failure it logs and retries through Transport.send. Both pass the user and password.
     */
    public void send(Message message) throws Exception {
        if (session != null) {
            try {
                // A protocol property on the session takes precedence over the configured one. For
                // an IMAP instance, the provider found is a store, getTransport fails and the
                // fallback path sends instead.
                String protocol = session.getProperty("protocol");
                if (protocol == null) {
                    protocol = options.getProperty(PROTOCOL, "smtp");
                }
                Provider provider = session.getProvider(protocol.toLowerCase());
                Transport transport = session.getTransport(provider);
                try {
                    transport.connect(options.getProperty(HOST), Integer.parseInt(options.getProperty(PORT, "25")),
                            options.getProperty(USER), options.getProperty(PASSWORD));
                    // saveChanges updates headers before sending, and every recipient type is
                    // addressed.
                    message.saveChanges();
                    transport.sendMessage(message, message.getAllRecipients());
                } finally {
                    transport.close();
                }
            } catch (Exception e) {
                logger.warn("Error of send email:" + e, e);
                // The fallback uses the message's own session settings.
                Transport.send(message, options.getProperty(USER), options.getProperty(PASSWORD));
            }
        } else {
            Transport.send(message, options.getProperty(USER), options.getProperty(PASSWORD));
        }
    }

    public void send(EMail message) throws Exception {
        send(message.getMessage());
    }

    public Collection<EMail> getMessages() throws Exception {
        return getMessages(false);
    }

    /**
     * Results go into a HashSet, so folder order is lost; open must already have been called,
     * because a null from recieve cannot be iterated.
     */
    public Collection<EMail> getMessages(boolean delete) throws Exception {
        final Collection<MimeMessage> messages = recieve(delete);
        final Collection<EMail> mails = new HashSet<EMail>();
        for (MimeMessage message : messages) {
            mails.add(new EMail(message));
        }
        return mails;
    }

    public Collection<MimeMessage> recieve() throws Exception {
        return recieve(false);
    }

    public Collection<MimeMessage> recieve(boolean delete) throws Exception {
        return recieve(false, delete);
    }

    /**
     * deleted also returns messages already flagged DELETED, and delete flags each returned
     * message for removal on an expunging close. Returns null, not an empty set, when no folder is
     * open.
     */
    public Collection<MimeMessage> recieve(boolean deleted, boolean delete) throws Exception {
        if (folder != null && folder.isOpen()) {
            Collection<MimeMessage> collection = new HashSet<MimeMessage>();
            Message[] messages = folder.getMessages();
            for (Message message : messages) {
                if (deleted || !message.getFlags().contains(Flags.Flag.DELETED)) {
                    collection.add((MimeMessage) message);
                    if (delete) {
                        message.setFlag(Flags.Flag.DELETED, true);
                    }
                }
            }
            return collection;
        } else {
            return null;
        }
    }

    /**
     * clear is passed as the expunge flag, and the store is closed even if closing the folder
     * fails. Nothing happens when the folder was never opened or is already closed.
     */
    public void close(boolean clear) throws Exception {
        if (folder != null && folder.isOpen()) {
            try {
                folder.close(clear);
            } finally {
                store.close();
            }
        }
    }

    public void close() throws Exception {
        close(false);
    }
}
