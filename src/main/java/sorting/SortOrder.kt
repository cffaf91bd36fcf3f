/*
 * Result order for a search; searchArticles asks for date order only for Date.
 */
package sorting

enum class SortOrder { Relevance, Date }
