/*
 * Immutable wrapper around a single tag string, with data-class equality.
 */
package app.model

data class Tag(
    val tag: String
)
