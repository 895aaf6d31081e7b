/*
 * Helpers around HttpURLConnection that pick the body stream by status and unwrap gzip, take the
 * charset from Content-Type with a UTF-8 fallback, and open a URL while following 301 and 302
 * redirects. The methods keep no state; callers open and configure the connection and pass it in.
 */
package ch.talnofen.ppam.androidautomagic.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import static java.util.logging.Level.SEVERE;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedDeclaration"})
public final class HttpConnectionUtils {
	private static final Logger logger = Logger.getLogger(HttpConnectionUtils.class.getName());

	private HttpConnectionUtils() {
	}

	public static void disableCertificateChecks(HttpURLConnection urlConnection) {
		if (urlConnection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
			TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				@Override
				public void checkClientTrusted(X509Certificate[] certs, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] certs, String authType) {
				}
			}};
			try {
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

				httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
				httpsUrlConnection.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession sslSession) {
						return true;
					}
				});
			} catch (Exception e) {
				throw new ActionException("Insecure HTTP not supported on this device", e);
			}
		}
	}

	public static InputStream getResponseStream(HttpURLConnection connection) throws IOException {
		InputStream inputStream;
		// Statuses of 400 and up carry their body on the error stream, because getInputStream
		// throws an IOException for them.
		if (connection.getResponseCode() >= 400) {
			inputStream = connection.getErrorStream();
		} else {
			inputStream = connection.getInputStream();
		}

		String contentEncoding = connection.getContentEncoding();
		// Any encoding containing gzip, such as "x-gzip", is decompressed as it is read; other
		// encodings are returned untouched.
		if (contentEncoding != null && contentEncoding.contains("gzip")) {
			inputStream = new GZIPInputStream(inputStream);
		}

		return inputStream;
	}

	public static String getResponseCharset(HttpURLConnection connection) {
		String contentType = Preconditions.firstNonNull(connection.getContentType(), "");
		for (String part : contentType.split(";")) {
			// Lower-casing is used only for the prefix test, and the name is cut from the original
			// part, so "text/html; Charset=ISO-8859-1" yields "ISO-8859-1" with its case kept.
			String trimmedPart = part.trim().toLowerCase();

			if (trimmedPart.startsWith("charset=")) {
				String encodingName = part.trim().substring("charset=".length());
				try {
					// An illegal name makes isSupported throw, which is logged; a legal but
					// unsupported name is skipped silently, and in both cases later parts are
					// still tried.
					if (Charset.isSupported(encodingName)) {
						return encodingName;
					}
				} catch (Exception e) {
					if (logger.isLoggable(SEVERE)) {
						logger.log(SEVERE, "Charset is not supported: " + encodingName, e);
					}
				}
			}
		}

		// Reached when there is no Content-Type, no charset parameter, or none that is usable.
		return "UTF-8";
	}

	/**
	 * Open a connection to the URL and follow HTTP 301 and 302 redirects.
	 *
	 * @param url The url
	 *
	 * @return The stream
	 *
	 * @throws IOException when too many redirects or other errors
	 */
	public static InputStream openConnectionFollowingRedirects(URL url) throws IOException {
		int redirects = 0;
		URL currentUrl = url;

		// Each 301 or 302 opens a new connection to the next URL; after 100 of them the loop ends
		// with the IOException below.
		while (redirects < 100) {
			HttpURLConnection connection = (HttpURLConnection) currentUrl.openConnection();

			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				String location = connection.getHeaderField("Location");
				// Resolving against the current URL lets a relative Location such as "/next" work,
				// keeping the current host.
				currentUrl = new URL(currentUrl, location);

				redirects++;
			} else {
				// For a status of 400 or above, getInputStream throws an IOException instead of
				// returning the body.
				return connection.getInputStream();
			}
		}

		throw new IOException("Too many redirects to fetch url " + url);
	}

}
