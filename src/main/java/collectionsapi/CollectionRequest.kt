/*
 * Identifies a collection by numeric id, with its name used as the title.
 */
package collectionsapi

class CollectionRequest(val id: Long, val name: String)
