/*
 * Stand-in for the offers service's balance callback (com.tapjoy), which no registry serves.
 */
package com.tapjoy;

public interface TapjoyNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
