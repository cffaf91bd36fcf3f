/*
 * Describes the media being played for analytics: its publication, issue and page.
 */
package analytics

class AnalyticsData(val publication: String?, val issue: String?, val page: Int)
