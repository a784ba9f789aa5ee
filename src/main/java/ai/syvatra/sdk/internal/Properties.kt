package ai.syvatra.sdk.internal

/**
 * The properties of a track or screen event.
 */
class Properties : ValueMap()
