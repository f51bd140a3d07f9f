/*
 * Runs the HTTP client against a local stub server that serves a sample data file, and checks that
 * a request for an unknown rid ends in the listener's failure callback with an HTTP 404 message,
 * with no response delivered. Before each test the server's base URL is published through the
 * mps_base system property; afterwards the property is cleared and the server is stopped.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.support.MpsUrlBuilder;
import uk.co.teldera.backend.MpsServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    MpsServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose any free port, which is why the base URL is read back from
        // the server.
        server = MpsServer.start(new File("stubs/uk/co/teldera/backend/sample-data.json"), 0);
        System.setProperty("mps_base", server.baseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty("mps_base");
        server.stop();
    }

    @Test
    public void unknownRidReachesOnRequestFailed() throws Exception {
        final Exception[] failed = new Exception[1];
        final String[] received = new String[1];
        HttpRequest request = new HttpRequest(new HttpRequest.Listener() {
            @Override
            public void onRequestFailed(HttpRequest req, Exception ex) {
                failed[0] = ex;
            }

            @Override
            public void onResponseReceived(HttpRequest req, String response) {
                received[0] = response;
            }
        });
        request.start(MpsUrlBuilder.buildUrl("no_such_rid", "clusterid:1"), 5000);
        // Polls at most 500 times, 10 ms apart (about five seconds), until either callback has
        // fired, idling the main looper each time so callbacks posted to it can run.
        for (int i = 0; i < 500 && failed[0] == null && received[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(received[0]);
        assertTrue(String.valueOf(failed[0]), failed[0] != null && failed[0].getMessage().contains("HTTP 404"));
        // Exactly one request reached the server, and its query string carried the rid.
        assertEquals(1, server.received.size());
        assertTrue(server.received.get(0).contains("rid=no_such_rid"));
    }
}
