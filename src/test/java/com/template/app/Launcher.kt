/*
 * Builds MainActivity through Robolectric's full lifecycle, then reads the shadowed WebView, the
 * splash view, the window and the toast queue, and prints one line for each visible effect of
 * startup.
 */
package com.template.app

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: Robolectric does Android's part, launching MainActivity with the app's packed
 * assets, and this prints what the app did. Not a test (it asserts nothing); run it with
 * `mvn -B -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        // Holds the last loadDataWithBaseURL call, or null when the activity only used loadUrl;
        // the branch below uses this to tell a page passed in as a string from a plain URL.
        val data = web.lastLoadDataWithBaseURL
        println("== MainActivity started")
        if (data != null) {
            // Only the first 120 characters of the page are printed, so a large page stays on one
            // line.
            println("loadDataWithBaseURL: base ${data.baseUrl}, history ${data.historyUrl}, page: ${data.data.take(120)}")
        } else {
            println("loadUrl: ${web.lastLoadedUrl}")
        }
        println("splash shown: ${activity.findViewById<View>(R.id.imgSplash).visibility == View.VISIBLE}")
        // %08X prints all four ARGB bytes, so an opaque colour shows as FF followed by its RGB
        // digits.
        println("status bar colour: #%08X".format(activity.window.statusBarColor))
        println("latest toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}
