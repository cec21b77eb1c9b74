/*
 * Checks how Googleplay_1587751024_39709cfa09.runIntent opens a store link. handle makes the
 * shadow PackageManager resolve VIEW for one URI, and opened reads back the next activity started.
 * Removing resolvers step by step walks runIntent from the app-scheme link to its web link and
 * then to a toast. It also checks the MarketUtils helpers that take the id out of a sublink and
 * turn a sublink into a market link.
 */
package com.welverio.syakirdaulay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String ID = "com.welverio.syakirdaulay";

    /** Lets an app answer VIEW for the link. */
    private void handle(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Gives the action and data joined by a space, or null when no activity was started.
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void runIntentOpensTheMarketApp() {
        handle("market://details?id=" + ID);
        new Googleplay_1587751024_39709cfa09().runIntent(app);
        assertEquals("android.intent.action.VIEW market://details?id=" + ID, opened());
    }

    @Test
    public void fallsBackToTheWebLinkThenToTheToast() {
        // With nothing resolving the market scheme, runIntent opens the web link instead.
        handle("http://play.google.com/store/apps/details?id=" + ID);
        new Googleplay_1587751024_39709cfa09().runIntent(app);
        assertEquals("android.intent.action.VIEW http://play.google.com/store/apps/details?id=" + ID, opened());

        // A different manufacturer switches runIntent to that store's app scheme, then to its web
        // link once the app-scheme resolver is removed.
        ShadowBuild.setManufacturer("Amazon");
        handle("amzn://apps/" + ID);
        new Googleplay_1587751024_39709cfa09().runIntent(app);
        assertEquals("android.intent.action.VIEW amzn://apps/" + ID, opened());
        handle("http://www.amazon.com/gp/mas/dl/" + ID);
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/" + ID)), "viewer");
        new Googleplay_1587751024_39709cfa09().runIntent(app);
        assertEquals("android.intent.action.VIEW http://www.amazon.com/gp/mas/dl/" + ID, opened());
        // This context's sublink resource has no id, and getApplicationContext returns the wrapper
        // itself so that the swapped Resources are used. Nothing opens and the
        // unable_to_open_market_link toast shows.
        new Googleplay_1587751024_39709cfa09().runIntent(new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public Resources getResources() {
                Resources res = app.getResources();
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override public String getString(int id) {
                        return id == R.string.Googleplay_1587751024_39709cfa09_sublink ? "details?hl=en" : res.getString(id);
                    }
                };
            }
        });
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts means the next check reads a fresh one.
        ShadowToast.reset();

        ShadowBuild.setManufacturer("Google");
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + ID)), "viewer");
        // Back on another manufacturer with the web resolver removed and no market resolver added,
        // nothing resolves and the toast shows again.
        new Googleplay_1587751024_39709cfa09().runIntent(app);
        assertNull(opened());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksAreBuiltFromTheSublink() {
        // extractId returns the id value, cut at the next ampersand, or an empty string when the
        // sublink has no id.
        assertEquals(ID, MarketUtils.extractId("details?id=" + ID + "&hl=en"));
        assertEquals("", MarketUtils.extractId("details?hl=en"));
        // resolveLink maps a details sublink to a market details link and a developer sublink to a
        // market search by publisher, and returns an empty string for the dev sublink.
        assertEquals("market://details?id=" + ID, MarketUtils.resolveLink(app, "details?id=" + ID));
        assertEquals("market://search?q=pub:Welverio", MarketUtils.resolveLink(app, "developer?id=Welverio"));
        assertEquals("", MarketUtils.resolveLink(app, "dev?id=123"));
    }
}
