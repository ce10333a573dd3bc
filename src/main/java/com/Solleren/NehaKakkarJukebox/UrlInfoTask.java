package com.Solleren.NehaKakkarJukebox;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from its Shoutcast server: an HTTP GET of /7.html on the
 * stream's host and port.
 */
public class UrlInfoTask extends LoadTask<String, ShoutcastStats> {
    private static final int TIMEOUT_MILLIS = 10000;
    /** The page is one short line; reading stops once this much has come. */
    private static final int MAX_BODY_BYTES = 8192;

    public UrlInfoTask(LoadTask.Listener<ShoutcastStats> listener) {
        super(listener);
    }

    @Override
    protected ShoutcastStats load(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        URL statsUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer /7.html with the stream itself unless the client looks
            // like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return ShoutcastStats.parse(readBody(connection));
        } finally {
            connection.disconnect();
        }
    }

    private static String readBody(HttpURLConnection connection) throws Exception {
        String charset = "UTF-8";
        String contentType = connection.getContentType();
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    charset = part.substring(8).replace("\"", "");
                }
            }
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (out.size() < MAX_BODY_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}
