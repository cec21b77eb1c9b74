/*
 * Starts the app's launcher screen under Robolectric and prints what it shows. Robolectric only
 * queues the services the screen starts, so the test builds the playlist manager itself. It then
 * hands each queued intent to that manager until the queue is empty. Finally it prints the screen
 * title and the text of each list row.
 */
package com.welverio.syakirdaulay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (README): launches the launcher activity under Robolectric as Android would,
 * plays the host for the services it starts, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent is taken from the package manager, so the manifest's launcher entry
        // is what is tested.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Audioplayer_1587751021_3a4e84c713.class, launcher).setup().get();
        // A single manager instance handles every queued intent.
        IntentService manager = Robolectric.buildService(Audioplayer_1587751021_3a4e84c713_PlaylistManager.class).create().get();
        // getNextStartedService() removes each intent it returns, and deliver waits for the
        // worker, so the loop ends once no more starts are queued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            TestSupport.deliver(manager, intent);

        System.out.println("== " + screen.getTitle());
        // Assumes the content view's first child is the list and that every row is a TextView; any
        // other layout throws a ClassCastException here.
        RecyclerView list = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("   " + ((TextView) list.getChildAt(i)).getText());
    }
}
