/*
 * Settings screen for the wallpaper: it shows the skull, background, particle and intensity lists,
 * keeps each list's summary equal to its stored value, and charges a chip balance fetched from
 * Tapjoy before the background or particle-type lists can be used. ChipsBalance receives balance
 * callbacks, stores them under its own lock, writes the "chips" summary on the UI thread and
 * re-queries after zero or failed answers. The two click listeners read that balance and open one
 * of three dialogs. From the confirmation dialog, OnClickBuy spends REQUIRED_AMOUNT and, on
 * success, turns the pending request flag into a stored "yes" flag. requestTapjoyConnect must run
 * before any getTapjoyConnectInstance call, and balance must exist before onResume.
 */
package pl.zenvoria.wallpaper.skull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

public class BurningSkullSettings extends PreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * Ids passed to showDialog and matched in onCreateDialog, which builds each dialog from them.
     */
    private static final int DIALOG_ID__TAPJOY_NEED_MORE_CHIPS = 0;
    private static final int DIALOG_ID__TAPJOY_SPEND_CHIPS = 1;
    private static final int DIALOG_ID__TAPJOY_CHIPS_ERROR = 2;
    private static final String MSG_RETRIEVE = "balance: retrieving from server. Please wait...";
    /**
     * Chips charged once to unlock an option. Balances below this open the "need more chips"
     * dialog instead of the confirmation.
     */
    public static final int REQUIRED_AMOUNT = 12;
    
    /**
     * Holds the list's own dialog, left open behind the confirmation dialog, so OnClickBuy can
     * close it when the user cancels.
     */
    private Dialog dialogToDismiss = null;
    private ChipsBalance balance;
    /**
     * The *_request flags record which option the pending purchase is for. The *_enabled flags
     * mirror the stored "yes"/"no" strings and stop the chip checks once an option is unlocked.
     */
    private boolean backgrounds_request = false;
    private boolean backgrounds_enabled = false;
    private boolean effects_request = false;
    private boolean effects_enabled = false;
    private boolean particles_enabled;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Must come first: every later Tapjoy call goes through getTapjoyConnectInstance.
        TapjoyConnect.requestTapjoyConnect(this,
                "YOUR_TAPJOY_APP_ID",
                "YOUR_TAPJOY_SECRET_KEY");
        
        addPreferencesFromResource(R.xml.settings);
        // The listener stays registered until onDestroy, and it only logs.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        Log.d("Skull", "Settings onCreate");
        
        EditTextPreference ep = (EditTextPreference) findPreference("chips");
        // Binds the balance tracker to the "chips" text preference, whose summary shows the
        // retrieval status and the amount.
        balance = new ChipsBalance(this, ep);
        balance.setSummary(MSG_RETRIEVE);
        // Asynchronous. The answer arrives later in ChipsBalance.getUpdatePoints or
        // getUpdatePointsFailed, and until then getBalance reports BALANCE_UNKNOWN.
        TapjoyConnect.getTapjoyConnectInstance().getTapPoints(balance);

        // Shared by all four lists. It copies the newly chosen value into the summary, and
        // returning true lets the value be stored.
        Preference.OnPreferenceChangeListener prefL = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(
                    Preference preference, Object newValue) {
                preference.setSummary((CharSequence) newValue);
                return true;
            }
        };
        String partNo = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("effect_intensity", "medium");
        ListPreference effectPref = (ListPreference) findPreference("effect_intensity");
        effectPref.setSummary(partNo);
        effectPref.setOnPreferenceChangeListener(prefL);
        String tmp = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("particles_enabled", "yes");
        // Any stored value other than "yes" counts as disabled. The same applies to the two unlock
        // flags below.
        particles_enabled = "yes".equals(tmp);
        String skullNo = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("skull_type", getString(R.string.skull_type_default_name));
        ListPreference skullPref = (ListPreference) findPreference("skull_type");
        skullPref.setSummary(skullNo);
        skullPref.setOnPreferenceChangeListener(prefL);
        String backNo = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("background_no", getString(R.string.background_default_name));
        ListPreference backgroundPref = (ListPreference) findPreference("background_no");
        backgroundPref.setSummary(backNo);
        backgroundPref.setOnPreferenceChangeListener(prefL);
        tmp = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("backgrounds_enabled", "no");
        backgrounds_enabled = "yes".equals(tmp);
        // A DialogPreference opens its dialog before this listener runs, so the branches below can
        // close it again when the purchase cannot go ahead.
        backgroundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (! backgrounds_enabled) {
                    // Both negative results go to the error dialog: -2 before the first answer, -1
                    // after a failed query. For example, 8 chips opens the "need more chips"
                    // dialog, and 15 sets backgrounds_request and opens the confirmation.
                    int chips = balance.getBalance();
                    if (chips < 0) {
                        BurningSkullSettings.this.showDialog(DIALOG_ID__TAPJOY_CHIPS_ERROR);
                        ((DialogPreference) preference).getDialog().dismiss();
                    } else if (chips < REQUIRED_AMOUNT) {
                        BurningSkullSettings.this.showDialog(DIALOG_ID__TAPJOY_NEED_MORE_CHIPS);
                        ((DialogPreference) preference).getDialog().dismiss();
                    } else {
                        backgrounds_request = true;
                        // The list dialog is kept open here and saved so the Cancel button in the
                        // confirmation can close it.
                        dialogToDismiss = ((DialogPreference) preference).getDialog();
                        BurningSkullSettings.this.showDialog(DIALOG_ID__TAPJOY_SPEND_CHIPS);
                    }
                }
                return false;
            }
        });
        String partType = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("particle_type", getString(R.string.particle_type_default_name));
        ListPreference particlePref = (ListPreference) findPreference("particle_type");
        particlePref.setSummary(partType);
        particlePref.setOnPreferenceChangeListener(prefL);
        tmp = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("effects_enabled", "no");
        effects_enabled = "yes".equals(tmp);
        // Same gate as the background list, but it sets effects_request, so a successful spend
        // unlocks "effects_enabled".
        particlePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (! effects_enabled) {
                    int chips = balance.getBalance();
                    if (chips < 0) {
                        BurningSkullSettings.this.showDialog(DIALOG_ID__TAPJOY_CHIPS_ERROR);
                        ((DialogPreference) preference).getDialog().dismiss();
                    } else if (chips < REQUIRED_AMOUNT) {
                        BurningSkullSettings.this.showDialog(DIALOG_ID__TAPJOY_NEED_MORE_CHIPS);
                        ((DialogPreference) preference).getDialog().dismiss();
                    } else {
                        effects_request = true;
                        dialogToDismiss = ((DialogPreference) preference).getDialog();
                        BurningSkullSettings.this.showDialog(DIALOG_ID__TAPJOY_SPEND_CHIPS);
                    }
                }
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Skull", "Settings onResume");
        balance.setSummary(MSG_RETRIEVE);
        // Allows up to three extra queries, each two seconds after a zero answer, in case points
        // earned from offers have not arrived yet.
        balance.setReRunCnt(3);
        TapjoyConnect.getTapjoyConnectInstance().getTapPoints(balance);
    }

    @Override
    protected void onDestroy() {
        // Balances the registration in onCreate. Here it only logs changed keys.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
        Log.d("Skull", "Settings onDestroy");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("Skull", "Settings onSharedPreferenceChanged key = " + key);
    }

    /**
     * The Activity caches each dialog after the first build, so OnClickBuy and its
     * SharedPreferences are created once per id. An unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        switch (id) {
        case DIALOG_ID__TAPJOY_NEED_MORE_CHIPS: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            OnClickShowOffers listener = new OnClickShowOffers();
           
            builder.setMessage("You need 12 chips to unblock this option. "
                    + "Earning chips require to install and run some application "
                    + "from Android Market. Earn chips now?");
            // The dialog cannot be dismissed with Back, so the user has to choose Yes or Cancel.
            builder.setCancelable(false);
            builder.setPositiveButton("Yes", listener);
            builder.setNegativeButton("Cancel", listener);
            ret = builder.create();
            break;
        }

        case DIALOG_ID__TAPJOY_SPEND_CHIPS: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Uses the default SharedPreferences, the same store onCreate reads the unlock flags
            // from.
            OnClickBuy listener =
                    new OnClickBuy(PreferenceManager.getDefaultSharedPreferences(this));
           
            builder.setMessage("Enable this option now?");
            builder.setCancelable(false);
            builder.setPositiveButton("Yes", listener);
            builder.setNegativeButton("Cancel", listener);
            ret = builder.create();
            break;
        }

        case DIALOG_ID__TAPJOY_CHIPS_ERROR: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            OnClickChipsError listener = new OnClickChipsError();
           
            builder.setMessage("Cannot get your chips amount. "
                    + "Check your network settings.");
            // Unlike the other two dialogs, this one can be dismissed with Back.
            builder.setCancelable(true);
            builder.setNegativeButton("Cancel", listener);
            ret = builder.create();
            break;
        }
        }
        return ret;
    }

    /**
     * Tapjoy callback target that holds the last known balance. currentAmount, hasError and
     * notRetrieved change together under the object's lock, so getBalance sees a consistent state.
     */
    private class ChipsBalance implements TapjoyNotifier {
        public static final int BALANCE_ERROR = -1;
        /**
         * Negative markers, which both click listeners treat as errors.
         */
        public static final int BALANCE_UNKNOWN = -2;
        private EditTextPreference ep;
        
        private BurningSkullSettings parent;
        private int currentAmount = 0;
        private boolean hasError = false;
        private boolean notRetrieved = true;
        /**
         * Remaining automatic re-queries after a zero balance. Each zero answer uses one, and any
         * nonzero answer sets it back to 0.
         */
        private int reRunCnt = 0;
        
        public ChipsBalance(BurningSkullSettings burningSkullSettings,
                EditTextPreference ep) {
            this.ep = ep;
            this.parent = burningSkullSettings;
        }
        
        public void setReRunCnt(int cnt) {
            reRunCnt = cnt;
        }

        /**
         * Callbacks and retry threads may run off the UI thread, so summary updates are posted to
         * it.
         */
        public void setSummary(final String msg) {
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ep.setSummary(msg);
                }
            });
        }
        
        /**
         * Priority order: not yet answered gives -2, a failed last query gives -1, otherwise the
         * amount.
         */
        public int getBalance() {
            int ret;
            synchronized (this ) {
                if (notRetrieved) {
                    ret = BALANCE_UNKNOWN;
                } else if (hasError) {
                    ret = BALANCE_ERROR;
                } else {
                    ret = currentAmount;
                }
            }
            return ret;
        }
        
        /**
         * Sleeps on a fresh thread so the caller is not blocked. An interrupt only shortens the
         * wait before the query is sent.
         */
        private void reRun(final long timeout) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(timeout);
                    } catch (InterruptedException e) {
                    }
                    TapjoyConnect.getTapjoyConnectInstance().getTapPoints(balance);
                }
            }).start();
        }

        /**
         * Clears any earlier error and marks the balance as known before the summary is posted.
         */
        @Override
        public void getUpdatePoints(String currencyName, int pointTotal) {
            Log.d("Skull", "Tapjoy: <" + currencyName + "> balance = " + pointTotal);
            synchronized (this) {
                this.currentAmount = pointTotal;
                hasError = false;
                notRetrieved = false;
            }
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ep.setSummary("balance: " + currentAmount);
                }
            });
            // With reRunCnt 3 and repeated zero answers, the counter goes 3→2→1→0 and queries are
            // sent at two-second intervals. A nonzero total ends the chain at once.
            if (pointTotal == 0 && reRunCnt > 0) {
                reRunCnt--;
                reRun(2000);
            } else {
                reRunCnt = 0;
            }
        }
        
        /**
         * The balance is marked known-but-failed (-1), so clicks during the wait show the error
         * dialog.
         */
        @Override
        public void getUpdatePointsFailed(String error) {
            Log.d("Skull", "Tapjoy: getUpdatePointsFailed: <" + error + ">");
            synchronized (this) {
                this.hasError = true;
                notRetrieved = false;
            }
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ep.setSummary("balance: wait a sec...");
                }
            });
            // Each failure schedules another query after one second, and reRunCnt plays no part
            // here.
            reRun(1000);
        }
        
        /**
         * Goes back to the not-retrieved state, so getBalance returns -2 until a new query
         * answers.
         */
        public void reset() {
            synchronized (this) {
                this.currentAmount = 0;
                hasError = false;
                notRetrieved = true;
            }
        }
    };

    private class OnClickShowOffers implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.cancel();
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                // Opens Tapjoy's offer list, where chips are earned. The balance is queried again
                // in onResume when the user comes back.
                TapjoyConnect.getTapjoyConnectInstance().showOffers();
            }
        }
    }

    private class OnClickBuy implements DialogInterface.OnClickListener {
        private SharedPreferences prefs;

        public OnClickBuy(SharedPreferences p) {
            prefs = p;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cancel closes both the confirmation and the list dialog left open behind it.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (dialogToDismiss != null) {
                    dialogToDismiss.dismiss();
                }
                dialog.cancel();
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                // Asynchronous. Neither flag is changed until the server confirms the spend.
                TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(REQUIRED_AMOUNT,
                        new TapjoySpendPointsNotifier() {
                    @Override
                    public void getSpendPointsResponseFailed(String error) {
                        Log.d("Skull", "Tapjoy: getSpendPointsResponseFailed: <" + error + ">");
                        // After a failed spend the amount is unknown, so it is cleared and queried
                        // again.
                        balance.reset();
                        balance.setSummary(MSG_RETRIEVE);
                        TapjoyConnect.getTapjoyConnectInstance().getTapPoints(balance);
                    }
                    @Override
                    public void getSpendPointsResponse(String currencyName, int pointTotal) {
                        Log.d("Skull", "Tapjoy: getSpendPointsResponse: <" + pointTotal + ">");
                        // Passes the post-spend total through the normal update path, which
                        // refreshes the stored amount and the summary.
                        balance.getUpdatePoints(currencyName, pointTotal);
                        // Effects are checked first. Only one request is completed per spend, and
                        // its flag is cleared so a later spend cannot repeat it.
                        if (effects_request) {
                            effects_request = false;
                            effects_enabled = true;
                            SharedPreferences.Editor e = prefs.edit();
                            e.putString("effects_enabled", "yes");
                            // The stored "yes" is what onCreate reads next time to skip the chip
                            // checks.
                            e.commit();
                        } else if (backgrounds_request) {
                            backgrounds_request = false;
                            backgrounds_enabled = true;
                            SharedPreferences.Editor e = prefs.edit();
                            e.putString("backgrounds_enabled", "yes");
                            e.commit();
                        }
                    }
                });
            }
        }
    }

    /**
     * The error dialog has only a Cancel button, which just closes it.
     */
    private class OnClickChipsError implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.cancel();
            }
        }
    }

    
}
