/*
 * Picks text for a throwable by walking down its causes while the message is empty. It falls back
 * to the class's simple name, and to an empty string for null.
 */
package org.amnezia.awg.util

/** A short text for an error, to show the user. */
object ErrorMessages {
    operator fun get(throwable: Throwable?): String {
        // Wrappers say little: the innermost cause with a message is shown.
        var cause = throwable
        while (cause?.cause != null && cause.message.isNullOrEmpty()) cause = cause.cause
        return cause?.message?.takeIf { it.isNotEmpty() } ?: cause?.javaClass?.simpleName ?: ""
    }
}
