/*
 * Three milestone levels; JournalEntry maps each to a thumbnail-name prefix.
 */
package com.dalretra.sleep.managers

enum class Milestone {
    Moon, Mars, Neptune
}
