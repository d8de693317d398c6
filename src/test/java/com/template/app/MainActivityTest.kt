/*
 * Drives MainActivity under Robolectric by launching it with extra assets and a wevlo_config.json
 * zipped into a temporary asset path. Each test then calls the activity's WebView client, chrome
 * client, JavaScript bridge, download listener, permission callbacks and back handling directly
 * through shadows. Every test starts with launch, which must add the zip before setup so that
 * startup reads the given config and pages. encrypt builds the byte layout the app decrypts, so
 * tests can supply encrypted pages, configs and integrity files. Work the activity posts to the
 * main looper runs only when idle advances the looper.
 */
package com.template.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * URL prefix the WebView uses for files under the assets folder; tests build every asset URL
     * from it and compare loaded URLs against it.
     */
    private val asset = "file:///android_asset/"

    /** Starts the app with these assets searched before the shipped ones. */
    private fun launch(config: Any, vararg assets: Pair<String, Any>): MainActivity {
        // Each call gets a new temp file, so every launch sees only its own asset set.
        val zip = File.createTempFile("assets", ".zip")
        // Entries go under assets/ so the zip resolves the way an app's asset folder does, and the
        // config is always written last under the fixed name wevlo_config.json.
        ZipOutputStream(zip.outputStream()).use { out ->
            (assets.toList() + ("wevlo_config.json" to config)).forEach { (name, data) ->
                out.putNextEntry(ZipEntry("assets/$name"))
                // Byte arrays, such as encrypt output, are written unchanged; any other value,
                // including a JSON string, is written as the bytes of its toString text.
                out.write(if (data is ByteArray) data else data.toString().toByteArray())
                out.closeEntry()
            }
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // The asset path has to be in place before setup, because setup runs onCreate, where the
        // config and first page are read.
        controller.get().assets.addAssetPath(zip.absolutePath)
        return controller.setup().get()
    }

    /** The app's format: 16 bytes salt, 12 bytes IV, AES/GCM ciphertext keyed by SHA-256 of the package. */
    private fun encrypt(text: String): ByteArray {
        // The key is the 32-byte SHA-256 digest of the package name, which makes the cipher
        // AES-256.
        val key = MessageDigest.getInstance("SHA-256").digest("com.template.app".toByteArray())
        // The IV is the bytes 0 through 11; it is written out beside the ciphertext, so it only
        // has to match between this cipher and the returned bytes.
        val iv = ByteArray(12) { it.toByte() }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // The layout is a 16-byte salt field, the 12 IV bytes, then the ciphertext with GCM's
        // 16-byte tag appended; for example, the 13-character "<p>secret</p>" gives 16 + 12 + 13 +
        // 16 = 57 bytes.
        return ByteArray(16) + iv + cipher.doFinal(text.toByteArray())
    }

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.webView)
    private fun web(activity: Activity) = shadowOf(webView(activity))
    /**
     * Fetches the object the activity registered under the JavaScript name AndroidDownloader and
     * casts it to the bridge class, so tests call its methods the way page script would.
     */
    private fun bridge(activity: Activity) = web(activity).getJavascriptInterface("AndroidDownloader") as MainActivity.DownloadJSInterface
    /**
     * Advances the main looper's clock by the given time and runs tasks posted with delays up to
     * it; with the default 0 it runs only what is already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    /**
     * The public Downloads folder, where saved files land; mkdirs makes sure it exists before
     * tests read files from it.
     */
    private fun downloads() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }

    /**
     * A main-frame GET request with a user gesture, which is enough for the client's intercept and
     * override hooks because they read its URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * This plain config turns on encryption and starts at the assets index page; the tests that
     * supply an encrypted index.html share it.
     */
    private val encryptedHome = """{"encrypted": true, "homeUrl": "${asset}index.html"}"""

    @Test
    fun startLoadsHomeUrl() {
        val activity = launch("""{"homeUrl": "https://example.com/start"}""")
        // A remote homeUrl is handed to loadUrl unchanged.
        assertEquals("https://example.com/start", web(activity).lastLoadedUrl)
    }

    @Test
    fun homeUrlFormsAndEmpty() {
        // With encryption off, both an asset URL and any other file URL are loaded as given
        // through loadUrl.
        for (url in listOf("${asset}page.html", "file:///sdcard/page.html")) {
            assertEquals(url, web(launch("""{"homeUrl": "$url"}""")).lastLoadedUrl)
        }
        val empty = web(launch("""{"homeUrl": ""}"""))
        // An empty homeUrl loads nothing by either route, neither loadUrl nor loadDataWithBaseURL.
        assertNull(empty.lastLoadedUrl)
        assertNull(empty.lastLoadDataWithBaseURL)
    }

    @Test
    fun statusBarColourAndFullscreen() {
        val light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        val dark = launch("""{"statusBarColor": "#102030"}""").window
        assertEquals(Color.parseColor("#102030"), dark.statusBarColor)
        // #102030 is dark, so the light-status-bar flag, which turns the icons dark, stays clear;
        // the bright #FFF0C0 below gets the flag.
        assertEquals(0, dark.decorView.systemUiVisibility and light)
        assertEquals(0, dark.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val bright = launch("""{"statusBarColor": "#FFF0C0"}""").window
        assertEquals(light, bright.decorView.systemUiVisibility and light)
        // an invalid colour is passed over, and the rest of the config still applies
        val invalid = launch("""{"statusBarColor": "not a colour", "isFullscreen": true}""").window
        assertEquals(0, invalid.decorView.systemUiVisibility and light)
        // isFullscreen true sets FLAG_FULLSCREEN on the window attributes, even though the colour
        // before it was rejected.
        assertTrue(invalid.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    }

    @Test
    fun webViewSettingsFromConfig() {
        val on = launch("""{"allowZoom": true, "allowLongPress": true, "desktopUA": true, "mediaAutoplay": true}""")
        val settings = webView(on).settings
        // JavaScript and DOM storage are on whatever the config says, while universal access from
        // file URLs stays off.
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertFalse(settings.allowUniversalAccessFromFileURLs)
        assertTrue(settings.supportZoom() && settings.builtInZoomControls)
        // desktopUA swaps in a user agent that names a Windows desktop.
        assertTrue(settings.userAgentString.contains("Windows NT"))
        assertFalse(settings.mediaPlaybackRequiresUserGesture)
        // With allowLongPress set, no long-click listener is installed, so the WebView keeps its
        // default long-press handling.
        assertNull(shadowOf(webView(on)).onLongClickListener)
        // With pcMode false and none of the other flags, zoom, the desktop user agent and autoplay
        // are all off.
        val off = webView(launch("""{"pcMode": false}"""))
        assertFalse(off.settings.supportZoom())
        assertFalse(off.settings.userAgentString.contains("Windows NT"))
        assertTrue(off.settings.mediaPlaybackRequiresUserGesture)
        // Without allowLongPress, the installed listener returns true, which consumes the long
        // press.
        assertTrue(shadowOf(off).onLongClickListener.onLongClick(off))
        // pcMode true on its own is enough to get the desktop user agent.
        assertTrue(webView(launch("""{"pcMode": true}""")).settings.userAgentString.contains("Windows NT"))
    }

    @Test
    fun splashHiddenWhenFirstPageFinishes() {
        // With animate true the splash is still visible just after the page finishes, because it
        // fades out; with false it is already hidden; either way it is GONE one second later.
        for (animate in listOf(true, false)) {
            val activity = launch("""{"animate": $animate}""")
            val splash = activity.findViewById<View>(R.id.imgSplash)
            assertEquals(View.VISIBLE, splash.visibility)
            // Calls the client's onPageFinished directly, as the WebView would after the first
            // page loads.
            web(activity).webViewClient.onPageFinished(webView(activity), "${asset}index.html")
            assertEquals(animate, splash.visibility == View.VISIBLE)
            idle(1000)
            assertEquals(View.GONE, splash.visibility)
        }
    }

    @Test
    fun encryptedFirstPageAndIntegrity() {
        // Clearing the log first means the integrity message looked for below can only come from
        // this launch.
        ShadowLog.clear()
        val activity = launch(
            encryptedHome, "index.html" to encrypt("<p>secret</p>"),
            ".integrity" to encrypt("""{"package": "com.template.app"}""")
        )
        // An encrypted page is decrypted and passed in as a string, with the base at the asset
        // root so relative links resolve there and the history URL set to the page's own asset
        // URL.
        val page = web(activity).lastLoadDataWithBaseURL
        assertEquals(asset, page.baseUrl)
        assertEquals("<p>secret</p>", page.data)
        assertEquals("${asset}index.html", page.historyUrl)
        // The .integrity asset is itself encrypted JSON; when its package field matches the app,
        // the activity logs this message.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "Integrity verification passed" })
        // legacy: a bare asset name
        val legacy = web(launch("""{"encrypted": true, "homeUrl": "old.html"}""", "old.html" to encrypt("old")))
            .lastLoadDataWithBaseURL
        // A homeUrl without the asset prefix is still read as an asset name, but then no history
        // URL is set.
        assertEquals("old", legacy.data)
        assertNull(legacy.historyUrl)
    }

    @Test
    fun encryptedConfigAndPackageCheck() {
        // The whole config may be encrypted; it then carries no encrypted flag, and its package
        // field sits inside the ciphertext.
        val config = encrypt("""{"homeUrl": "${asset}index.html", "package": "com.template.app"}""")
        val page = web(launch(config, "index.html" to encrypt("inside"))).lastLoadDataWithBaseURL
        assertEquals("inside", page.data)
        // A package other than the app's stops startup with a toast and loads no page, whether the
        // config is plain or encrypted.
        for (other in listOf(
            """{"encrypted": true, "package": "com.other.app", "homeUrl": "${asset}index.html"}""",
            encrypt("""{"package": "com.other.app", "homeUrl": "${asset}index.html"}""")
        )) {
            val activity = launch(other, "index.html" to encrypt("inside"))
            assertEquals("Package name mismatch!", ShadowToast.getTextOfLatestToast())
            assertNull(web(activity).lastLoadDataWithBaseURL)
        }
    }

    @Test
    fun encryptedSubResourcesAndLinks() {
        val activity = launch(
            encryptedHome, "index.html" to encrypt("home"), "css/app.css" to encrypt("body{}"),
            "plain.js" to "var plain = 1;", "logo.png" to "png", "page2.html" to encrypt("two")
        )
        val view = webView(activity)
        val client = web(activity).webViewClient
        // An encrypted asset the page requests is decrypted on the fly and served with a MIME type
        // taken from its extension.
        val css = client.shouldInterceptRequest(view, request("${asset}css/app.css"))!!
        assertEquals("text/css", css.mimeType)
        assertEquals("body{}", css.data.readBytes().decodeToString())
        // A .png request returns null, which leaves the WebView to load the image itself.
        assertNull(client.shouldInterceptRequest(view, request("${asset}logo.png")))
        // A missing asset gets an empty response rather than null.
        assertEquals(0, client.shouldInterceptRequest(view, request("${asset}missing.js"))!!.data.readBytes().size)
        // An unencrypted script is still intercepted and served with its bytes unchanged.
        assertEquals("var plain = 1;", client.shouldInterceptRequest(view, request("${asset}plain.js"))!!.data.readBytes().decodeToString())
        // Remote links are left for the WebView to load.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://example.com/")))
        // Asset links are taken over and the fragment is dropped; the page is loaded by a posted
        // task, so idle must run before the check.
        assertTrue(client.shouldOverrideUrlLoading(view, request("${asset}page2.html#top")))
        idle()
        assertEquals("two", web(activity).lastLoadDataWithBaseURL.data)
        assertEquals("${asset}page2.html", web(activity).lastLoadDataWithBaseURL.historyUrl)
        // With encryption off, nothing is intercepted.
        val plain = launch("""{"homeUrl": "${asset}index.html"}""")
        assertNull(web(plain).webViewClient.shouldInterceptRequest(webView(plain), request("${asset}app.js")))
    }

    @Test
    fun bridgeNavigatesAndSaves() {
        val plain = launch("""{"homeUrl": ""}""")
        // A bare page name is turned into an asset URL and loaded with loadUrl.
        bridge(plain).navigateTo("about.html")
        assertEquals("${asset}about.html", web(plain).lastLoadedUrl)
        // a page name may not leave the assets
        bridge(plain).navigateTo("../../data/data/com.template.app/shared_prefs/p.xml")
        bridge(plain).navigateTo("%2e%2e/%2E%2E/data/data/com.template.app/shared_prefs/p.xml")
        // Neither the plain nor the percent-encoded parent path was loaded, so the last loaded URL
        // is still about.html.
        assertEquals("${asset}about.html", web(plain).lastLoadedUrl)
        // A base64 data URL is decoded into the Downloads folder under the given name, and a toast
        // reports the file.
        bridge(plain).saveBase64("data:text/plain;base64,aGVsbG8=", "hello.txt")
        assertEquals("hello", File(downloads(), "hello.txt").readText())
        assertEquals("Downloaded: hello.txt", ShadowToast.getTextOfLatestToast())
        // A name with a parent segment writes nothing to the folder above Downloads.
        bridge(plain).saveBase64("data:text/plain;base64,aGVsbG8=", "../escape.txt")
        assertFalse(File(downloads().parentFile, "escape.txt").exists())
        // downloadBlob given a data URL saves it at once, just as saveBase64 does.
        bridge(plain).downloadBlob("data:text/plain;base64,YmxvYg==", "blob.txt")
        assertEquals("blob", File(downloads(), "blob.txt").readText())
        // A blob URL can only be read inside the page, so the bridge injects script that fetches
        // it, with the URL in single quotes and the file name, apostrophe included, written as a
        // JSON string.
        bridge(plain).downloadBlob("blob:https://example.com/5678", "Tom's page.pdf")
        val script = web(plain).lastEvaluatedJavascript
        assertTrue(script.contains("fetch('blob:https://example.com/5678')") && script.contains("\"Tom's page.pdf\""))

        val encrypted = launch(encryptedHome, "index.html" to encrypt("home"), "about.html" to encrypt("about"))
        bridge(encrypted).navigateTo("about.html")
        assertEquals("about", web(encrypted).lastLoadDataWithBaseURL.data)
        // The name _nav does not save a download: the asset page is decrypted into the cache
        // directory and that file is loaded.
        bridge(encrypted).saveBase64("${asset}about.html", "_nav")
        val cached = File(encrypted.cacheDir, "about.html")
        assertEquals("about", cached.readText())
        assertEquals("file://${cached.absolutePath}", web(encrypted).lastLoadedUrl)
    }

    @Test
    fun downloadsFromThePage() {
        val activity = launch("""{"homeUrl": ""}""")
        // The listener the activity installed on the WebView; the test calls it the way the
        // WebView would when the page starts a download.
        val listener = web(activity).downloadListener
        // An https URL goes to the system DownloadManager, titled with the last path segment, sent
        // with the page's user agent and saved to public Downloads.
        listener.onDownloadStart("https://example.com/files/report.pdf", "TestAgent", "", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("report.pdf", request.title)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "TestAgent" })
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        // resumed when the storage permission is granted, not when denied
        activity.onRequestPermissionsResult(102, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(-1))
        assertEquals(1, manager.requestCount)
        activity.onRequestPermissionsResult(102, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(0))
        // The grant retries the pending download, which adds a second request.
        assertEquals(2, manager.requestCount)

        // A data URL is saved directly, and the file name is taken from the Content-Disposition
        // header.
        listener.onDownloadStart("data:text/plain;base64,ZGF0YQ==", "TestAgent", "attachment; filename=\"d.txt\"", "text/plain", 4)
        assertEquals("data", File(downloads(), "d.txt").readText())
        // A data URL without ;base64 is percent-decoded text, so %20 becomes a space.
        listener.onDownloadStart("data:text/plain,hello%20world", "TestAgent", "attachment; filename=\"t.txt\"", "text/plain", 11)
        assertEquals("hello world", File(downloads(), "t.txt").readText())

        // For a blob URL, the injected script fetches the blob, reads it as a data URL and passes
        // it back through saveBase64 under the header's file name.
        listener.onDownloadStart("blob:https://example.com/1234", "TestAgent", "attachment; filename=\"b.bin\"", "application/octet-stream", 4)
        val script = web(activity).lastEvaluatedJavascript
        assertTrue(script.contains("fetch('blob:https://example.com/1234')") && script.contains("saveBase64(reader.result, fileName)"))
        assertTrue(script.contains("\"b.bin\""))

        // Each finished page gets a script injected that sends the page's own blob downloads to
        // downloadBlob.
        web(activity).webViewClient.onPageFinished(webView(activity), "https://example.com/")
        assertTrue(web(activity).lastEvaluatedJavascript.contains("AndroidDownloader.downloadBlob(value, fileName)"))
    }

    @Test
    fun fileUploadAsksPermissionThenPicks() {
        val activity = launch("""{"homeUrl": ""}""")
        // It starts as an empty array, so a later null proves the callback was answered with
        // nothing.
        var picked: Array<Uri>? = arrayOf()
        val callback = ValueCallback<Array<Uri>> { picked = it }
        var accept = arrayOf("image/*")
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = accept
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val chrome = web(activity).webChromeClient
        // Returning true tells the WebView that the activity will answer the callback later.
        assertTrue(chrome.onShowFileChooser(webView(activity), callback, params))
        val asked = shadowOf(activity).lastRequestedPermission
        // The chooser is held back until Android answers this permission request, which for image
        // types includes READ_MEDIA_IMAGES.
        assertTrue(Manifest.permission.READ_MEDIA_IMAGES in asked.requestedPermissions)
        // the permission request comes first, no picker
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // Marks the permissions as held and then reports all of them granted (zeros), which lets
        // the pending chooser open.
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        val one = Uri.parse("content://files/1")
        var chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // A single accept type becomes the type of the inner intent that the chooser wraps.
        assertEquals("image/*", (chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.type)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(one))
        // A single picked file comes back in the result's data and is passed to the page.
        assertArrayEquals(arrayOf(one), picked)

        val two = Uri.parse("content://files/2")
        accept = arrayOf("image/*", "application/pdf")
        chrome.onShowFileChooser(webView(activity), callback, params)
        chooser = shadowOf(activity).nextStartedActivityForResult
        val get = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("*/*", get.type)
        assertArrayEquals(accept, get.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val clip = ClipData.newRawUri("files", one).apply { addItem(ClipData.Item(two)) }
        // Multiple picks arrive as ClipData and are all handed to the page in order.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(arrayOf(one, two), picked)

        accept = arrayOf("")
        chrome.onShowFileChooser(webView(activity), callback, params)
        chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals("*/*", chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // Cancelling answers the page's callback with null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)

        // denied: the page's input is answered with nothing
        shadowOf(activity.application).denyPermissions(*asked.requestedPermissions)
        // The new launch starts with the permissions denied, so the chooser waits for the request
        // result; a denial (all -1) answers the page with null.
        val denied = launch("""{"homeUrl": ""}""")
        picked = arrayOf()
        web(denied).webChromeClient.onShowFileChooser(webView(denied), callback, params)
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
        assertNull(picked)
    }

    @Test
    fun cameraAndMicrophoneByConfig() {
        var granted: Array<String>? = null
        // A page request for both camera and microphone that records what the activity grants, or
        // an empty array when it denies.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://example.com")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { granted = arrayOf() }
        }
        fun ask(config: String) = launch(config).also { web(it).webChromeClient.onPermissionRequest(request) }
        // the app holds no camera permission yet: Android is asked first, and the page answered after
        val camera = ask("""{"allowCamera": true}""")
        assertNull(granted)
        val asked = shadowOf(camera).lastRequestedPermission
        // Only CAMERA is asked for, because the config allows only the camera even though the page
        // wants both.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        // After the grant, only video capture is passed on to the page.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
        // With RECORD_AUDIO already held, allowMic grants audio at once without asking Android.
        shadowOf(camera.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ask("""{"allowMic": true}""")
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
        ask("""{"homeUrl": ""}""")
        // With neither flag set, the request is denied, which the test request records as an empty
        // array.
        assertArrayEquals(arrayOf<String>(), granted)
    }

    @Test
    fun pullToRefresh() {
        val activity = launch("""{"allowSwipeRefresh": true}""")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        assertTrue(swipe.isEnabled)
        // The refresh listener is read from the private mListener field by reflection, so it can
        // be invoked directly as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh reloads the WebView, and the next finished page clears the spinner.
        assertEquals(1, web(activity).reloadInvocations)
        web(activity).webViewClient.onPageFinished(webView(activity), "${asset}index.html")
        assertFalse(swipe.isRefreshing)
        // allowSwipeRefresh false disables the layout, so a swipe does nothing.
        assertFalse(launch("""{"allowSwipeRefresh": false}""").findViewById<View>(R.id.swipeRefresh).isEnabled)
    }

    @Test
    fun backAsksThePageThenHistoryThenCloses() {
        val activity = launch("""{"homeUrl": "https://example.com/"}""")
        val web = web(activity)
        activity.onBackPressed()
        // Back first asks the page through window._spaBack(), and the answer comes back
        // asynchronously through the evaluate callback.
        assertTrue(web.lastEvaluatedJavascript.contains("window._spaBack()"))
        // A true answer means the page handled back itself, so the WebView history is left alone.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // idle lets the activity's reaction to the answer run before the count is checked.
        idle(200)
        assertEquals(0, web.goBackInvocations)

        // Two pushed entries give the WebView history to go back through.
        web.pushEntryToHistory("https://example.com/a")
        web.pushEntryToHistory("https://example.com/b")
        activity.onBackPressed()
        // A false answer falls through to goBack while history remains, and the activity stays
        // open.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        idle(200)
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        // With no history and a null answer from the page, back finishes the activity.
        web.setCanGoBack(false)
        activity.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        idle(200)
        assertTrue(activity.isFinishing)
    }
}
