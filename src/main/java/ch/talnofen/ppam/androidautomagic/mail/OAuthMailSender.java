package ch.talnofen.ppam.androidautomagic.mail;

import java.util.Properties;

/**
 * Sends over SMTP with STARTTLS and logs in with an OAuth 2 access token (XOAUTH2).
 */
public class OAuthMailSender extends MailSender {

    private final String token;

    public OAuthMailSender(String host, int port, String user, String token) {
        super(host, port, user);
        this.token = token;
    }

    @Override
    protected Properties createProperties() {
        Properties properties = new Properties();
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.starttls.enable", "true");
        // Only XOAUTH2 is offered to the server, so the secret from getSecret is sent as an access
        // token and never through a password mechanism.
        properties.put("mail.smtp.auth.mechanisms", "XOAUTH2");
        return properties;
    }

    @Override
    protected String getSecret() {
        return token;
    }
}
