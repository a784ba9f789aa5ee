package ai.syvatra.sdk.internal

import kotlinx.coroutines.CoroutineScope

/**
 * Sends the identifier with the device's IP, once known, and keeps the unified ID that comes back.
 */
internal class IdentifyCoroutine(
    private val analytics: Analytics,
    private val identifier: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        analytics.ipJob.join()
        analytics.contextManager.analyticsContext.generateUnifiedId(
            analytics.application,
            analytics.traitsCache,
            analytics.environment,
            analytics.identifySecretKey,
            identifier
        )
    }
}
