/*
 * A search interest: the carousel shows name, loads imageUrl and returns the whole object on
 * click.
 */
package interests

class Interest(val id: String, val name: String, val imageUrl: String)
