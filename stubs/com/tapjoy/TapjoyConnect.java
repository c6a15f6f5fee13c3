/*
 * Stand-in for the offers service's client (com.tapjoy), which no registry serves. There is no
 * server here and no offer to earn chips with: it keeps a chips balance that starts at 0 and so
 * answers unpaid. getTapPoints replies with the balance; spendTapPoints succeeds only when the
 * balance covers the amount, replying with the new total, and fails otherwise.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    private static final String CURRENCY = "chips";
    private static TapjoyConnect instance;

    private int balance = 0;

    public static synchronized void requestTapjoyConnect(Context context, String appId,
            String secretKey) {
        if (instance == null) {
            instance = new TapjoyConnect();
        }
    }

    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void getTapPoints(TapjoyNotifier notifier) {
        int total;
        synchronized (this) {
            total = balance;
        }
        notifier.getUpdatePoints(CURRENCY, total);
    }

    public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
        int total;
        synchronized (this) {
            if (amount > balance) {
                total = -1;
            } else {
                balance -= amount;
                total = balance;
            }
        }
        if (total < 0) {
            notifier.getSpendPointsResponseFailed("balance too low to spend " + amount);
        } else {
            notifier.getSpendPointsResponse(CURRENCY, total);
        }
    }

    public void showOffers() {
        Log.i("TapjoyConnect", "showOffers: no offers to show here");
    }
}
