package com.solbenor.plugins;

import org.junit.rules.ExternalResource;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's side of UnitySendMessage: the Unity stand-in prints each message as
 * "unity> object.method(text)"; this rule keeps the ones printed during a test.
 */
public class UnityMessages extends ExternalResource {

    private final List<String> messages = new ArrayList<>();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        System.setOut(new PrintStream(original, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("unity> ")) {
                    synchronized (messages) {
                        messages.add(line.substring("unity> ".length()));
                    }
                }
                super.println(line);
            }
        });
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    /** Messages sent so far, as "object.method(text)". */
    public List<String> sent() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public boolean has(String message) {
        return sent().contains(message);
    }

    public void clear() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
