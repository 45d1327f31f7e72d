/*
 * Checks the HTTP traffic that MainActivity sends to the local Backend server and the answers it
 * passes back to the game. Requests run in the background, so tests wait on both sides.
 * awaitRequest polls Backend.requests for a path and some text. awaitMessage idles the main looper
 * until the game has a reply. Backend.requests is never cleared between tests, so tests match on
 * content rather than on position.
 */
package com.torbero.hogtimecrimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nativegame.Backend;
import nativegame.Console;

import org.junit.Test;

public class BackendTest extends GameSession {

    @Test
    public void startUpPostsALogLine() throws Exception {
        // The start-up log post carries an empty action, which picks it out from other log posts.
        String[] request = awaitRequest("/log/logpost", "\"action\":\"\"");
        assertEquals("POST", request[0]);
        // Index 2 of a recorded request is its body; index 0 is its method.
        assertTrue(request[2].contains("\"appId\":\"hog3-and\""));
    }

    @Test
    public void logDataPostsTheActionWithTheDevice() throws Exception {
        send("logData", "{\"action\":\"level_up\",\"trackingCode\":\"7\"}");
        String body = awaitRequest("/log/logpost", "\"action\":\"level_up\"")[2];
        assertTrue(body.contains("\"trackingCode\":\"7\""));
        assertTrue(body.contains("\"deviceId\":\""));
        assertTrue(body.contains("\"userId\":\""));
    }

    @Test
    public void makeWebRequestCarriesTheSavedUserAndBringsBackTheAnswer() throws Exception {
        // The saved user is expected on later web requests: the name in the query, with the key
        // beside it.
        send("saveUserDetails", "{\"username\":\"hogfan\",\"secretkey\":\"k3y\"}");
        // Type "0" is expected to reach get_new_friends. The index comes back as requestId, so the
        // game can match the answer to its request.
        send("makeWebRequest", "{\"type\":\"0\",\"index\":\"4\"}");

        String[] request = awaitRequest("/bapi/get_new_friends", "userName=hogfan");
        assertTrue(request[1].contains("key=k3y"));
        // Index 3 is the scheme the Backend recorded, so this request must have come over TLS.
        assertEquals("https", request[3]);
        Map<String, String> response = awaitMessage("processWebResponse");
        assertEquals("4", response.get("requestId"));
        // The Backend answers any other /bapi/ path by echoing its endpoint name and params. These
        // checks therefore show that the answer reached the game intact.
        assertTrue(response.get("response").contains("\"endpoint\":\"get_new_friends\""));
        assertTrue(response.get("response").contains("\"userName\":\"hogfan\""));
    }

    @Test
    public void makeWebRequestOfAnUnknownTypeSendsNothing() throws Exception {
        // Counts the requests made before the message, so only later ones are checked.
        int requests = Backend.requests.size();
        send("makeWebRequest", "{\"type\":\"99\",\"index\":\"5\"}");
        // settle idles the looper ten times, about 100 ms apart, giving any background request
        // about a second to be made.
        Console.settle();
        for (String[] request : Backend.requests.subList(requests, Backend.requests.size())) {
            // After an unknown type, only log posts may appear; any other path fails the test.
            assertTrue(request[1].startsWith("/log/"));
        }
        assertTrue(sent("processWebResponse").isEmpty());
    }

    @Test
    public void doPostWebRequestPostsTheParamsAndBringsBackTheAnswer() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("giftId", "12");
        activity.doPostWebRequest("send_gift", params, "6");

        assertEquals("POST", awaitRequest("/bapi/send_gift", "\"giftId\":\"12\"")[0]);
        Map<String, String> response = awaitMessage("processWebResponse");
        assertEquals("6", response.get("requestId"));
        assertTrue(response.get("response").contains("\"giftId\":\"12\""));
    }

    @Test
    public void aBapiIdIsClaimedOnce() throws Exception {
        // Callbacks are queued so the test can wait up to ten seconds for each one, whichever
        // thread calls it.
        final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
        MainActivity.SuccessFailureHandler handler = activity.new SuccessFailureHandler() {
            public void success(final Object result) {
                results.add("success " + result);
            }

            public void failure(final Object result) {
                results.add("failure " + result);
            }
        };

        // The Backend's /bapi/create keeps the sent value under a new numeric id. success is
        // expected to receive that id.
        activity.getBapiIdOnSuccess(handler, "gift_energy");
        String created = results.poll(10, TimeUnit.SECONDS);
        assertTrue(created.startsWith("success "));
        String bapiId = created.substring("success ".length());

        activity.claimBapiIdOnSuccess(handler, bapiId);
        assertEquals("success gift_energy", results.poll(10, TimeUnit.SECONDS));
        // A second claim of the same id gets resultType 1 from the Backend, which the handler is
        // expected to pass to failure.
        activity.claimBapiIdOnSuccess(handler, bapiId);
        assertEquals("failure 1", results.poll(10, TimeUnit.SECONDS));
    }
}
