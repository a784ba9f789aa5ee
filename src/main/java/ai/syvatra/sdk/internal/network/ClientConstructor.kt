package ai.syvatra.sdk.internal.network

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl

// Reference to the NetworkClient constructor, used to create the shared client instance.
internal class ClientConstructor : FunctionReferenceImpl(1, NetworkClient::class.java, "<init>","<init>(Landroid/content/Context;)V",0), Function1<Context, NetworkClient> {
    override fun invoke(p0: Context): NetworkClient {
        return NetworkClient(p0)
    }

    companion object {
        /**
         * A single shared reference. Each invoke builds a new NetworkClient, so SingletonHolder
         * governs how many exist.
         */
        val instance = ClientConstructor()
    }
}
