/*
 * An enum with a single constant, NOT_DEFINED.
 */
package ai.syvatra.sdk.internal.network

enum class ErrorCode {
    NOT_DEFINED
}
