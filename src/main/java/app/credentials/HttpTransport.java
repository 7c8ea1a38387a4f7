/*
 * Performs HTTP requests for the base network manager using HttpURLConnection. openConnection
 * calls sendRequest at most twice and stops at the first 2xx result. sendRequest opens the
 * connection, switches https to pinned TLS when enabled, writes a POST body with a content type
 * chosen by body type, and wraps the status, the response stream and a format code in a
 * StreamChunk. The connection and stream stay in fields so that releaseConnection can close them
 * after the caller has read the body; each new request overwrites both fields.
 */
package app.credentials;

import android.util.Base64;

import app.activation.AbstractNetworkManager;
import requests.RequestParameters;
import app.stream.StreamChunk;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import exceptions.ManagerException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpTransport extends AbstractNetworkManager {

    private HttpURLConnection connection = null;
    private InputStream responseStream;

    private StreamChunk sendRequest(RequestParameters parameters, String username) {
        try {
            // Format code for StreamChunk: 1 for an xml or missing content type, 2 for json, and 0
            // for anything else.
            int dataSource = 0;
            String urlString = parameters.getUrl();

            this.connection = (HttpURLConnection) new URL(urlString).openConnection();
            this.connection.setConnectTimeout(60000);
            this.connection.setReadTimeout(60000);
            this.connection.setRequestMethod(parameters.getMethod());
            // Pinning applies only when the URL starts with "https" and the active customization
            // enables it; the cast to HttpsURLConnection relies on that prefix.
            if (parameters.getUrl().startsWith("https") && CustomizationManager.getActiveCustomization().getSettings().isPublicKeyPinningEnabled()) {
                TrustManager[] tm = new TrustManager[]{new PublicKeyPinTrustManager()};
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, tm, null);
                ((HttpsURLConnection) this.connection).setSSLSocketFactory(context.getSocketFactory());
            }
            if ("POST".equals(parameters.getMethod())) {
                String contentType = null;
                // Body types other than 0, 1 and 2 leave contentType null.
                switch (parameters.getBodyType()) {
                    case 0:
                        contentType = "application/x-www-form-urlencoded; charset=utf-8";
                        break;
                    case 1:
                        contentType = "application/xml; charset=utf-8";
                        break;
                    case 2:
                        // The credentials are the username with an empty password, so a null
                        // username becomes "null:". Flag 2 is Base64.NO_WRAP, which keeps the
                        // header on one line.
                        String encoded = Base64.encodeToString((username + ":").getBytes(), 2);
                        this.connection.setRequestProperty("Authorization", "Basic " + encoded);
                        contentType = "application/json; charset=utf-8";
                        break;
                }
                this.connection.setDoOutput(true);
                this.connection.setRequestProperty("Content-Type", contentType);
                this.connection.setRequestProperty("Accept", "*/*");
                String remoteData = parameters.getBody();
                // A POST with a null body sends only headers, and no output stream is opened.
                if (remoteData != null) {
                    OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                    out.write(remoteData.getBytes("UTF-8"));
                    out.flush();
                    out.close();
                }
            }
            // For 4xx and 5xx statuses getInputStream throws, so such responses are read from the
            // error stream and reach openConnection as chunks with their status.
            this.responseStream = new BufferedInputStream(this.connection.getResponseCode() >= 400 ? this.connection.getErrorStream() : this.connection.getInputStream());
            String responseType = this.connection.getContentType();
            if (responseType == null || responseType.contains("xml")) {
                dataSource = 1;
            } else if (responseType.contains("json")) {
                dataSource = 2;
            }
            return new StreamChunk(this.connection.getResponseCode(), this.responseStream, dataSource);
        } catch (Throwable t) {
            // Checked exceptions leave with their own type even though this method declares none;
            // openConnection catches them as Exception.
            throw sneakyThrow(t);
        }
    }

    public static void install() {
        instance = new HttpTransport();
    }

    @Override
    protected void releaseConnection() throws ManagerException {
        // The stream is closed before the connection is disconnected; if closing throws, the
        // method exits before disconnecting and the connection field stays set.
        InputStream is = this.responseStream;
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                throw new ManagerException("Unable to finalize the HTTP request.", e);
            }
        }
        HttpURLConnection conn = this.connection;
        if (this.connection != null) {
            conn.disconnect();
            this.connection = null;
        }
    }

    @Override
    protected StreamChunk openConnection(RequestParameters parameters, String username) {
        // Example: if the first attempt gives a chunk whose getOffset is 503, the request is sent
        // again, and a 500 from the second attempt is returned as is. If the first attempt throws,
        // it is retried; an exception on the second attempt propagates.
        int attempt = 0;
        StreamChunk response = null;
        while (attempt <= 1) {
            try {
                response = sendRequest(parameters, username);
                if (response.getOffset() >= 200 && response.getOffset() <= 299) {
                    break;
                }
            } catch (Exception e) {
                if (attempt == 1) {
                    throw e;
                }
            }
            attempt++;
        }
        return response;
    }

    // Rethrows a checked exception without declaring it, keeping the original exception type.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
