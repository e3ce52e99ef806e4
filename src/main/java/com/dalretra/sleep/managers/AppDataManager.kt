package com.dalretra.sleep.managers

import android.content.Context

import com.dalretra.sleep.SLEEPApp
import com.dalretra.sleep.models.JournalEntry
import com.dalretra.sleep.utils.AppPreferences

import java.util.UUID

/**
 * Keeps the journal: the entries are archived through AppPreferences.
 */
class AppDataManager {

    companion object Singleton {
        val shared = AppDataManager()
    }

    // The milestone that the archived minutes have reached.
    fun determineUserMilestoneStatus(): Milestone {
        // With no archive the total is 0 minutes, which is the Moon.
        val entries = AppPreferences.with(SLEEPApp.current)!!.getJournalEntriesFromArchive() ?: emptyArray()
        val minutes = entries.sumOf { it.durationInMinutes }
        return when {
            minutes < AppConstants.Milestones.mars -> Milestone.Moon
            minutes < AppConstants.Milestones.neptune -> Milestone.Mars
            else -> Milestone.Neptune
        }
    }

    fun createSingleJournalEntry(context: Context, entry: JournalEntry) {
        val preferences = AppPreferences.with(context)!!
        // Any id the caller set is replaced by a new random UUID. Each call appends and never
        // replaces an entry.
        entry.id = UUID.randomUUID().toString()
        preferences.saveJournalEntries((preferences.getJournalEntriesFromArchive() ?: emptyArray()) + entry)
    }

    // The entry may be a copy, so the archived one is found by its id.
    fun updateSingleJournalEntryDiary(context: Context, entry: JournalEntry) {
        val preferences = AppPreferences.with(context)!!
        // With no archive nothing is saved. An id that is not found saves the archive unchanged.
        val entries = preferences.getJournalEntriesFromArchive() ?: return
        entries.find { it.id == entry.id }?.diaryEntry = entry.diaryEntry
        preferences.saveJournalEntries(entries)
    }
}
