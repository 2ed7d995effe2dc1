/*
 * End-to-end Robolectric tests of billing as the user meets it, starting from MainActivity: buying
 * a paid theme in the popup, rebuilding the owned list on resume, and applying a theme after an
 * ad. Each test installs the companion app and registers the store through StoreHost. It sets the
 * store's answers through StoreBillingStandIn and signs purchases with a fresh key pair. Where a
 * purchase must verify, the checker is replaced by one built with the test's public key.
 */
package com.zennetro.moodthememanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.zennetro.moodthememanager.Utils.AppUtils;
import com.zennetro.moodthememanager.Utils.billing.LicenseChecker;
import com.zennetro.moodthememanager.fragments.ThemeListFragment;
import com.zennetro.moodthememanager.model.ThemeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import store.billing.StoreBillingService;
import store.billing.StoreBillingStandIn;

/** Purchase, inventory on resume and ad unlock, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    private ActivityController<MainActivity> main;

    @Before
    public void phone()
    {
        // allUnlocked is static, so it is cleared before and after each test; otherwise an unlock
        // would carry over into the next test.
        ThemeInfo.allUnlocked = false;
        AppTestSupport.installCompanion(AppUtils.minMoodVersion);
        StoreHost.registerStore();
    }

    @After
    public void reset()
    {
        ThemeInfo.allUnlocked = false;
        StoreBillingStandIn.answerUnpaid();
    }

    private MainActivity startMain() throws InterruptedException
    {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // setup creates and resumes the activity, and the settle lets work started in the
        // background deliver its results.
        AppTestSupport.settle(500);
        return main.get();
    }

    private static List<ThemeInfo> tab(MainActivity activity, ThemeListFragment.Section section)
    {
        List<ThemeInfo> themes = ((ThemeListFragment) activity.pagerAdapter.getItem(section.ordinal())).getAdapter().getThemes();
        // An adapter without loaded themes returns null, and the empty list lets callers use size
        // and isEmpty directly.
        return themes == null ? new ArrayList<ThemeInfo>() : themes;
    }

    private static int paidThemeRow(MainActivity activity)
    {
        List<ThemeInfo> themes = tab(activity, ThemeListFragment.Section.eThemes);
        for (int i = 0; i < themes.size(); i++)
        {
            ThemeInfo t = themes.get(i);
            // The first theme with a store id that is released, not free and not yet owned is the
            // one these tests buy.
            if (!t.getGoogleStoreId().isEmpty() && !t.isComingSoon() && !t.isFree() && !t.isOwned())
                return i;
        }
        throw new AssertionError("no paid theme in list_themes.xml");
    }

    /** Taps the paid theme's row and starts the popup it opens. */
    private PopupActivity openPaidTheme(MainActivity activity) throws InterruptedException
    {
        ListView list = (ListView) activity.pagerAdapter.getItem(0).getView().findViewById(R.id.listview);
        int row = paidThemeRow(activity);
        PopupActivity.startTime = 0;
        // The row view is built straight from the adapter, so the click reaches the list's
        // listener without a layout pass.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The tap only records the popup's start intent; the test builds PopupActivity from that
        // intent itself.
        Intent popup = shadowOf(activity).getNextStartedActivity();
        PopupActivity activityPopup = Robolectric.buildActivity(PopupActivity.class, popup).setup().get();
        AppTestSupport.settle(300);
        return activityPopup;
    }

    private static String label(PopupActivity popup)
    {
        return popup.applyButton.getText().toString();
    }

    private static void assertAppliedToCompanion(PopupActivity popup)
    {
        // The companion app must have been started, and current_theme must name the popup's theme
        // folder.
        Intent sent = shadowOf(popup).getNextStartedActivity();
        assertEquals("com.zennetro.echo", sent.getComponent().getPackageName());
        assertEquals(popup.currentTheme.getFolder(), PreferenceManager.getDefaultSharedPreferences(popup)
                .getString("current_theme", ""));
    }

    @Test
    public void paidThemeIsBoughtReportedAndApplied() throws Exception
    {
        LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<>();
        // A local server on a free port takes the purchase report, queuing each body and answering
        // with JSON success; the system property points the app at it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; )
                body.write(b);
            reports.add(body.toString("UTF-8"));
            byte[] answer = "{\"error\":0}".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.setProperty("purchase.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
        // A device account is added because the report must carry the account's address.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("buyer@example.com", "com.google"));
        try
        {
            PopupActivity popup = openPaidTheme(startMain());
            // LicenseChecker binds in its constructor, so the service must be there as soon as the
            // popup exists.
            assertNotNull(popup.billingClient.billingService);
            assertEquals(popup.pendingLabel, label(popup));

            // the store answers unpaid: error text and retry
            popup.applyButton.performClick();
            assertEquals(View.VISIBLE, popup.errorText.getVisibility());
            assertEquals(popup.getString(R.string.retry), label(popup));

            // retry starts over: billing set up again, pending label
            popup.applyButton.performClick();
            // Retry starts setup again, whose answer arrives through a posted runnable, so the
            // looper is drained before checking.
            AppTestSupport.settle(300);
            assertEquals(View.GONE, popup.errorText.getVisibility());
            assertEquals(popup.pendingLabel, label(popup));

            // the store made to answer paid, the purchase signed with this test's key
            KeyPair keys = StoreHost.newKeys();
            String json = StoreHost.purchaseJson(popup.storeId);
            String signature = StoreHost.sign(keys, json);
            StoreBillingStandIn.answerPaid(json, signature);
            // Disposing unbinds the old checker; the new one binds at construction, and the short
            // settle lets the bind callback run.
            popup.billingClient.dispose();
            popup.billingClient = new LicenseChecker(popup, StoreHost.publicKey(keys));
            AppTestSupport.settle(100);

            popup.applyButton.performClick();
            // launchPurchaseFlow calls startIntentSenderForResult, which Robolectric records
            // instead of opening anything.
            ShadowActivity.IntentSenderRequest buy = shadowOf(popup).getLastIntentSenderRequest();
            assertNotNull("the store's purchase screen is opened", buy);
            // the store's purchase screen answers
            shadowOf(popup).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, new Intent()
                    .putExtra(StoreBillingService.RESPONSE_CODE, 0)
                    .putExtra(StoreBillingService.INAPP_PURCHASE_DATA, json)
                    .putExtra(StoreBillingService.INAPP_DATA_SIGNATURE, signature));
            // The answer uses the popup's own request code, and the signed data verifies under the
            // new key, so the theme must be purchased and the button must read Apply.
            assertTrue(popup.currentTheme.purchased);
            assertEquals(popup.getString(R.string.apply), label(popup));

            // The report arrives asynchronously, so the test waits up to ten seconds for it; its
            // body is URL-encoded, which turns the at sign into %40.
            String report = reports.poll(10, TimeUnit.SECONDS);
            assertNotNull("purchase reported", report);
            assertTrue(report, report.contains("tag=purchase"));
            assertTrue(report, report.contains("userMail=buyer%40example.com"));
            assertTrue(report, report.contains("themeId=" + popup.storeId));

            // Now that the theme is owned, a tap applies it to the companion app.
            popup.applyButton.performClick();
            assertAppliedToCompanion(popup);
        }
        finally
        {
            // The server and the property are removed even when an assertion fails, so later tests
            // do not post to a stopped server.
            server.stop(0);
            System.clearProperty("purchase.server.url");
        }
    }

    @Test
    public void resumeListsOwnedThemesUnderPurchased() throws Exception
    {
        MainActivity activity = startMain();
        // The purchase is signed with a fresh key the app's checker does not know, and the theme
        // is stored as current so its selection can be checked.
        ThemeInfo paid = tab(activity, ThemeListFragment.Section.eThemes).get(paidThemeRow(activity));
        KeyPair keys = StoreHost.newKeys();
        String json = StoreHost.purchaseJson(paid.getGoogleStoreId());
        StoreBillingStandIn.own(json, StoreHost.sign(keys, json));
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("current_theme", paid.getFolder()).commit();

        // the app's own placeholder key verifies no purchase
        main.pause().resume();
        // Resuming starts the inventory query, which answers on the main looper, so the test
        // settles before checking.
        AppTestSupport.settle(300);
        assertTrue(tab(activity, ThemeListFragment.Section.ePurchased).isEmpty());
        assertFalse(paid.purchased);

        activity.licenseChecker.dispose();
        // With the test's public key the same purchase now verifies, so after the next resume
        // exactly that theme is listed as purchased and selected, while everything else stays
        // locked.
        activity.licenseChecker = new LicenseChecker(activity, StoreHost.publicKey(keys));
        AppTestSupport.settle(100);
        main.pause().resume();
        AppTestSupport.settle(300);
        List<ThemeInfo> purchased = tab(activity, ThemeListFragment.Section.ePurchased);
        assertEquals(1, purchased.size());
        assertEquals(paid.getFolder(), purchased.get(0).getFolder());
        assertTrue(paid.purchased);
        assertTrue(paid.isSelected());
        assertFalse(ThemeInfo.allUnlocked);

        // the Xperia deal unlocks every theme
        String deal = StoreHost.purchaseJson("deal_xperia");
        StoreBillingStandIn.own(deal, StoreHost.sign(keys, deal));
        main.pause().resume();
        AppTestSupport.settle(300);
        // Owning one more sku, signed with the same key, must set the static unlock flag on the
        // next resume.
        assertTrue(ThemeInfo.allUnlocked);
    }

    @Test
    public void watchedAdAllowsTheTemporaryApply() throws Exception
    {
        PopupActivity popup = openPaidTheme(startMain());
        // The ad must be ready while applying the unpaid theme is not yet allowed.
        assertTrue(popup.adLoaded);
        assertFalse(popup.applyReady);

        popup.findViewById(R.id.popup_ad).performClick();
        Dialog ad = ShadowDialog.getLatestDialog();
        AppTestSupport.settle(100);
        // Showing the ad alone does not count as watched; the flag waits for the dialog to close.
        assertTrue("the ad stays until the user closes it", ad.isShowing());
        assertFalse(popup.adWatchedFlag);

        // the user closes the ad with back
        ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The key up is sent too, because a dialog acts on back when the key is released.
        ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppTestSupport.settle(100);
        assertFalse(ad.isShowing());
        assertTrue(popup.adWatchedFlag);
        // Closing the ad must set adWatchedFlag and turn the button to Apply, after which a tap
        // applies the theme.
        assertEquals(popup.getString(R.string.apply), label(popup));

        popup.applyButton.performClick();
        assertAppliedToCompanion(popup);
    }
}
