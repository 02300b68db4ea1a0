/*
 * Serves as the InvocationHandler behind the dynamic proxies made by as(), so one Recorder can
 * stand for any listener interface. Each call other than equals, hashCode and toString is stored
 * as its method name followed by its arguments. notifyAll then wakes tests blocked in await or
 * seen. Every access to the list holds the Recorder's monitor, so listener threads and the test
 * thread share it. await consumes matching entries in arrival order; seen only looks.
 */
package com.milatro;

import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Records the calls made on listener interfaces, from any thread, and lets a test wait for them.
 */
public final class Recorder implements InvocationHandler {
    private final List<Object[]> calls = new ArrayList<>();

    public <T> T as(Class<T> type) {
        // The proxy implements only the given interface and sends every method to invoke on this
        // Recorder.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        // Object methods are answered directly and not recorded, so placing a proxy in a set or
        // map adds no calls.
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "Recorder";
        }
        Object[] call = new Object[(args == null ? 0 : args.length) + 1];
        call[0] = method.getName();
        if (args != null) {
            System.arraycopy(args, 0, call, 1, args.length);
        }
        calls.add(call);
        notifyAll();
        // Returns null for every method, so a recorded interface method with a primitive return
        // type would fail when the proxy unboxes it.
        return null;
    }

    /**
     * Takes the first call of that method not taken yet, waiting up to ten seconds; returns its
     * arguments.
     */
    public synchronized Object[] await(String method) throws InterruptedException {
        // One deadline covers all waits, so unrelated wakeups do not extend the ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Iterator<Object[]> it = calls.iterator(); it.hasNext(); ) {
                Object[] call = it.next();
                if (call[0].equals(method)) {
                    // Removing the entry makes a second await of the same name wait for the next
                    // such call.
                    it.remove();
                    return Arrays.copyOfRange(call, 1, call.length);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("No " + method + " among " + names());
            }
            // wait releases the monitor so invoke can record calls; after notifyAll or the
            // timeout, the list is scanned again.
            wait(left);
        }
    }

    /**
     * Whether the method was called within the given time.
     */
    public synchronized boolean seen(String method, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The match is not removed, so a later await can still take it.
            for (Object[] call : calls) {
                if (call[0].equals(method)) {
                    return true;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
    }

    private List<Object> names() {
        List<Object> names = new ArrayList<>();
        for (Object[] call : calls) {
            names.add(call[0]);
        }
        return names;
    }

    /**
     * Runs what EventManager posted to the main looper.
     */
    public static void idleMain() {
        // Runs the tasks queued on Robolectric's main looper on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
