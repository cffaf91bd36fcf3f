/*
 * An empty class; the app component holds one instance and gives out that same one every time.
 */
package repository

class BooksRepository
