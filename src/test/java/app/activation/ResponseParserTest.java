package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import bank.BankServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import org.junit.Test;

public class ResponseParserTest {

    @Test
    public void readsTheServerMessageAnsweredAsJson() throws Exception {
        BankServer server = new BankServer(0).start();
        try {
            server.setMessage("Branch closed today");
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/message?format=json").openConnection();
            assertEquals("application/json; charset=utf-8", connection.getContentType());
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Hashtable values = ResponseParser.parseResponse(body);
            assertEquals("0", values.get("RETCODE"));
            assertEquals("Branch closed today", values.get("MESSAGE"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void takesTheSecureChannelMessageAndLeavesOutAMissingErrorMessage() {
        Hashtable values = ResponseParser.parseResponse("{\"resultCodes\":{\"returnCode\":5},\"result\":{\"requestMessage\":\"0a1b\"}}");
        assertEquals("5", values.get("RETCODE"));
        assertEquals("0a1b", values.get("SECURE_CHANNEL_MESSAGE"));
        assertFalse(values.containsKey("MESSAGE"));
    }

    @Test
    public void givesNullForAnAnswerWithoutReturnCodes() {
        assertNull(ResponseParser.parseResponse("{\"result\":{}}"));
    }
}
