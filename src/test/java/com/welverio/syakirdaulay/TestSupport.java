package com.welverio.syakirdaulay;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the tests share: a local HTTP server on 127.0.0.1, a recorder of local broadcasts, and
 * delivering an intent to an IntentService the way the host does, worker thread included.
 */
final class TestSupport {
    private static int startId;

    private TestSupport() { }

    /** Serves fixed answers on a free port of 127.0.0.1. */
    static final class Server implements AutoCloseable {
        final HttpServer http;

        Server() throws IOException {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.start();
        }

        /** Answers GET path with the status, type and body given; returns the path's URL. */
        String serve(String path, int status, String contentType, byte[] body) {
            http.createContext(path, exchange -> {
                exchange.getResponseHeaders().add("Content-Type", contentType);
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            return url(path);
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }

    /** Records the local broadcasts of the given actions, in order. */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Recorder(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : received) actions.add(intent.getAction());
            return actions;
        }

        /** The last broadcast of the action, or null. */
        Intent last(String action) {
            Intent found = null;
            for (Intent intent : received) if (action.equals(intent.getAction())) found = intent;
            return found;
        }
    }

    /** Starts the service with the intent as the host does and waits for its worker to finish. */
    static void deliver(IntentService service, Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        idle(service);
    }

    /** Waits until the service's worker thread and then the main looper have nothing left to do. */
    static void idle(IntentService service) {
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
