/*
 * Builds the message from the reason alone. An unknown or missing attribute never shows a value,
 * while an invalid one quotes it.
 */
package org.amnezia.awg.config

/**
 * A config text or value that was refused: [attribute] names the attribute and [value] the text
 * that was wrong; a null value means the attribute itself is unknown or missing.
 */
class BadConfigException(val attribute: String, val value: String?, val reason: Reason) :
    Exception(
        when (reason) {
            Reason.UNKNOWN_ATTRIBUTE -> "Unknown attribute $attribute"
            Reason.MISSING_ATTRIBUTE -> "$attribute is missing"
            Reason.INVALID_VALUE -> "Invalid $attribute: “$value”"
        }
    ) {
    enum class Reason { UNKNOWN_ATTRIBUTE, MISSING_ATTRIBUTE, INVALID_VALUE }
}
