/*
 * Identifies a content source by its service name.
 */
package content

class ServiceSource(val serviceName: String)
