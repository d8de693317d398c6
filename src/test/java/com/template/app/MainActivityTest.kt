package com.template.app

import android.webkit.WebView
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Starts the app with these assets searched before the shipped ones. */
    private fun launch(config: String, vararg assets: Pair<String, ByteArray>): MainActivity {
        val zip = File.createTempFile("assets", ".zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            (assets.toList() + ("wevlo_config.json" to config.toByteArray())).forEach { (name, bytes) ->
                out.putNextEntry(ZipEntry("assets/$name")); out.write(bytes); out.closeEntry()
            }
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        controller.get().assets.addAssetPath(zip.absolutePath)
        return controller.setup().get()
    }

    private fun web(activity: MainActivity) = shadowOf(activity.findViewById<WebView>(R.id.webView))

    @Test
    fun startLoadsHomeUrl() {
        val activity = launch("""{"homeUrl": "https://example.com/start"}""")
        assertEquals("https://example.com/start", web(activity).lastLoadedUrl)
    }
}
