/* Stand-in for Google Identity's authorization client options (play-services-auth): none are set. */
package radio.y4;

public final class b {
}
