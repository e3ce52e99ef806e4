/*
 * Exercises the journal screens. Entries are stored directly through AppDataManager, the journal
 * is opened from the picker's button, and the focus filter, the minute totals and the diary text
 * are checked. prepare empties the journal before each test, so only the entries a test archives
 * are present.
 */
package com.dalretra.sleep

import android.content.Intent

import com.dalretra.sleep.Sessions.app
import com.dalretra.sleep.activities.journal.JournalEntryActivity
import com.dalretra.sleep.activities.journal.JournalsActivity
import com.dalretra.sleep.managers.AppDataManager
import com.dalretra.sleep.models.FeedbackType
import com.dalretra.sleep.models.JournalEntry

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.util.Date

/** Issue 4: the journal and a journal entry. */
@RunWith(RobolectricTestRunner::class)
class JournalTest {
    @Before
    fun setUp() = Sessions.prepare()

    // An entry as a session's end makes it.
    private fun archive(activity: ActivityType, minutes: Int) {
        // The thumbnail is assigned before the entry is stored, so the stored entry carries one.
        val entry = JournalEntry(activity, Date(), FeedbackType.Positive, true, minutes)
        entry.assignThumbnailImage()
        AppDataManager.shared.createSingleJournalEntry(app, entry)
    }

    // The picker's Journal button, which shows once the journal holds an entry.
    private fun openJournal(): JournalsActivity {
        val picker = Sessions.launchPicker()
        picker.mBinding.goToJournalButton.performClick()
        // The click only starts an intent. The journal is built from that intent, so it opens with
        // whatever the picker passes.
        val opened: Intent = shadowOf(picker).nextStartedActivity
        return Robolectric.buildActivity(JournalsActivity::class.java, opened).setup().get()
    }

    @Test
    fun focusFilterShowsOnlyFocusEntriesAndTheMinutesFollowTheArchive() {
        archive(ActivityType.Focus, 30)
        archive(ActivityType.Sleep, 420)
        archive(ActivityType.Focus, 20)
        val journal = openJournal()
        journal.mBinding.segmentFocus.performClick()

        val adapter = journal.mBinding.journalsListView.adapter
        // Only the two focus entries, 30 and 20, are listed. The sleep entry of 420 is left out.
        assertEquals(setOf(20, 30), (0 until adapter.count).map { (adapter.getItem(it) as JournalEntry).durationInMinutes }.toSet())
        // The total counts every archived entry, not just the filtered ones: 30 + 420 + 20 = 470.
        assertEquals("470", journal.mBinding.tvTotalMinutes.text.toString())
        // Mars is at 600 minutes.
        assertEquals("2 hours 10 minutes", journal.mBinding.tvNextDestinationTimeLeft.text.toString())
    }

    @Test
    fun editedDiarySurvivesLeavingAndReopeningTheEntry() {
        archive(ActivityType.Meditation, 15)
        fun openEntry(): JournalEntryActivity {
            val journal = openJournal()
            val list = journal.mBinding.journalsListView
            // The adapter makes a row view for position 0, the only entry, so the click goes
            // through the list's item listener.
            list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
            return Robolectric.buildActivity(JournalEntryActivity::class.java, shadowOf(journal).nextStartedActivity).setup().get()
        }
        val entry = openEntry()
        entry.mBinding.etSessionDiary.setText("A calm evening")
        // Back has to keep the diary text, because the second openEntry builds a new journal and a
        // new entry screen.
        entry.onBackPressed()

        // A fresh journal and entry screen show the text, so leaving with back kept it.
        assertEquals("A calm evening", openEntry().mBinding.etSessionDiary.text.toString())
    }
}
