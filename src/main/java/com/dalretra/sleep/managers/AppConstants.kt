package com.dalretra.sleep.managers

object AppConstants {

    // The journey's milestones, in minutes of sessions; the Moon is where it starts.
    object Milestones {
        /**
         * Fewer than 600 minutes is the Moon, 600 to 2999 is Mars, and 3000 or more is Neptune.
         */
        const val mars = 600
        const val neptune = 3000
    }

    // The journal's words for a session's feedback, as the feedback buttons name it.
    object FeedbackWords {
        const val SLEEP_GOOD = "Restful"
        const val SLEEP_BAD = "Restless"
        const val FOCUS_GOOD = "Productive"
        const val FOCUS_BAD = "Lacking"
        const val MEDITATION_GOOD = "Serene"
        const val MEDITATION_BAD = "Uneasy"
    }

    // The session music: its playlist in the catalog of each music source.
    object SessionPlaylists {
        /**
         * Each value is an id in its own catalog. The Apple Music one is passed as a playlist
         * container.
         */
        const val SPOTIFY = "4F8isnPjNisczGw2AFYowg"
        const val APPLE_MUSIC = "pl.sleep-session"
    }
}
