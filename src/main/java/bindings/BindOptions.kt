/*
 * Carries no data. Adapters pass it, or null, to row binding.
 */
package bindings

class BindOptions
