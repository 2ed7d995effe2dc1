/*
 * Tests PurchaseReporter. hasError treats only an integer error of 1 as an error. reportPurchase
 * sends a report to the URL in the purchase.server.url system property and passes the result to a
 * ResponseCallback. A local HTTP server supplies answers that the test changes between calls, and
 * because the callback fires asynchronously, awaitOutcomes settles the app until the expected
 * number of outcomes has arrived.
 */
package com.zennetro.moodthememanager.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zennetro.moodthememanager.AppTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseReporterTest
{
    @Test
    public void onlyAnIntegerErrorOfOneIsAnError() throws Exception
    {
        assertTrue(PurchaseReporter.hasError(new JSONObject("{\"error\":1,\"msg\":\"bad mail\"}"), "purchase"));
        assertFalse(PurchaseReporter.hasError(new JSONObject("{\"error\":0}"), "purchase"));
        // Another number, a string, a missing key and a null object all count as no error.
        assertFalse(PurchaseReporter.hasError(new JSONObject("{\"error\":2}"), "purchase"));
        assertFalse(PurchaseReporter.hasError(new JSONObject("{\"error\":\"yes\"}"), "purchase"));
        assertFalse(PurchaseReporter.hasError(new JSONObject("{}"), "purchase"));
        assertFalse(PurchaseReporter.hasError(null, "purchase"));
    }

    /** The server's answer reaches the callback: an error answer and a failing server are failures. */
    @Test
    public void serverAnswersReachTheCallback() throws Exception
    {
        // One-element arrays let the handler lambda, which needs effectively final locals, see
        // values that the test changes between calls.
        final String[] answer = {"{\"error\":1,\"msg\":\"unknown theme\"}"};
        final int[] status = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("purchase.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        final List<String> outcomes = new ArrayList<>();
        PurchaseReporter.ResponseCallback callback = new PurchaseReporter.ResponseCallback()
        {
            @Override
            public void onSuccess(JSONObject response)
            { outcomes.add("success " + response.optString("theme")); }

            @Override
            public void onFailure()
            { outcomes.add("failure"); }
        };
        try
        {
            // The first answer is error 1, a failure; then error 0 with theme sku1, a success;
            // then status 404 with a non-JSON body, a failure.
            PurchaseReporter.reportPurchase(HttpClientHolder.getInstance(), "a@example.com", "sku1", callback);
            awaitOutcomes(outcomes, 1);
            answer[0] = "{\"error\":0,\"theme\":\"sku1\"}";
            PurchaseReporter.reportPurchase(HttpClientHolder.getInstance(), "a@example.com", "sku1", callback);
            awaitOutcomes(outcomes, 2);
            status[0] = 404;
            answer[0] = "not here";
            PurchaseReporter.reportPurchase(HttpClientHolder.getInstance(), "a@example.com", "sku1", callback);
            awaitOutcomes(outcomes, 3);
            assertEquals("[failure, success sku1, failure]", outcomes.toString());
        }
        finally
        {
            // Stopping the server and clearing the property in finally keeps them from leaking
            // into other tests when an assertion fails.
            server.stop(0);
            System.clearProperty("purchase.server.url");
        }
    }

    private static void awaitOutcomes(List<String> outcomes, int count) throws InterruptedException
    {
        // At most 250 rounds of 20 ms, about 5 s; the assertion also fails if more outcomes than
        // expected arrived.
        for (int i = 0; i < 250 && outcomes.size() < count; i++)
            AppTestSupport.settle(20);
        assertEquals(count, outcomes.size());
    }
}
