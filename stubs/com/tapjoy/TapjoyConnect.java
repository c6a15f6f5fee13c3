/*
 * Stand-in for the offers service's client (com.tapjoy), which no registry serves. There is no
 * server here and no offer to earn chips with: it keeps a chips balance that starts at 0 and so
 * answers unpaid. As the service does, it answers on a thread of its own: getTapPoints replies
 * with the balance; spendTapPoints succeeds only when the balance covers the amount, replying with
 * the new total, and fails otherwise.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TapjoyConnect {
    private static final String CURRENCY = "chips";
    private static TapjoyConnect instance;

    private final ExecutorService replies = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TapjoyConnect");
        t.setDaemon(true);
        return t;
    });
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
        replies.execute(() -> {
            int total;
            synchronized (this) {
                total = balance;
            }
            notifier.getUpdatePoints(CURRENCY, total);
        });
    }

    public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
        replies.execute(() -> {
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
        });
    }

    public void showOffers() {
        Log.i("TapjoyConnect", "showOffers: no offers to show here");
    }
}
