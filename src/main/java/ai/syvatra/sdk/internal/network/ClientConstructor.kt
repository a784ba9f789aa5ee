package ai.syvatra.sdk.internal.network

import android.content.Context

// Reference to the NetworkClient constructor, used to create the shared client instance.
internal class ClientConstructor : Function1<Context, NetworkClient> {
    override fun invoke(context: Context): NetworkClient {
        return NetworkClient(context)
    }

    companion object {
        /**
         * A single shared reference. Each invoke builds a new NetworkClient, so SingletonHolder
         * governs how many exist.
         */
        val instance = ClientConstructor()
    }
}
