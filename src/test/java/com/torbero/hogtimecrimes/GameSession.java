package com.torbero.hogtimecrimes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nativegame.Backend;
import nativegame.NativeGame;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MainActivity started as Android starts it, with the backend stand-in running; the game's side. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameSession {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startGame() throws Exception {
        // The backend starts once per JVM, so its request list still holds requests from earlier
        // tests. awaitRequest therefore matches on content.
        Backend.start();
        // The record is static and shared by all tests. It is cleared before setup so this
        // activity's start-up messages stay in it.
        NativeGame.messages.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a message as the game does, then lets the main looper run. */
    static void send(final String method, final String json) {
        MainActivity.receiveMessage(method, json);
        idle();
    }

    /** The params of each message the game got under this function name, in order. */
    static List<Map<String, String>> sent(final String function) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (String[] message : NativeGame.messages) {
            if (message[0].equals(function)) {
                Map<String, String> params = new HashMap<String, String>();
                // Params arrive as key=value pairs joined by "|". The limit of 2 keeps "=" inside
                // values, so "a=1|b=x=y" gives a=1 and b=x=y. Pairs without "=" are dropped.
                for (String pair : message[1].split("\\|")) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length == 2) {
                        params.put(keyValue[0], keyValue[1]);
                    }
                }
                found.add(params);
            }
        }
        return found;
    }

    /** The game's latest start-up values, asked for as the game asks. */
    static Map<String, String> startUpValues() {
        send("requestValues", "{}");
        List<Map<String, String>> values = sent("setStartUpValues");
        // Takes the last answer, since earlier requestValues answers stay in the record.
        return values.get(values.size() - 1);
    }

    /** Waits for a message that comes back from a background request. */
    static Map<String, String> awaitMessage(final String function) throws InterruptedException {
        // Waits at most 200 rounds of 25 ms, about 5 seconds, idling each time so that posted
        // callbacks can run.
        for (int i = 0; i < 200; i++) {
            idle();
            List<Map<String, String>> found = sent(function);
            if (!found.isEmpty()) {
                return found.get(found.size() - 1);
            }
            Thread.sleep(25);
        }
        fail("the game got no " + function);
        // Never reached, because fail throws.
        return null;
    }

    /** Waits for a backend request whose path starts with this and whose path or body holds that. */
    static String[] awaitRequest(final String path, final String holding) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String[] request : Backend.requests) {
                // holding may match either the path with its query or the body.
                if (request[1].startsWith(path) && (request[1] + request[2]).contains(holding)) {
                    return request;
                }
            }
            Thread.sleep(25);
        }
        fail("the backend got no " + path + " with " + holding);
        return null;
    }
}
