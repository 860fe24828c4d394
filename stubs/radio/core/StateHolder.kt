/* Stand-in for the cast player's connection state. */
package radio.core

class StateHolder(val state: Int, val connected: Boolean)
