package ch.talnofen.ppam.androidautomagic.util.http;

import android.net.Uri;

/**
 * The addresses of the outside services that the clients call. A service is reached at
 * https://host unless the setting "server.host" (a system property, for example
 * server.api.dropboxapi.com=http://localhost:8080) points it at another address.
 */
public final class ServerAddresses {

    private ServerAddresses() {
    }

    /**
     * Sets the scheme and authority of the service on the builder.
     */
    public static Uri.Builder apply(Uri.Builder builder, String host) {
        // Only the scheme and authority are used. For "api.dropboxapi.com" without a property this
        // gives https and api.dropboxapi.com. A path in the property is ignored.
        Uri base = Uri.parse(System.getProperty("server." + host, "https://" + host));
        return builder.scheme(base.getScheme()).encodedAuthority(base.getEncodedAuthority());
    }
}
