/*
 * A permission request's code and whether it was granted, as Java-visible fields.
 */
package radio.events

class PermissionResultEvent(@JvmField val requestCode: Int, @JvmField val granted: Boolean)
