/*
 * Exercises the app-wide activity stack held by ActivityManager. BaseActivity screens register
 * themselves on create, and plain activities are pushed by hand. The test checks the top of the
 * stack and which activities each finish call closes.
 */
package kitchen.app.tasteshop.manager

import android.app.Activity
import kitchen.a.tasteshop.base.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A bare Activity that does not register itself, so open pushes it by hand.
 */
class PlainActivity : Activity()
class ScreenActivity : BaseActivity()

/** AppExit (MainActivity.onDestroy) is not called here: it ends the JVM with System.exit after finishAllActivity. */
@RunWith(RobolectricTestRunner::class)
class ActivityManagerTest {
    @Test
    fun tracksTheStackAndFinishesOneAClassTheOthersAndAll() {
        // The stack is static and shared between tests, so it is cleared to start empty.
        ActivityManager.activityStack = null
        val manager = ActivityManager.appManager!!
        // a screen (BaseActivity) adds itself on create; a plain activity is added by hand
        fun open(cls: Class<out Activity>) = Robolectric.buildActivity(cls).create().get().also { if (it !is BaseActivity) manager.addActivity(it) }
        fun finished(vararg a: Activity) = a.map { it.isFinishing }
        val plain1 = open(PlainActivity::class.java)
        val guide = open(ScreenActivity::class.java)
        val plain2 = open(PlainActivity::class.java)
        assertSame(plain2, manager.currentActivity())
        // With plain1, guide and plain2 opened in that order, finishing with no argument closes
        // the top one, plain2.
        manager.finishActivity()
        assertSame(guide, manager.currentActivity())
        // Finishing guide by instance leaves plain1 on top.
        manager.finishActivity(guide)
        assertSame(plain1, manager.currentActivity())
        assertEquals(listOf(true, true, false), finished(plain2, guide, plain1))

        val plain3 = open(PlainActivity::class.java)
        val other = open(ScreenActivity::class.java)
        // Closes every PlainActivity on the stack, here plain1 and plain3, and leaves other as the
        // top.
        manager.finishActivity(PlainActivity::class.java)
        assertEquals(listOf(true, true, false), finished(plain1, plain3, other))
        assertSame(other, manager.currentActivity())

        val plain4 = open(PlainActivity::class.java)
        val plain5 = open(PlainActivity::class.java)
        // Closes everything except plain4, which becomes the top.
        manager.finishOtherActivity(plain4)
        assertEquals(listOf(true, true, false), finished(other, plain5, plain4))
        assertSame(plain4, manager.currentActivity())
        manager.finishAllActivity()
        assertEquals(listOf(true), finished(plain4))
        // An emptied stack reports no current activity.
        assertNull(manager.currentActivity())
    }
}
