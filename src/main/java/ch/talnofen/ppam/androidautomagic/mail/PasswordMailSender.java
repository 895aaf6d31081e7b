package ch.talnofen.ppam.androidautomagic.mail;

import java.util.Properties;

/**
 * Sends over SMTP with a user name and password; port 465 is SMTP over SSL, any other port starts
 * in plain text and upgrades with STARTTLS when the server offers it.
 */
public class PasswordMailSender extends MailSender {

    private final String password;

    public PasswordMailSender(String host, int port, String user, String password) {
        super(host, port, user);
        this.password = password;
    }

    @Override
    protected Properties createProperties() {
        Properties properties = new Properties();
        properties.put("mail.smtp.auth", "true");
        // Port 465 expects TLS from the first byte, so SSL is switched on only for that port. Any
        // other port connects in plain text and relies on STARTTLS.
        properties.put("mail.smtp.ssl.enable", String.valueOf(port == 465));
        properties.put("mail.smtp.starttls.enable", "true");
        return properties;
    }

    @Override
    protected String getSecret() {
        return password;
    }
}
