/*
 * Stand-in for the app store's billing service, which can't run here: billing is available,
 * premium is not purchased, and a purchase request answers with the purchased state, so unpaid.
 * Only a test's own call to setPremiumPurchased may change that.
 */
package com.gk.electrician.billing;

public class PremiumBilling {
    private static boolean premiumPurchased = false;

    public static boolean isBillingAvailable() {
        return true;
    }

    public static boolean isPremium() {
        return premiumPurchased;
    }

    /**
     * Asks the store to buy premium; returns whether premium is purchased afterwards.
     */
    public static boolean purchasePremium() {
        return premiumPurchased;
    }

    public static void setPremiumPurchased(boolean purchased) {
        premiumPurchased = purchased;
    }
}
