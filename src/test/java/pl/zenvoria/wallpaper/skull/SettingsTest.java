/*
 * Drives the BurningSkullSettings screen under Robolectric: reading stored choices into summaries,
 * saving a picked entry, and showing the chips balance that the offers client reports from its own
 * thread. Helpers click rows and dialog buttons, then run the main looper so that posted work and
 * replies reach the screen. A locked option shows an error, offers more chips, or asks to spend 12
 * chips and stores an enabled flag once the spend succeeds. The client's balance is set by
 * reflection and reset after each test.
 */
package pl.zenvoria.wallpaper.skull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The summary shown while a balance request is outstanding.
     */
    private static final String RETRIEVING = "balance: retrieving from server. Please wait...";
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Clicks the preference's row in the screen's list, as a finger does. */
    static void click(PreferenceActivity a, String key) {
        // Running the main looper first lets the list finish building before its rows are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity against the preference for the key.
            if (adapter.getItem(i) == a.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        // Runs what the click posted, such as opening a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the list preference and picks its entry at index. */
    static void choose(PreferenceActivity a, String key, int index) {
        click(a, key);
        // The entry's index is also passed as its id.
        listDialog(a, key).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog listDialog(PreferenceActivity a, String key) {
        // getDialog gives null once the list is closed, which the list-closed checks rely on.
        return (AlertDialog) ((ListPreference) a.findPreference(key)).getDialog();
    }

    /** Waits up to three seconds for the offers service's replies to reach the screen. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 300 tries of 10 ms make the three seconds; the looper runs on each try so that replies
        // posted from the client's thread are handled.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("not reached in time", done.getAsBoolean());
    }

    static String summary(PreferenceActivity a, String key) {
        return String.valueOf(a.findPreference(key).getSummary());
    }

    /**
     * Kept so that the activity can be paused and resumed later.
     */
    private ActivityController<BurningSkullSettings> controller;

    private BurningSkullSettings open() throws InterruptedException {
        controller = Robolectric.buildActivity(BurningSkullSettings.class).setup();
        BurningSkullSettings a = controller.get();
        // The first balance reply, 0, must arrive before a test acts.
        await(() -> summary(a, "chips").equals("balance: 0"));
        return a;
    }

    /** Back from the offers wall with chips earned there: onResume asks again. */
    private void earnAndComeBack(int chips) throws Exception {
        // Sets the balance first, so that the request made on resume reads it.
        setChips(chips);
        controller.pause().resume();
        await(() -> summary(controller.get(), "chips").equals("balance: " + chips));
    }

    /**
     * Invokes a no-argument method declared on the object's own class, private methods included.
     */
    private static Object call(Object o, String method) throws Exception {
        Method m = o.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(o);
    }

    /** Test code alone sets the offers stand-in's balance, as chips earned elsewhere would. */
    private static void setChips(int chips) throws Exception {
        Field f = TapjoyConnect.class.getDeclaredField("balance");
        f.setAccessible(true);
        TapjoyConnect offers = TapjoyConnect.getTapjoyConnectInstance();
        // The client reads and changes balance while holding this same monitor.
        synchronized (offers) {
            f.setInt(offers, chips);
        }
    }

    /**
     * Returns the dialog shown most recently, such as a lock prompt.
     */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // No instance exists if the client was never requested.
        if (TapjoyConnect.getTapjoyConnectInstance() != null) {
            setChips(0);
        }
    }

    @Test
    public void screenShowsStoredValuesOrDefaults() throws Exception {
        prefs.edit().putString(BurningSkull.SKULL_TYPE, "gray").commit();
        BurningSkullSettings a = open();
        // Five entries are on the screen, and the ones not stored show their defaults.
        assertEquals(5, a.getPreferenceScreen().getPreferenceCount());
        assertEquals("medium", summary(a, BurningSkull.EFFECT_INTENSITY));
        assertEquals("gray", summary(a, BurningSkull.SKULL_TYPE));
        assertEquals("background 1", summary(a, BurningSkull.BACKGROUND_NO));
        assertEquals("fire", summary(a, BurningSkull.PARTICLE_TYPE));
    }

    @Test
    public void chosenValueIsSavedAndShown() throws Exception {
        BurningSkullSettings a = open();
        // Entry 2 of the intensity list is high.
        choose(a, BurningSkull.EFFECT_INTENSITY, 2);
        assertEquals("high", prefs.getString(BurningSkull.EFFECT_INTENSITY, null));
        assertEquals("high", summary(a, BurningSkull.EFFECT_INTENSITY));
        // The change listener logs under the tag Skull, with the key.
        assertTrue(ShadowLog.getLogsForTag("Skull").stream().anyMatch(
                l -> l.msg.equals("Settings onSharedPreferenceChanged key = effect_intensity")));
    }

    @Test
    public void balanceStatesAndRetries() throws Exception {
        BurningSkullSettings a = open();
        Object balance = BurningSkullTest.field(a, "balance");
        assertEquals(0, call(balance, "getBalance"));
        // Holding the client's monitor blocks its reply thread inside the read, so the retrieving
        // summary can be seen.
        synchronized (TapjoyConnect.getTapjoyConnectInstance()) { // holds its reply back
            controller.pause().resume();
            assertEquals(RETRIEVING, summary(a, "chips"));
        }
        await(() -> summary(a, "chips").equals("balance: 0"));

        ((TapjoyNotifier) balance).getUpdatePointsFailed("offline");
        shadowOf(Looper.getMainLooper()).idle();
        // A failed request shows a wait summary and a balance of -1.
        assertEquals("balance: wait a sec...", summary(a, "chips"));
        assertEquals(-1, call(balance, "getBalance"));
        await(() -> summary(a, "chips").equals("balance: 0")); // asked again after a second

        Field reRuns = balance.getClass().getDeclaredField("reRunCnt");
        reRuns.setAccessible(true);
        // reRunCnt counts the remaining retries: a zero reply spends one and asks again, and a
        // nonzero reply clears it.
        reRuns.setInt(balance, 3);
        ((TapjoyNotifier) balance).getUpdatePoints("chips", 0);
        assertEquals("a zero balance is asked again", 2, reRuns.getInt(balance));
        ((TapjoyNotifier) balance).getUpdatePoints("chips", 7);
        assertEquals(0, reRuns.getInt(balance));
        assertEquals(7, call(balance, "getBalance"));

        call(balance, "reset");
        // After reset the balance is -2, which the next test shows as unknown.
        assertEquals(-2, call(balance, "getBalance"));
    }

    @Test
    public void lockedOptionWithUnknownBalanceShowsError() throws Exception {
        BurningSkullSettings a = open();
        call(BurningSkullTest.field(a, "balance"), "reset");
        // The background is locked and the balance unknown, so an error shows instead of the list.
        click(a, BurningSkull.BACKGROUND_NO);

        AlertDialog error = latestDialog();
        assertEquals("Cannot get your chips amount. Check your network settings.",
                shadowOf(error).getMessage());
        assertEquals("list closed", null, listDialog(a, BurningSkull.BACKGROUND_NO));
        press(error, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(error.isShowing());
    }

    @Test
    public void lockedOptionWithTooFewChipsOffersMore() throws Exception {
        BurningSkullSettings a = open();
        // With 0 chips, the locked effects ask for 12.
        click(a, BurningSkull.PARTICLE_TYPE);

        AlertDialog needMore = latestDialog();
        assertTrue(shadowOf(needMore).getMessage().toString().startsWith("You need 12 chips"));
        assertEquals("list closed", null, listDialog(a, BurningSkull.PARTICLE_TYPE));
        // The positive button opens offers, which the client only logs.
        press(needMore, AlertDialog.BUTTON_POSITIVE);
        assertEquals("showOffers: no offers to show here",
                ShadowLog.getLogsForTag("TapjoyConnect").get(0).msg);
        press(needMore, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(needMore.isShowing());
        // Declining spends nothing and leaves the effects locked.
        assertEquals("no", prefs.getString("effects_enabled", "no"));
    }

    @Test
    public void twelveChipsUnlockBackgroundsThenEffects() throws Exception {
        BurningSkullSettings a = open();
        // 24 chips pay for both 12-chip unlocks.
        earnAndComeBack(24);

        click(a, BurningSkull.BACKGROUND_NO);
        AlertDialog spend = latestDialog();
        assertEquals("Enable this option now?", shadowOf(spend).getMessage());
        // Cancel keeps both the balance and the lock.
        press(spend, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(spend.isShowing());
        assertEquals("Cancel closes both", null, listDialog(a, BurningSkull.BACKGROUND_NO));
        assertEquals("balance: 24", summary(a, "chips"));

        click(a, BurningSkull.BACKGROUND_NO);
        press(spend, AlertDialog.BUTTON_POSITIVE);
        // The spend replies on the client's thread, so both the flag and the balance of 24 less 12
        // are awaited.
        await(() -> "yes".equals(prefs.getString("backgrounds_enabled", "no")));
        await(() -> summary(a, "chips").equals("balance: 12"));
        assertEquals("no", prefs.getString("effects_enabled", "no"));

        click(a, BurningSkull.PARTICLE_TYPE);
        press(spend, AlertDialog.BUTTON_POSITIVE);
        await(() -> "yes".equals(prefs.getString("effects_enabled", "no")));
        // 12 less 12 leaves 0.
        await(() -> summary(a, "chips").equals("balance: 0"));

        click(a, BurningSkull.BACKGROUND_NO);
        // Once unlocked, a click opens the list itself.
        assertTrue("unlocked: the list opens", listDialog(a, BurningSkull.BACKGROUND_NO).isShowing());
    }

    @Test
    public void failedSpendRefetchesBalance() throws Exception {
        BurningSkullSettings a = open();
        earnAndComeBack(12);
        click(a, BurningSkull.BACKGROUND_NO);
        // Dropping the balance to 5 after the prompt makes the 12-chip spend fail.
        setChips(5); // spent elsewhere meanwhile

        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The failure leads to a fresh balance request, which shows 5, and no unlock.
        await(() -> summary(a, "chips").equals("balance: 5"));
        assertEquals("no", prefs.getString("backgrounds_enabled", "no"));
    }
}
