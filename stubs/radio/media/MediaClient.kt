/* Stand-in for Google Cast's remote media client: with no device it is never connected. */
package radio.media

class MediaClient {
    fun isConnected() = false

    companion object {
        @JvmStatic
        fun failedResult() {}

        @JvmStatic
        fun enqueue(request: MediaRequest) {}
    }
}

class MediaRequest(val client: MediaClient, val command: Int)
