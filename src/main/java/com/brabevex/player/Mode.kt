/*
 * Maps each playback profile to a Plan of five values, chosen by whether the device is low and
 * whether playback is stressed.
 */
package com.brabevex.player

/** The playback profiles. */
enum class Mode {
    FAST,
    NORMAL,
    SAFE,

    /** Plans like NORMAL, or like SAFE when stressed. */
    AUTO,
    SPORTS;

    fun plan(low: Boolean, stressed: Boolean): Plan = when (this) {
        FAST -> Plan(5_000, 15_000, 2_500, 5_000, if (low) 16 else 32)
        SPORTS -> Plan(5_000, 10_000, 2_500, 5_000, if (low) 16 else 32)
        NORMAL -> Plan(
            15_000,
            if (low) 30_000 else 50_000,
            2_500, 5_000,
            if (low) 20 else 48,
        )

        SAFE -> Plan(
            if (low) 20_000 else 30_000,
            if (low) 30_000 else 90_000,
            5_000, 10_000,
            if (low) 20 else 64,
        )

        // Passes stressed as false, so the delegated SAFE or NORMAL plan never looks at stress.
        // Only AUTO reacts to it.
        AUTO -> (if (stressed) SAFE else NORMAL).plan(low, false)
    }
    companion object {
        /**
         * Matches the enum name exactly and case-sensitively. An unknown, lowercase or empty key
         * yields NORMAL.
         */
        fun read(key: String): Mode = entries.find { it.name == key } ?: NORMAL
    }
}
