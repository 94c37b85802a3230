/*
 * Keeps a stack of weak references to open activities so screens can be found and finished singly,
 * by class, or all together. addActivity pushes onto the stack. Each finish method walks it with
 * an iterator, dropping cleared references and removing matching entries while calling finish on
 * them. The stack lives in the companion, so every caller shares it whatever instance they hold.
 * appManager creates that single instance lazily with double-checked locking.
 */
package kitchen.app.tasteshop.manager

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference
import java.util.Stack

class ActivityManager private constructor() {
    companion object {
        /**
         * Volatile makes the write inside the synchronized block visible to threads doing the
         * unsynchronized first null check.
         */
        @Volatile
        private var instance: ActivityManager? = null
        /**
         * Weak references keep the stack from holding destroyed activities in memory. It stays
         * null until the first addActivity.
         */
        var activityStack: Stack<WeakReference<Activity>>? = null
        val appManager: ActivityManager?
            get() {
                if (instance == null) {
                    synchronized(ActivityManager::class.java) {
                        if (instance == null) {
                            instance = ActivityManager()
                        }
                    }
                }
                return instance
            }
    }

    fun addActivity(activity: Activity) {
        if (activityStack == null) {
            activityStack = Stack()
        }
        activityStack!!.add(WeakReference(activity))
    }

    fun checkWeakReference() {
        if (activityStack != null) {
            val it = activityStack!!.iterator()
            while (it.hasNext()) {
                val activityReference = it.next()
                // Entries whose activity has been garbage-collected are pruned so lookups see only
                // live screens.
                if (activityReference.get() == null) {
                    it.remove()
                }
            }
        }
    }

    /**
     * 当前界面
     */
    fun currentActivity(): Activity? {
        checkWeakReference()
        return if (activityStack != null && !activityStack!!.isEmpty()) {
            // After pruning, the top entry is the most recently added activity that is still
            // referenced.
            activityStack!!.lastElement().get()
        } else {
            null
        }
    }

    /**
     * 结束其他Activity
     */
    fun finishOtherActivity(activity: Activity?) {
        if (activityStack != null && activity != null) {
            val it = activityStack!!.iterator()
            while (it.hasNext()) {
                val activityReference = it.next()
                val curentActivity = activityReference.get()
                if (curentActivity == null) {
                    it.remove()
                    continue
                }
                // This is an identity comparison, so another instance of the same class is still
                // finished.
                if (curentActivity !== activity) {
                    // Removal goes through the iterator, the only way to delete during this loop
                    // without a ConcurrentModificationException.
                    it.remove()
                    curentActivity.finish()
                }
            }
        }
    }

    /**
     * 结束Activity
     */
    fun finishActivity() {
        val activity = currentActivity()
        if (activity != null) {
            finishActivity(activity)
        }
    }

    /**
     * 结束指定的Activity
     */
    fun finishActivity(activity: Activity?) {
        if (activity != null) {
            val it = activityStack!!.iterator()
            while (it.hasNext()) {
                val activityReference = it.next()
                val curentActivity = activityReference.get()
                if (curentActivity == null) {
                    it.remove()
                    continue
                }
                if (curentActivity === activity) {
                    it.remove()
                }
            }
            // finish is called on the activity even when it was never found in the stack.
            activity.finish()
        }
    }

    /**
     * 结束某一类Activity
     */
    fun finishActivity(cls: Class<*>) {
        if (activityStack != null) {
            val it = activityStack!!.iterator()
            while (it.hasNext()) {
                val activityReference = it.next()
                val curentActivity = activityReference.get()
                if (curentActivity == null) {
                    it.remove()
                    continue
                }
                // The class must match exactly; subclasses of cls are left running.
                if (curentActivity.javaClass == cls) {
                    it.remove()
                    curentActivity.finish()
                }
            }
        }
    }

    /**
     * 结束所有界面
     */
    fun finishAllActivity() {
        if (activityStack != null) {
            for (activityReference in activityStack!!) {
                val activity = activityReference.get()
                activity?.finish()
            }
            // The stack is cleared after the loop rather than during it, because removing inside a
            // for-each would throw.
            activityStack!!.clear()
        }
    }

    /**
     * 退出应用程序
     */
    fun AppExit(context: Context) {
        try {
            // Each tracked activity gets finish called before the process is ended.
            finishAllActivity()
            val activityManager = context
                .getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            System.exit(0)
            activityManager.killBackgroundProcesses(context.packageName)
        } catch (e: Exception) {
        }
    }
}
