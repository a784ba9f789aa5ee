package ai.syvatra.sdk

/**
 * The outcome of Syvatra.setup: the secret key it started with, or why it could not start.
 */
sealed class SyvatraSetupResult<out T> {
    data class Success<out T>(val value: T) : SyvatraSetupResult<T>()
    data class Error(val error: String) : SyvatraSetupResult<Nothing>()
}
