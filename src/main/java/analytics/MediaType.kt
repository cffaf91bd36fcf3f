/*
 * The kinds of media an analytics event can concern: audio or video.
 */
package analytics

enum class MediaType { audio, video }
