/*
 * Ad consent states; NOT_SHOWN is also stored when the dialog is cancelled.
 */
package radio.ads

enum class AdConsent {
    NOT_SHOWN, PERSONALIZED, NON_PERSONALIZED, NO_ADS
}
