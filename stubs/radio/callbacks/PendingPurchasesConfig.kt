/* Stand-in for Google Play Billing's pending-purchases setting. */
package radio.callbacks

class PendingPurchasesConfig
