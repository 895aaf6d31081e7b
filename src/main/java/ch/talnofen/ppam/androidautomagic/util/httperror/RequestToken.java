package ch.talnofen.ppam.androidautomagic.util.httperror;

/**
 * The temporary token and secret of an OAuth 1.0a sign-in, before the user has authorized it.
 */
public class RequestToken {

    /**
     * Immutable. In OAuth 1.0a the secret is needed with the token when it is exchanged for an
     * access token.
     */
    private final String token;
    private final String tokenSecret;

    public RequestToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }
}
