// Stand-in for the uni-app runtime (io.dcloud.uts), which loads this plug-in and which no registry
// serves: only what the module calls, and the setters through which the host hands over its
// Application and its page's Activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null

    fun setAppContext(context: Context?) {
        appContext = context
    }

    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    // Grants nothing itself: reports what the Activity already holds.
    fun requestSystemPermission(
        context: Activity,
        requestPermission: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        failure: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit
    ) {
        val granted = UTSArray<String>()
        for (permission in requestPermission) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.push(permission)
            }
        }
        if (granted.size == requestPermission.size) {
            success(true, granted)
        } else {
            failure(false, granted)
        }
    }
}
