/*
 * The anime radio app's package name, as a compile-time constant.
 */
package radio.config

object AppInfo {
    const val PACKAGE_NAME = "com.garrorel.animeradio"
}
