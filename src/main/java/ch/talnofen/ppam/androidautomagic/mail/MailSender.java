package ch.talnofen.ppam.androidautomagic.mail;

import ch.talnofen.ppam.androidautomagic.model.MessageFormat;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends a mail with attachments over SMTP; the subclasses say how the session logs in.
 */
public abstract class MailSender {

    /** What to do with an attachment whose file is missing when the mail is sent. */
    public enum MissingAttachmentMode {
        IGNORE_MISSING,
        FAIL_ON_MISSING
    }

    protected final String host;
    protected final int port;
    protected final String user;

    protected MailSender(String host, int port, String user) {
        this.host = host;
        this.port = port;
        this.user = user;
    }

    /** The session properties of the connection. */
    protected abstract Properties createProperties();

    /** The secret the transport logs in with. */
    protected abstract String getSecret();

    /**
     * Sends the mail to the comma separated receivers, with replyTo when it is not empty and the
     * files as attachments.
     */
    public void send(String subject, String body, MessageFormat format, String sender, String receivers, String replyTo,
                     List<VirtualFile> attachments, MissingAttachmentMode missingAttachmentMode) throws MessagingException, IOException {
        // Each send builds a new session from the subclass's properties.
        Session session = Session.getInstance(createProperties());
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        // Strict parsing rejects a malformed receiver list with an AddressException before
        // anything is sent.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(receivers, true));
        // A null, empty or blank replyTo leaves Reply-To unset, so replies go to the sender.
        if (replyTo != null && replyTo.trim().length() > 0) {
            message.setReplyTo(InternetAddress.parse(replyTo, true));
        }
        message.setSubject(subject, "UTF-8");

        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        // HTML only for TEXT_HTML; any other format, null included, is sent as plain text.
        textPart.setContent(body, (format == MessageFormat.TEXT_HTML ? "text/html" : "text/plain") + "; charset=UTF-8");
        multipart.addBodyPart(textPart);
        for (VirtualFile attachment : attachments) {
            // A missing file is either skipped or fails the whole send with an IOException before
            // any connection is made.
            if (!attachment.exists()) {
                if (missingAttachmentMode == MissingAttachmentMode.IGNORE_MISSING) {
                    continue;
                }
                throw new IOException("File to attach does not exist: " + attachment);
            }
            MimeBodyPart filePart = new MimeBodyPart();
            // The whole file is read into memory here, while the message is built.
            filePart.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.openInputStream(), "application/octet-stream")));
            // Only the file name goes into the mail, not its path.
            filePart.setFileName(attachment.getName());
            multipart.addBodyPart(filePart);
        }
        message.setContent(multipart);

        Transport transport = session.getTransport("smtp");
        try {
            // The secret is requested only now, after the message has been built.
            transport.connect(host, port, user, getSecret());
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            // Closed in finally, so the connection is released even when connecting or sending
            // fails.
            transport.close();
        }
    }
}
