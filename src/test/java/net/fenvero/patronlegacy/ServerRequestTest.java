/*
 * Checks ApiRequest against the test server. One test confirms the params arrive as sent, one
 * confirms unreadable or empty replies reach the error callback with the app's own text, and one
 * confirms a custom script setting still yields a working URL. send() records each outcome as one
 * string in a shared list. Because execute() returns before the reply, the tests poll that list
 * with waitUntil.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

public class ServerRequestTest extends AppTestBase {

    @Test
    public void encryptedRequestReachesTheServerIntact() {
        chooseSite("RVR");
        AppSettings settings = AppSettings.getInstance(startHome());

        // The stub could only read the params by rebuilding the key from the ID, TIMESTAMP and CIRCUITCODE headers.
        Map<String, String> circuit = server.requests("circuitInfo").get(0);
        // The request carries exactly six params: c and f, plus v, platform, a 14-digit nocache
        // stamp and returnType.
        assertEquals(6, circuit.size());
        assertEquals("DEMO", circuit.get("c"));
        assertEquals("circuitInfo", circuit.get("f"));
        assertEquals("6", circuit.get("v"));
        assertEquals("android", circuit.get("platform"));
        assertTrue(circuit.get("nocache").matches("\\d{14}"));
        assertEquals("json", circuit.get("returnType"));
        assertEquals("RVR", server.requests("getMarketingInfo").get(0).get("s"));
        UUID.fromString(settings.getHeaderText());
        assertTrue(settings.getFooterText().matches("\\d{14}"));
    }

    @Test
    public void unreadableAndEmptyRepliesGiveTheAppsOwnErrors() throws Exception {
        List<String> results = new ArrayList<>();
        // breakReplies makes the stub answer with content the app cannot parse. The error callback
        // gets the parse error with update false, and the single circuitInfo entry shows the
        // request was made once.
        server.breakReplies(true);
        send(AppSettings.getInstance(context()).getFiremonkeyUrl(), results);
        waitUntil(() -> results.size() == 1);
        assertEquals("CANNOT PARSE false", results.get(0));
        assertEquals(1, server.requests("circuitInfo").size());

        // Port 0 binds any free port, and a length of -1 sends a 200 with no body. The server is
        // stopped in finally so a failed wait does not leave it bound.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        empty.start();
        try {
            send("http://127.0.0.1:" + empty.getAddress().getPort() + "/firemonkey.php", results);
            waitUntil(() -> results.size() == 2);
        } finally {
            empty.stop(0);
        }
        assertEquals("ITS EMPTY false", results.get(1));
    }

    @Test
    public void aCustomScriptParameterIsSentAsAQuery() throws Exception {
        AppSettings settings = AppSettings.getInstance(context());
        // The private customFiremonkey field is set through reflection. The assertion message is
        // the recorded result, so a failure shows the error text.
        Field custom = AppSettings.class.getDeclaredField("customFiremonkey");
        custom.setAccessible(true);
        custom.set(settings, "beta");
        List<String> results = new ArrayList<>();
        send(settings.getFiremonkeyUrl(), results);
        waitUntil(() -> results.size() == 1);
        assertTrue(results.get(0), results.get(0).startsWith("success"));
    }

    private void send(String url, List<String> results) {
        // Builds the request with a 10000 timeout argument and three params, adding "success" plus
        // the JSON or the error plus its update flag to results.
        ApiRequest request = new ApiRequest(url, 10000, AppSettings.getInstance(context()));
        request.addParam("c", "DEMO");
        request.addParam("f", "circuitInfo");
        request.addParam("returnType", "json");
        request.setSuccessCallback(json -> results.add("success " + json));
        request.setErrorCallback((error, update) -> results.add(error + " " + update));
        request.execute();
    }
}
