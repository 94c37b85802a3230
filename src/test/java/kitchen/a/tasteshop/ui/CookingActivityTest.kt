/*
 * Robolectric tests of CookingActivity, the step-by-step cooking screen, run on an OvenRig that
 * holds an oven, its service and the main screen. Each test must build the rig first, because the
 * @After closes it; the activity is built from the intent SkipUIManager starts. Steps sit in a
 * list with one blank row at each end, so in these recipes a step's position equals its prompt.
 * Each step's voice plays through AudioPlayer, the oven moves the steps through notifications
 * parsed by ProtocolParser and read by notifyBle, and mode commands go out as writes to register
 * 45.
 */
package kitchen.a.tasteshop.ui

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import kitchen.a.model.StepModel
import kitchen.a.model.StepResources
import kitchen.a.realm.CookingLogCacheRealm
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.app.tasteshop.manager.SkipUIManager
import kitchen.store.tasteshop.dialog.PauseVideoDialog
import kitchen.tasteshop.service.OvenRig
import kitchen.tasteshop.utils.AKConfig
import kitchen.tasteshop.utils.AudioPlayer
import kitchen.tasteshop.utils.DensityUtils
import kitchen.tasteshop.utils.RealmOperationHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CookingActivityTest {
    private lateinit var rig: OvenRig

    @After
    fun close() = rig.close()

    /**
     * n steps with prompts 1 to n, each with image, video and voice URLs named after n, plus one
     * voice-only entry on prompt 10.
     */
    private fun recipe(steps: Int) = StepModel().apply {
        id = 101; name = "Roast chicken"
        resources = ArrayList((1..steps).map { n -> StepResources().apply { prompt = n; image = "http://h/i$n.jpg"; video = "http://h/v$n.mp4"; voice = "http://h/s$n.mp3" } })
        voice_only = arrayListOf(StepResources().apply { prompt = 10; voice = "http://h/s10.mp3" })
    }

    /** Opened from the main screen as the recipe page opens it; every sound source plays for 1 s. */
    private fun cooking(model: StepModel, unconnected: Boolean, withOven: Boolean = false): CookingActivity {
        // Every media source reports 1000 ms, so advancing the clock by 1000 ms lets a voice end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val main = rig.main()
        // With withOven the rig's oven is connected through its service before the screen opens.
        if (withOven) rig.service.connect(rig.oven.device())
        SkipUIManager.SkipCookingActivity(main, model, unconnected)
        // Built from the intent the main screen started, so its extras are the ones the app itself
        // sets.
        return Robolectric.buildActivity(CookingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Fails when the current player has a different voice, or none, loaded.
     */
    private fun playing(url: String) = assertEquals(DataSource.toDataSource(url), shadowOf(AudioPlayer.mediaPlayer).dataSource)

    /** Cooking without an oven */
    @Test
    fun unconnectedCookingStepsByHandBetweenTheBlankRowsAndFinishesAfterTheLast() {
        rig = OvenRig()
        val activity = cooking(recipe(2), true)
        ShadowLooper.idleMainLooper()
        val data = activity.cookingAdapter!!.data
        // Two steps give four rows: blank, step 1, step 2, blank.
        assertEquals(listOf(true, false, false, true), data.map { it.isEmpty })
        assertEquals(1, activity.pos)
        playing("http://h/s1.mp3")
        val up = activity.findViewById<Button>(R.id.btn_cooking_up)
        val down = activity.findViewById<Button>(R.id.btn_cooking_down)
        // Up on the first step stays there; down then selects step 2 and plays its voice.
        up.performClick()
        assertEquals(1, activity.pos)
        down.performClick()
        assertEquals(listOf(false, false, true, false), data.map { it.isSelected() })
        playing("http://h/s2.mp3")
        // Down on the last step keeps pos 2 and turns the button into the finish text; the screen
        // finishes once the 1 s voice has played.
        down.performClick()
        assertEquals(2, activity.pos)
        assertEquals(activity.getString(R.string.activity_cooking_btn6), down.text)
        rig.advance(1000)
        assertTrue(activity.isFinishing)
        // Without an oven nothing is written to it.
        assertTrue(rig.oven.writes().isEmpty())
    }

    /** Cooking with the oven: the first-use pause tip, the stop command, steps moved by the oven's prompts, the end. */
    @Test
    fun connectedRunFollowsTheOvenAndEndsWithIt() {
        rig = OvenRig(withServer = true)
        val activity = cooking(recipe(4), false, true)
        // The connected run shows the sure button and, on first use, the pause tip.
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btn_cooking_sure).visibility)
        (ShadowDialog.getLatestDialog() as PauseVideoDialog).findViewById<View>(R.id.ll_left_btn).performClick()
        // The tip's left button stores KNOW_PAUSE, so the tip is not shown again; the other tests
        // set this flag beforehand.
        assertTrue(AKApplication.isFlagSet(AKConfig.KNOW_PAUSE))
        rig.advance(500)                                   // software 62: asked for mode 193, then stopped once
        // Each write to register 45, read as its unsigned value byte.
        fun modeWrites() = rig.oven.writes().filter { it[0] == 45.toByte() }.map { it[1].toInt() and 255 }
        assertEquals(listOf(192, 193, 192), modeWrites())
        // Nothing more is written in the next 1.5 s.
        rig.advance(1500)
        assertEquals(3, modeWrites().size)

        // Prompt register 130 moves the list: 2 selects step 2.
        rig.oven.notifyRegisters(130, 2, 131, 0)
        assertEquals(2, activity.pos)
        rig.oven.notifyRegisters(130, 3)                   // prompt size - 3: the cooking is done
        assertEquals(3, activity.pos)
        // By now exactly one cooking log is stored, for oven SN0001 and recipe 101, marked
        // finished.
        val log = RealmOperationHelper.getInstance(AKApplication.getRealm()).queryAll(CookingLogCacheRealm::class.java).single() as CookingLogCacheRealm
        assertEquals(listOf("SN0001", "101", "true"), listOf(log.oven_no, log.recipe_id, log.finished.toString()))
        rig.oven.notifyRegisters(45, 0)                    // the oven has stopped: the end byte, then finishing sends it again
        assertEquals(130, modeWrites().last())
        rig.advance(1000)
        assertTrue(activity.isFinishing)
        assertEquals(listOf(130, 130), modeWrites().takeLast(2))
        // Finishing also puts the prompt register in the shared parser back to 0.
        assertEquals(0, rig.service.protocolParser.getValue(130))
    }

    /** The list is the screen height minus 330 dp, where the activity centres a step. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theStepListSettlesWithEachStepInItsMiddle() {
        rig = OvenRig()
        AKApplication.setFlag(AKConfig.KNOW_PAUSE)
        val activity = cooking(recipe(4), false)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals(DensityUtils.screenHeight - DensityUtils.dp2px(330f), list.height)
        // Counts each time the list starts settling.
        var scrolls = 0
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(r: RecyclerView, state: Int) { if (state == RecyclerView.SCROLL_STATE_SETTLING) scrolls++ }
        })
        val looper = shadowOf(Looper.getMainLooper())
        for (prompt in 1..4) {
            // -55 and -126 are the signed bytes of 201 and 130, so this sets mode 201 and prompt
            // register 130 to the step before notifyBle reads them.
            rig.service.protocolParser.parseNotification(byteArrayOf(45, -55, -126, prompt.toByte()))
            activity.notifyBle()
            // 3 s of the clock, or 100 snaps: a list that never settles fails here.
            val end = SystemClock.uptimeMillis() + 3000
            // Tasks run one at a time until none is queued, 100 settles have started or 3 s of
            // uptime have passed.
            while (scrolls < 100 && looper.nextScheduledTaskTime != Duration.ZERO && SystemClock.uptimeMillis() < end) looper.runOneTask()
            // An empty queue means the list has stopped moving.
            assertTrue(looper.nextScheduledTaskTime == Duration.ZERO)
            val row = list.findViewHolderForAdapterPosition(prompt)!!.itemView
            // The selected step's row is centred: its top leaves equal space above and below it.
            assertEquals((list.height - row.height) / 2, row.top)
        }
    }

    /** notifyBle: before the oven runs a low mode is ignored; a prompt plays its step's or its voice-only voice once; timer and modes set the button. */
    @Test
    fun notificationRulesForPromptsTimerAndModes() {
        rig = OvenRig()
        AKApplication.setFlag(AKConfig.KNOW_PAUSE)
        val activity = cooking(recipe(4), false)
        val sure = activity.findViewById<Button>(R.id.btn_cooking_sure)
        // Feeds address-value pairs to the service's parser, then lets the screen read them, as a
        // notification from the oven would.
        fun notify(vararg pairs: Int) { rig.service.protocolParser.parseNotification(ByteArray(pairs.size) { pairs[it].toByte() }); activity.notifyBle() }

        // Mode 100 comes before the oven runs, so the button keeps its btn7 text.
        notify(45, 100)
        assertEquals(activity.getString(R.string.activity_cooking_btn7), sure.text)
        // Mode 201 with prompt 2 selects step 2, plays its voice and sets the plain button text.
        notify(45, 201, 130, 2, 131, 0)
        assertEquals(2, activity.pos)
        playing("http://h/s2.mp3")
        assertEquals(activity.getString(R.string.activity_cooking_btn), sure.text)
        // Prompt 10 has no step of its own: pos stays 2 and the voice-only entry plays.
        notify(130, 10)
        assertEquals(2, activity.pos)
        playing("http://h/s10.mp3")
        AudioPlayer.stop()
        // The same prompt again plays nothing: each prompt's voice plays once.
        notify(130, 10)
        assertEquals(null, AudioPlayer.mediaPlayer)
        // Timer registers 40/41 read as one value of 90 s, shown as 01:30, with the button
        // disabled.
        notify(45, 200, 40, 90, 41, 0)
        assertEquals("01:30", sure.text)
        assertFalse(sure.isEnabled)
        // At 11 no sound starts; at 7 one does.
        notify(40, 11)
        assertEquals(null, AudioPlayer.mediaPlayer)
        notify(40, 7)
        assertNotNull(AudioPlayer.mediaPlayer)
        // Mode 206 sets the btn3 text and enables the button again.
        notify(45, 206)
        assertEquals(activity.getString(R.string.activity_cooking_btn3), sure.text)
        assertTrue(sure.isEnabled)
    }
}
