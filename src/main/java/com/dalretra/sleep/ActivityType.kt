/*
 * Defines three kinds of session: Sleep, Meditation and Focus.
 */
package com.dalretra.sleep

enum class ActivityType {
    Sleep, Meditation, Focus
}
