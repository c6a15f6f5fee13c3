/*
 * Stand-in for the offers service's spend callback (com.tapjoy), which no registry serves.
 */
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
