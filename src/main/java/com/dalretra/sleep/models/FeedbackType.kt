/*
 * User feedback; None makes JournalEntry describe the entry as incomplete.
 */
package com.dalretra.sleep.models

enum class FeedbackType {
    Positive, Negative, None
}
