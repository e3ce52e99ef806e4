/*
 * Shows the archived journal entries as a list that can be filtered by activity, under a banner of
 * three milestone icons joined by progress bars and a total-minutes readout. onCreate loads the
 * entries into the shared `journals` array before setupViews runs, because loadProgress and the
 * banner's layout listener both read that array. setupViews sets the fonts, registers the banner
 * listener, fills in the totals and list, and wires the row and segment listeners. onResume
 * reloads the entries and rebuilds the list for the checked segment. Tapping a row sends the
 * entry, serialized as JSON, to JournalEntryActivity.
 */
package com.dalretra.sleep.activities.journal

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil

import com.google.gson.Gson
import com.dalretra.sleep.ActivityType
import com.dalretra.sleep.R
import com.dalretra.sleep.SLEEPApp
import com.dalretra.sleep.databinding.ActivityJournalsBinding
import com.dalretra.sleep.managers.AppConstants
import com.dalretra.sleep.models.JournalEntry
import com.dalretra.sleep.utils.AppPreferences

class JournalsActivity : AppCompatActivity() {

    lateinit var mBinding: ActivityJournalsBinding
    /**
     * Replaced as a whole in onCreate and onResume; each adapter gets a list built from it at
     * creation time, so an adapter shows the new entries only once a new adapter is set.
     */
    lateinit var journals: Array<JournalEntry>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_journals)

        // Both `!!` throw if the preferences helper or the archive gives null; this assignment has
        // to come before setupViews, which reads `journals`.
        journals = AppPreferences.with(this)!!.getJournalEntriesFromArchive()!!

        setupViews()

        trackJournalOpened()
    }

    private fun trackJournalOpened() {

        SLEEPApp.current.mixpanel.track("Journal opened")

    }

    private fun trackJournalExited() {

        SLEEPApp.current.mixpanel.track("Journal exited")

    }

    private fun setupFonts() {

        val segmentArray = arrayOf(mBinding.segmentAllSessions, mBinding.segmentFocus, mBinding.segmentSleep, mBinding.segmentMeditation)
        val segments = arrayListOf(*segmentArray)

        // Fonts are loaded from the app assets by file name; createFromAsset throws if the file is
        // not there.
        val sofiaProLight = Typeface.createFromAsset(assets, "SofiaProLight.otf")
        val titleFont : Typeface = Typeface.createFromAsset(assets, "Okay Type - Harriet Display.otf")

        for (segment in segments) {
            segment.typeface = sofiaProLight
        }

        mBinding.tvTitle.typeface = titleFont

        mBinding.tvMinutesJourneyed.typeface = sofiaProLight
        mBinding.tvTotalMinutes.typeface = sofiaProLight
        mBinding.tvNextDestinationTimeLeft.typeface = sofiaProLight

    }

    private fun setupBanner() {

        mBinding.milestoneMoon.setFreezesAnimation(false)
        mBinding.milestoneMars.setFreezesAnimation(false)
        mBinding.milestoneNeptune.setFreezesAnimation(false)
        mBinding.milestoneBanner.setImageResource(R.drawable.banner_mars)

        // View measurements are known only after layout, so the milestone positions
        // are computed within a listener for the GlobalLayout event.
        mBinding.milestoneBanner.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {

            // The listener runs once, at the first layout: the layout params it sets lay the views
            // out again, which would call it again on every frame.
            override fun onGlobalLayout() {
                mBinding.milestoneBanner.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Every banner position scales with the banner's height against a 444-unit
                // reference; with a height of 222, the Moon's centre lands at x = 222*112/444 = 56
                // and the shared centre line at y = 222*330/444 = 165.
                val bHeight = mBinding.milestoneBanner.measuredHeight.toFloat()

                val moonParams: FrameLayout.LayoutParams = mBinding.milestoneMoon.layoutParams as FrameLayout.LayoutParams
                // The Moon is sized at 32/84 of Neptune's measured size and Mars at 64/84, so an
                // 84px Neptune gives a 32px Moon and a 64px Mars; Neptune keeps its own size.
                moonParams.width = mBinding.milestoneNeptune.measuredWidth * 32 / 84
                moonParams.height = mBinding.milestoneNeptune.measuredHeight * 32 / 84
                val moonCenteredX = bHeight * 112 / 444f
                // Subtracting half the width from the centre x gives a left margin that centres
                // the icon on that point; the integer division drops any odd pixel.
                moonParams.leftMargin = moonCenteredX.toInt() - moonParams.width/2
                moonParams.topMargin = (bHeight * 330 / 444f).toInt() - moonParams.height/2
                mBinding.milestoneMoon.layoutParams = moonParams

                val marsParams: FrameLayout.LayoutParams = mBinding.milestoneMars.layoutParams as FrameLayout.LayoutParams
                marsParams.width = mBinding.milestoneNeptune.measuredWidth * 64 / 84
                marsParams.height = mBinding.milestoneNeptune.measuredHeight * 64 / 84
                val marsCenteredX = bHeight * 276 / 444f
                marsParams.leftMargin = marsCenteredX.toInt()  - marsParams.width/2
                marsParams.topMargin = (bHeight * 330 / 444f).toInt() - marsParams.height/2
                mBinding.milestoneMars.layoutParams = marsParams

                val neptuneParams: FrameLayout.LayoutParams = mBinding.milestoneNeptune.layoutParams as FrameLayout.LayoutParams
                val neptuneCenteredX = bHeight * 515 / 444f
                // Neptune's width is never changed in params, so its measured size is used to
                // centre it.
                neptuneParams.leftMargin = neptuneCenteredX.toInt() - mBinding.milestoneNeptune.measuredWidth/2
                neptuneParams.topMargin = (bHeight * 330 / 444f).toInt() - mBinding.milestoneNeptune.measuredHeight/2
                mBinding.milestoneNeptune.layoutParams = neptuneParams


                // Sums every entry's minutes as an Int; the same total is computed again in
                // loadProgress.
                var totalJourneyTime = 0
                for (journal in journals) {
                    totalJourneyTime += journal.durationInMinutes
                }

                // The progress bars are sized by the time spent
                var percentageMoonToMars: Float = 0f
                var percentageMarsToNeptune = 0f

                val marsTime = AppConstants.Milestones.mars
                if (totalJourneyTime < marsTime) { //Show progress bar from moon to mars
                    // The toFloat keeps this from being integer division, which would give 0 for
                    // every total below Mars; if Mars were 100, a total of 40 gives a Moon-to-Mars
                    // bar filled to 0.4.
                    percentageMoonToMars = totalJourneyTime / marsTime.toFloat()

                } else if (totalJourneyTime < AppConstants.Milestones.neptune) { //Show from mars to neptune
                    percentageMoonToMars = 1f
                    // The time past Mars is a share of the Mars-to-Neptune span.
                    percentageMarsToNeptune = (totalJourneyTime - marsTime)/(AppConstants.Milestones.neptune - marsTime).toFloat()
                } else { // Neptune reached: both bars are full
                    percentageMoonToMars = 1f
                    percentageMarsToNeptune = 1f
                }

                val progress1Params: FrameLayout.LayoutParams = mBinding.progressView1.layoutParams as FrameLayout.LayoutParams
                // The first bar starts at the Moon's right edge and can span the gap up to Mars's
                // left edge, using the margins and widths just set in params rather than measured
                // values, because the views have not been laid out again yet.
                val totalSpace = (marsParams.leftMargin - moonParams.leftMargin - moonParams.width).toFloat()
                progress1Params.leftMargin = moonParams.leftMargin + moonParams.width
                progress1Params.width = (totalSpace * percentageMoonToMars).toInt()
                // The bar's top sits one pixel above the line on which the icons are centred.
                progress1Params.topMargin = (bHeight * 330 / 444f).toInt() - 1
                mBinding.progressView1.layoutParams = progress1Params


                val progress2Params: FrameLayout.LayoutParams = mBinding.progressView2.layoutParams as FrameLayout.LayoutParams
                // Relies on neptuneParams.leftMargin and the Mars values already updated above, so
                // the order of the three icon blocks matters.
                val totalSpace2 = (neptuneParams.leftMargin - marsParams.leftMargin - marsParams.width).toFloat()
                progress2Params.leftMargin = marsParams.leftMargin + marsParams.width
                progress2Params.width = (totalSpace2 * percentageMarsToNeptune).toInt()
                progress2Params.topMargin = (bHeight * 330 / 444f).toInt() - 1
                mBinding.progressView2.layoutParams = progress2Params

            }
        })

    }

    override fun onResume() {
        super.onResume()

        // Entries are reloaded here so sessions finished in another screen show up; the list is
        // rebuilt for whichever segment is checked, after the totals are refreshed. The banner is
        // not refreshed here.
        journals = AppPreferences.with(this)!!.getJournalEntriesFromArchive()!!
        // loadProgress also sets an all-sessions adapter; the when below replaces it for a
        // filtered segment, and if no button is checked, no branch matches and the full list
        // stays.
        loadProgress()

        // Same segment-to-filter mapping as the listener in setupViews; the two need to change
        // together.
        when (mBinding.segmented2.checkedRadioButtonId) {

            R.id.segmentAllSessions -> mBinding.journalsListView.adapter  = JournalAdapter(this, journals.toList())
            R.id.segmentFocus -> mBinding.journalsListView.adapter  = JournalAdapter(this, journals.toList().filter({el -> el.activity == ActivityType.Focus}))
            R.id.segmentMeditation -> mBinding.journalsListView.adapter  = JournalAdapter(this, journals.toList().filter({el -> el.activity == ActivityType.Meditation}))
            R.id.segmentSleep -> mBinding.journalsListView.adapter  = JournalAdapter(this, journals.toList().filter({el -> el.activity == ActivityType.Sleep}))

        }
    }

    /**
     * Puts the full list in place, then writes the total minutes and the minutes left until the
     * next milestone.
     */
    private fun loadProgress() {

        mBinding.journalsListView.adapter = JournalAdapter(this, journals.toList())

        var totalTime : Int = 0
        for (journal in journals) {
            totalTime += journal.durationInMinutes
        }

        mBinding.tvTotalMinutes.text = totalTime.toString()

        //How much more?
        var nextDestinationTimeLeft = 0
        // Before Mars the time left counts to Mars, then to Neptune, and once Neptune is reached
        // it stays 0; if Mars were 100, a total of 40 leaves 60.
        if (totalTime < AppConstants.Milestones.mars) {
            nextDestinationTimeLeft = AppConstants.Milestones.mars - totalTime
        } else if (totalTime < AppConstants.Milestones.neptune) {
            nextDestinationTimeLeft = AppConstants.Milestones.neptune - totalTime
        }

        mBinding.tvNextDestinationTimeLeft.text = SLEEPApp.current.getDurationString(nextDestinationTimeLeft)

    }

    private fun setupViews() {

        // The banner listener registered next runs only at the first layout pass, after
        // loadProgress has already filled the text and list.
        setupFonts()

        setupBanner()

        loadProgress()

        // The entry is read from the adapter in place at tap time, so the position matches the
        // filtered list on screen and not the full array.
        mBinding.journalsListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val selectedSession = parent.adapter.getItem(position) as JournalEntry

            val detailIntent = Intent(this@JournalsActivity, JournalEntryActivity::class.java)
            // The entry travels as Gson JSON under "entryJson"; the receiving activity has to read
            // that same key.
            detailIntent.putExtra("entryJson", Gson().toJson(selectedSession))
            startActivity(detailIntent)
        }

        showupViewWithAnimation()

        // Each segment change builds a fresh adapter from the current `journals`, filtered by
        // activity type.
        mBinding.segmented2.setOnCheckedChangeListener { group, checkedId ->

            when (checkedId) {
                R.id.segmentAllSessions -> mBinding.journalsListView.adapter  = JournalAdapter(this, journals.toList())
                R.id.segmentFocus -> mBinding.journalsListView.adapter  = JournalAdapter(this, journals.toList().filter({el -> el.activity == ActivityType.Focus}))
                R.id.segmentMeditation -> mBinding.journalsListView.adapter  = JournalAdapter(this, journals.toList().filter({el -> el.activity == ActivityType.Meditation}))
                R.id.segmentSleep -> mBinding.journalsListView.adapter  = JournalAdapter(this, journals.toList().filter({el -> el.activity == ActivityType.Sleep}))
            }

        }

    }

    fun onClickPrev(v: View) {

        // The exit event is sent before finish closes the screen.
        trackJournalExited()

        finish()

    }

    private fun showupViewWithAnimation() {


    }

    /**
     * Passing 0 as the row layout works only because getView inflates row_journal_entry itself
     * rather than leaving it to ArrayAdapter.
     */
    class JournalAdapter(context: Context, sessions: List<JournalEntry>) : ArrayAdapter<JournalEntry>(context, 0, sessions) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // Get the data item for this position
            val item = getItem(position)!!
            // Check if an existing view is being reused, otherwise inflate the view
            var cView : View? = convertView
            // Fonts are set only when a row is first inflated; recycled rows keep the typeface
            // they already have.
            if (cView == null) {
                cView = LayoutInflater.from(context).inflate(R.layout.row_journal_entry, parent, false)

                val sofiaProLight = Typeface.createFromAsset(context.assets, "SofiaProLight.otf")

                cView.findViewById<TextView>(R.id.journalTimeTextView).typeface = sofiaProLight
                cView.findViewById<TextView>(R.id.journalFeedbackTextView).typeface = sofiaProLight


            }

            // Looks up a drawable by its name at runtime; getIdentifier returns 0 when no resource
            // has that name, which selects the moon fallback below.
            var categoryThumbnailId = context.resources.getIdentifier(item.assignedThumbnailName, "drawable", context.packageName)

            if (categoryThumbnailId == 0) {//On failure to fetch resource setup moon
                categoryThumbnailId = R.drawable.moon_10
            }

            // Lookup view for data population
            cView.findViewById<ImageView>(R.id.journalCategoryImageView).setImageResource(
                categoryThumbnailId)

            cView.findViewById<TextView>(R.id.journalFeedbackTextView).text = item.supplyActivityAndFeedbackDescription()

            cView.findViewById<TextView>(R.id.journalTimeTextView).text = item.supplyDurationOnDateDescription()

            // Alpha is set in both branches because rows are recycled; without the 1.0 branch, a
            // dimmed row reused for a completed entry would stay dimmed.
            if (item.completed) { //Dim out partially completed sessions
                cView.findViewById<TextView>(R.id.journalFeedbackTextView).alpha = 1.0f
            } else {
                cView.findViewById<TextView>(R.id.journalFeedbackTextView).alpha = 0.5f
            }

            // Return the completed view to render on screen
            return cView

        }


    }

}
