package ch.talnofen.ppam.androidautomagic.util.httperror;

/**
 * A signed-in Twitter account: its access token and secret, user id and screen name.
 */
public class TwitterAccount {

    /**
     * Immutable. userId is a long because Twitter user ids exceed the int range; the token and
     * secret together sign requests.
     */
    private final String accessToken;
    private final String accessTokenSecret;
    private final long userId;
    private final String screenName;

    public TwitterAccount(String accessToken, String accessTokenSecret, long userId, String screenName) {
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
        this.userId = userId;
        this.screenName = screenName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    public long getUserId() {
        return userId;
    }

    public String getScreenName() {
        return screenName;
    }
}
