/*
 * Immutable holder for one message string, compared and copied by value.
 */
package app.model

data class Message(
    val message : String
)
