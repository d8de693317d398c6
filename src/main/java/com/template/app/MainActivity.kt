/*
 * Hosts one WebView whose start page, settings and status-bar look come from a JSON config asset,
 * and can serve that page and its HTML, CSS, JS and JSON assets from AES-GCM packages that are
 * decrypted as they are requested. onCreate runs a fixed order: the views are bound,
 * DecryptionHelper.initialize decides whether encryption is on and derives the key, loadConfig
 * reads the settings, and then the splash and the WebView are set up. The WebViewClient decrypts
 * file: requests and navigations. The WebChromeClient answers file choosers and camera or
 * microphone requests. The download listener and the AndroidDownloader bridge send ordinary
 * downloads to DownloadManager and save blob: and data: content into Downloads. Pending fields
 * carry each request across a runtime permission dialog until onRequestPermissionsResult picks it
 * up again.
 */
package com.template.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    
    private val TAG = "MainActivity"
    /**
     * Request codes must stay distinct, because onRequestPermissionsResult and onActivityResult
     * branch on them; the camera code also covers microphone requests made by the page.
     */
    private val CAMERA_PERMISSION_REQUEST_CODE = 100
    private val STORAGE_PERMISSION_REQUEST_CODE = 101
    private val DOWNLOAD_PERMISSION_REQUEST_CODE = 102
    private val FILE_CHOOSER_REQUEST_CODE = 103
    
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var imgSplash: ImageView
    
    /**
     * Set to true only inside DecryptionHelper.initialize; while it is false,
     * shouldInterceptRequest and shouldOverrideUrlLoading pass every request straight through.
     */
    private var isEncrypted = false
    /**
     * Becomes true only when verifyIntegrity finds this app's package name in the decrypted
     * .integrity asset; every failure leaves it false.
     */
    private var isIntegrityVerified = false
    /**
     * Its prefix chooses the load path at the end of setupWebView: http(s), asset file URL, other
     * file URL, or any other non-empty text taken as an asset name.
     */
    private var homeUrl = ""
    private var isFullscreen = false
    /**
     * Kept when the config omits the key; an unparsable value is ignored by loadConfig, and the
     * window keeps its own color.
     */
    private var statusBarColor = "#3F51B5"
    /**
     * These flags hold their defaults until loadConfig overwrites them, so setupWebView, which
     * reads them, has to run after it.
     */
    private var allowZoom = false
    private var allowSwipeRefresh = false
    private var allowLongPress = false
    private var allowCamera = false
    private var allowMic = false
    private var pcMode = false
    private var mediaAutoplay = false
    private var desktopUA = false
    private var animate = true
    private var hideTitle = true
    
    /**
     * Pending answer for the page's file input; each path that delivers URIs or null also clears
     * it, so the page is answered at most once.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Kept so openFilePicker can read the accepted types again when it is rerun after the storage
     * permission is granted.
     */
    private var mFileChooserParams: WebChromeClient.FileChooserParams? = null
    private var isFirstLoad = true
    /**
     * Created in onCreate before loadConfig; every asset read goes through it.
     */
    private lateinit var decryptionHelper: DecryptionHelper

    // Pending download info — stored while waiting for permission result
    private var pendingDownloadUrl = ""
    /**
     * Only one pending download is held: each new one overwrites these before the permission
     * check, so startDownload reads the same values on the direct path and on the deferred one.
     */
    private var pendingDownloadMimetype = ""
    private var pendingDownloadContentDisposition = ""
    private var pendingDownloadUserAgent = ""

    // Page capture request waiting for the camera / microphone permission
    private var pendingPermissionRequest: PermissionRequest? = null
    /**
     * WebView resource names, not Android permissions; onRequestPermissionsResult grants all of
     * them together once the system dialog is answered.
     */
    private var pendingPermissionResources = arrayOf<String>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Has to come before setContentView; requesting a window feature after the content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_main)
        
        initViews()
        // initialize must run before loadConfig: it sets isEncrypted and derives the key that
        // decryptPackage needs to read an encrypted config.
        decryptionHelper = DecryptionHelper()
        decryptionHelper.initialize()
        loadConfig()
        if (isEncrypted) {
            // Only records isIntegrityVerified; its result does not stop startup.
            decryptionHelper.verifyIntegrity()
        }
        
        // The splash is made visible before the first load starts, so onPageFinished can fade it
        // out.
        setupSplash()
        // Reads every flag that loadConfig set, so it has to come last.
        setupWebView()
    }
    
    private fun initViews() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        imgSplash = findViewById(R.id.imgSplash)
    }
    
    private fun loadConfig() {
        try {
            // A missing config returns early, and every field keeps its default.
            val configBytes = decryptionHelper.loadAssetAsBytes("wevlo_config.json") ?: run {
                Log.e(TAG, "wevlo_config.json not found")
                return
            }
            // Handle both plaintext and encrypted config
            val json = try {
                // When decryption yields null, for example because no key was derived, the same
                // bytes are parsed as plain JSON.
                if (isEncrypted) {
                    val decrypted = decryptionHelper.decryptPackage(configBytes)
                    if (decrypted != null) JSONObject(String(decrypted, StandardCharsets.UTF_8))
                    else JSONObject(String(configBytes, StandardCharsets.UTF_8)) // fallback plaintext
                } else {
                    JSONObject(String(configBytes, StandardCharsets.UTF_8))
                }
            } catch (e: Exception) {
                // Reached when parsing the decrypted text throws; if this plain parse also throws,
                // the outer catch logs the error and the defaults stay.
                JSONObject(String(configBytes, StandardCharsets.UTF_8)) // always try plaintext fallback
            }
            
            // optString and optBoolean return the given default for absent keys, so a partial
            // config changes only the keys it names.
            homeUrl = json.optString("homeUrl", "")
            isFullscreen = json.optBoolean("isFullscreen", false)
            statusBarColor = json.optString("statusBarColor", "#3F51B5")
            allowZoom = json.optBoolean("allowZoom", false)
            allowSwipeRefresh = json.optBoolean("allowSwipeRefresh", false)
            allowLongPress = json.optBoolean("allowLongPress", false)
            allowCamera = json.optBoolean("allowCamera", false)
            allowMic = json.optBoolean("allowMic", false)
            pcMode = json.optBoolean("pcMode", false)
            mediaAutoplay = json.optBoolean("mediaAutoplay", false)
            desktopUA = json.optBoolean("desktopUA", false)
            animate = json.optBoolean("animate", true)
            hideTitle = json.optBoolean("hideTitle", true)
            
            // Apply status bar color
            try {
                // parseColor throws IllegalArgumentException for an unknown format, and the catch
                // below swallows it before any change is made to the window.
                val color = Color.parseColor(statusBarColor)
                window.statusBarColor = color
                // Set icon colors based on background brightness
                val isLight = isColorLight(color)
                window.decorView.apply {
                    var flags = systemUiVisibility
                    if (isLight) {
                        flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    } else {
                        // Masking with the inverted flag clears only that bit and keeps the other
                        // system UI flags.
                        flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    }
                    systemUiVisibility = flags
                }
            } catch (e: Exception) {
                // Invalid color, keep default
            }
            
            // Applied only when enabled; nothing here clears it again.
            if (isFullscreen) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading config", e)
        }
    }
    
    private fun isColorLight(color: Int): Boolean {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        // Weighted luminance scaled to 0..1. The default #3F51B5 gives (63·0.299 + 81·0.587 +
        // 181·0.114)/255 ≈ 0.34, so it counts as dark; white gives 1.0 and counts as light.
        val brightness = (red * 0.299 + green * 0.587 + blue * 0.114) / 255
        // Same as brightness > 0.5; a mid gray of 128 gives about 0.502 and just counts as light.
        return 1 - brightness < 0.5
    }
    
    private fun setupSplash() {
        try {
            // splash.png is always stored unencrypted
            val splashBytes = decryptionHelper.loadAssetAsBytes("splash.png")
            // The splash view is made visible only when the asset exists; otherwise its visibility
            // is left as the layout set it.
            if (splashBytes != null) {
                val bitmap = BitmapFactory.decodeByteArray(splashBytes, 0, splashBytes.size)
                imgSplash.setImageBitmap(bitmap)
                imgSplash.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading splash", e)
        }
    }
    
    private fun setupWebView() {
        val webSettings: WebSettings = webView.settings
        // JavaScript is required, since the injected download script, the AndroidDownloader bridge
        // and the back-button query all run through it.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        // JavaScript in file: pages may read other file: URLs, while cross-origin reads from those
        // pages stay disabled.
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = false
        
        webSettings.setSupportZoom(allowZoom)
        // Pinch zoom follows allowZoom, and the on-screen zoom buttons stay hidden.
        webSettings.builtInZoomControls = allowZoom
        webSettings.displayZoomControls = false
        // Together these lay the page out at its viewport width and zoom out so the whole width
        // fits on screen at first.
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        
        // Enable media autoplay if configured
        webSettings.mediaPlaybackRequiresUserGesture = !mediaAutoplay
        
        // Set user agent for PC mode
        if (desktopUA || pcMode) {
            // Either flag switches to a fixed desktop browser user agent; otherwise WebView's
            // default is kept.
            webSettings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        }
        
        if (!allowLongPress) {
            webView.isLongClickable = false
            // Returning true consumes the long press, so no selection or context menu appears.
            webView.setOnLongClickListener { true }
        }
        
        // The injected scripts call the name AndroidDownloader, so renaming it here breaks them.
        webView.addJavascriptInterface(DownloadJSInterface(), "AndroidDownloader")
        
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Nothing to do on page start
            }
            
            override fun onPageFinished(view: WebView, url: String) {
                // Every load starts a fresh JavaScript context, so the createElement hook is
                // installed again each time a page finishes.
                injectBlobDownloadScript()
                
                // Animate splash logo or just hide it
                if (imgSplash.visibility == View.VISIBLE) {
                    // Only the first finished page finds the splash visible; once it is GONE,
                    // later loads skip this block.
                    if (animate) {
                        // withEndAction sets GONE after the fade, so the transparent view stops
                        // covering the WebView and taking its touches.
                        imgSplash.animate()
                            .alpha(0f)
                            .withEndAction { imgSplash.visibility = View.GONE }
                    } else {
                        imgSplash.visibility = View.GONE
                    }
                }
                
                // Stops the pull-to-refresh spinner that was started by the refresh listener's
                // reload.
                if (allowSwipeRefresh) swipeRefresh.isRefreshing = false
            }
            
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                if (!isEncrypted) return null
                val url = request.url.toString()

                // Extract the bare filename from whatever URL form WebView passes:
                //   file:///android_asset/index.html       → index.html
                //   file:///android_asset/css/app.css      → css/app.css
                //   file:///mnt/.../index.html             → index.html
                val raw = when {
                    url.startsWith("file:///android_asset/") ->
                        url.removePrefix("file:///android_asset/")
                    url.startsWith("file:///") -> {
                        // absolute filesystem path — take just the last segment
                        val last = url.substringAfterLast("/")
                        if (!last.contains(".")) return null  // not a file
                        last
                    }
                    else -> return null
                }

                // Percent escapes are undone, so my%20page.html becomes my page.html; URLDecoder
                // also turns + into a space, and a malformed escape keeps the raw text.
                val decoded  = try { URLDecoder.decode(raw, "UTF-8") } catch (_: Exception) { raw }
                // Strip any query / fragment
                val filename = decoded.substringBefore("?").substringBefore("#")
                // Drops leading slashes so the name is relative to the assets root, as
                // AssetManager expects.
                val normalized = filename.trimStart('/')

                // Always pass through non-encrypted assets
                if (normalized == "wevlo_config.json" ||
                    normalized == "app_config.json"   ||
                    normalized == "splash.png"         ||
                    normalized == ".integrity"         ||
                    normalized.isBlank()) return null

                // For css/app.css the extension is css; a name without a dot yields the whole
                // name, which is not in the set and so passes through.
                val ext = normalized.substringAfterLast(".").lowercase()
                val encryptedTypes = setOf("html", "htm", "css", "js", "json")
                // Only these text types are decrypted; images, fonts and all other types are
                // served by WebView straight from the stored file.
                if (ext !in encryptedTypes) return null

                val mime = guessMimeType(normalized)

                // Try full relative path first (css/app.css), then basename fallback
                fun tryLoad(path: String): ByteArray? = decryptionHelper.loadAssetAsBytes(path)

                // The full path is tried first, then the bare name: a request for
                // pages/css/app.css looks for that path, then for app.css at the assets root.
                val basename = normalized.substringAfterLast("/")
                var encryptedBytes = tryLoad(normalized)
                if (encryptedBytes == null) encryptedBytes = tryLoad(basename)

                // A missing asset still gets an empty 200 response with the guessed type, not a
                // load error.
                if (encryptedBytes == null) {
                    Log.w(TAG, "Encrypted asset not found: $normalized — serving empty")
                    return WebResourceResponse(
                        mime, "UTF-8", 200, "OK",
                        mapOf("Access-Control-Allow-Origin" to "*"),
                        ByteArrayInputStream(ByteArray(0))
                    )
                }

                // Each request decrypts again; nothing is cached.
                val decrypted = decryptionHelper.decryptPackage(encryptedBytes)
                // Bytes that fail to decrypt are served unchanged, so plain copies of these types
                // still load in an encrypted build.
                if (decrypted == null) {
                    Log.w(TAG, "Decrypt failed: $normalized — serving as plain")
                    return WebResourceResponse(
                        mime, "UTF-8", 200, "OK",
                        mapOf("Access-Control-Allow-Origin" to "*"),
                        ByteArrayInputStream(encryptedBytes)
                    )
                }

                Log.d(TAG, "Decrypted OK: $normalized (${decrypted.size} bytes)")
                return WebResourceResponse(
                    mime, "UTF-8", 200, "OK",
                    mapOf("Access-Control-Allow-Origin" to "*"),
                    ByteArrayInputStream(decrypted)
                )
            }
            
            // Returning false lets WebView navigate on its own, and true means this method has
            // taken over or blocked the navigation; it acts only when encryption is on.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (!isEncrypted) return false
                val url = request.url.toString()
                
                // Allow http/https to open normally
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false
                }
                
                val assetName = when {
                    url.startsWith("file:///android_asset/") ->
                        url.removePrefix("file:///android_asset/")
                            .substringBefore("?").substringBefore("#")
                    // Any other non-http URL that ends in .html is mapped to an asset by its last
                    // segment; the suffix test runs before stripping, so page.html?x=1 falls to
                    // the else branch.
                    url.endsWith(".html") ->
                        url.substringAfterLast("/").substringBefore("?").substringBefore("#")
                    else -> return false
                }
                
                if (assetName.isBlank()) return false
                
                val encryptedBytes = decryptionHelper.loadAssetAsBytes(assetName)
                if (encryptedBytes == null) {
                    Log.e(TAG, "Asset not found: $assetName")
                    // A missing or undecryptable page cancels the navigation, so the current page
                    // stays.
                    return true
                }
                
                val decrypted = decryptionHelper.decryptPackage(encryptedBytes)
                if (decrypted == null) {
                    Log.e(TAG, "Decrypt failed: $assetName")
                    return true
                }
                
                val html = String(decrypted, StandardCharsets.UTF_8)
                // The load is posted, not done inside the callback; the history URL lets later
                // relative links and back navigation see the asset path.
                view.post {
                    // Load the decrypted HTML with the asset root as base and the asset path as history URL
                    view.loadDataWithBaseURL(
                        "file:///android_asset/",
                        html,
                        "text/html",
                        "UTF-8",
                        "file:///android_asset/$assetName"
                    )
                }
                return true
            }
        }
        
        webView.webChromeClient = object : WebChromeClient() {
            
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Returning true promises a later answer through the stored callback; a newer
                // chooser replaces any earlier one that is still pending.
                mFilePathCallback = filePathCallback
                mFileChooserParams = fileChooserParams
                openFilePicker()
                return true
            }
            
            override fun onPermissionRequest(request: PermissionRequest) {
                val perms = mutableListOf<String>()
                // Only video and audio capture are considered, each gated by its config flag; any
                // other resource type is dropped and never granted.
                request.resources.forEach { res ->
                    when (res) {
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> if (allowCamera) perms.add(res)
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> if (allowMic) perms.add(res)
                    }
                }
                // Maps each allowed resource to its Android permission and keeps the ones not yet
                // granted. Example: the page asks for video and audio, allowCamera is on, allowMic
                // is off and CAMERA is already held, so perms is [video], needed is empty and
                // video is granted at once.
                val needed = perms.map { if (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE) Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO }
                    .filter { ContextCompat.checkSelfPermission(this@MainActivity, it) != PackageManager.PERMISSION_GRANTED }
                // When anything is missing, the request is parked and answered from
                // onRequestPermissionsResult, which grants the whole perms list there and not only
                // the missing part.
                if (needed.isNotEmpty()) {
                    // Answered from onRequestPermissionsResult
                    pendingPermissionRequest = request
                    pendingPermissionResources = perms.toTypedArray()
                    ActivityCompat.requestPermissions(this@MainActivity, needed.toTypedArray(), CAMERA_PERMISSION_REQUEST_CODE)
                    return
                }
                // With no allowed resource the request is denied, so the page is not left waiting.
                if (perms.isNotEmpty()) request.grant(perms.toTypedArray())
                else request.deny()
            }
        }
        
        // Download listener
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val isBlobOrData = url.startsWith("blob:") || url.startsWith("data:")
            
            // blob: and data: URLs exist only inside the page, so DownloadManager cannot fetch
            // them; this activity saves them itself.
            if (isBlobOrData) {
                handleBlobOrDataDownload(url, userAgent, contentDisposition, mimetype)
            } else {
                // Store download parameters for later use after permission is granted
                pendingDownloadUrl = url
                // Stored before the permission check, so startDownload reads the same values now
                // or after the dialog.
                pendingDownloadMimetype = mimetype
                pendingDownloadContentDisposition = contentDisposition
                pendingDownloadUserAgent = userAgent

                // On Android 10 and later this is always true, so the download starts at once.
                if (hasDownloadPermission()) {
                    startDownload()
                } else {
                    // Request permission — startDownload() will be called from onRequestPermissionsResult
                    requestDownloadPermission()
                }
            }
        }
        
        if (allowSwipeRefresh) {
            // The reload keeps the spinner running until onPageFinished clears it.
            swipeRefresh.setOnRefreshListener { webView.reload() }
        } else {
            // Disabling the layout turns off the pull gesture completely.
            swipeRefresh.isEnabled = false
        }
        
        // Validate and load homeUrl
        when {
            homeUrl.startsWith("https://") || homeUrl.startsWith("http://") -> {
                webView.loadUrl(homeUrl)
            }
            homeUrl.startsWith("file:///android_asset/") -> {
                if (isEncrypted) {
                    val assetPath = homeUrl.removePrefix("file:///android_asset/")
                    val encryptedBytes = decryptionHelper.loadAssetAsBytes(assetPath)
                    if (encryptedBytes != null) {
                        val decrypted = decryptionHelper.decryptPackage(encryptedBytes)
                        if (decrypted != null) {
                          val html = String(decrypted, StandardCharsets.UTF_8)
                          webView.loadDataWithBaseURL(
                              "file:///android_asset/",
                              html, "text/html", "UTF-8", homeUrl
                          )
                      } else {
                          // A failure here is only logged, and the WebView stays blank.
                          Log.e(TAG, "Failed to decrypt initial page")
                      }
                  } else {
                      Log.e(TAG, "Initial asset not found: $assetPath")
                  }
              } else {
                  webView.loadUrl(homeUrl)
              }
          }
          homeUrl.startsWith("file://") -> {
              webView.loadUrl(homeUrl)
          }
          // For example, a homeUrl of index.html decrypts the asset index.html; this path runs
          // whether or not isEncrypted is set, and without a key it ends in the failure toast.
          homeUrl.isNotEmpty() -> {
              loadEncryptedHtmlContent()
            }
            else -> {
                Log.e(TAG, "homeUrl is empty — nothing to load")
            }
        }
    }
    
    /**
     * Matches the exact suffix text, and the first match wins; name.woff2 does not match .woff,
     * because endsWith compares the whole suffix.
     */
    private fun guessMimeType(filename: String): String = when {
        filename.endsWith(".html") || filename.endsWith(".htm") -> "text/html"
        filename.endsWith(".css")  -> "text/css"
        filename.endsWith(".js")   -> "application/javascript"
        filename.endsWith(".json") -> "application/json"
        filename.endsWith(".png")  -> "image/png"
        filename.endsWith(".jpg") || filename.endsWith(".jpeg") -> "image/jpeg"
        filename.endsWith(".gif")  -> "image/gif"
        filename.endsWith(".svg")  -> "image/svg+xml"
        filename.endsWith(".woff") -> "font/woff"
        filename.endsWith(".woff2") -> "font/woff2"
        filename.endsWith(".ttf")  -> "font/ttf"
        else -> "application/octet-stream"
    }

    /**
     * Writes the decrypted HTML to the same relative path inside cacheDir and loads it as a real
     * file: URL, so the page gets a file location of its own instead of a data load.
     */
    private fun loadEncryptedFileUrl(fileUrl: String) {
        try {
            // Removes the asset prefix wherever it occurs, leaving a path relative to the assets
            // root.
            val filename = fileUrl.replace("file:///android_asset/", "")
            val content = decryptionHelper.loadEncryptedAsset(filename)
            
            if (content == null) {
                Log.e(TAG, "Failed to decrypt: $filename")
                Toast.makeText(this, "Failed to decrypt", Toast.LENGTH_SHORT).show()
                return
            }
            
            // resolveInside rejects names that would leave cacheDir, such as ../x.html.
            val cacheFile = resolveInside(cacheDir, filename) ?: run {
                Log.e(TAG, "Invalid file name: $filename")
                return
            }
            cacheFile.parentFile?.mkdirs()
            // Any earlier copy at that path is overwritten.
            FileOutputStream(cacheFile).use { it.write(content.toByteArray(StandardCharsets.UTF_8)) }
            
            webView.loadUrl("file://${cacheFile.absolutePath}")
            Log.d(TAG, "Encrypted HTML loaded: $filename")
        } catch (e: Exception) {
            Log.e(TAG, "Error in loadEncryptedFileUrl", e)
        }
    }
    
    private fun loadEncryptedHtmlContent() {
        try {
            // homeUrl is used directly as the asset path here, for example index.html.
            val content = decryptionHelper.loadEncryptedAsset(homeUrl)
            
            if (content == null) {
                Log.e(TAG, "Failed to load HTML content")
                Toast.makeText(this, "Failed to load content", Toast.LENGTH_SHORT).show()
                return
            }
            
            // With a null history URL, the history entry records the data load and not an asset
            // path.
            webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null)
            Log.d(TAG, "HTML content loaded (legacy mode)")
        } catch (e: Exception) {
            Log.e(TAG, "Error loading HTML content", e)
        }
    }
    
    private fun injectBlobDownloadScript() {
        // Wraps document.createElement so that each anchor created afterwards catches
        // setAttribute('href', ...) with a blob: or data: value and sends its click to the bridge.
        // The download attribute is read when href is set, so it has to be set first; a plain
        // element.href assignment and anchors already in the markup are not wrapped.
        val script = """
            (function() {
                var originalCreateElement = document.createElement;
                document.createElement = function(tagName) {
                    var element = originalCreateElement.call(document, tagName);
                    if (tagName.toLowerCase() === 'a') {
                        var originalSetAttribute = element.setAttribute;
                        element.setAttribute = function(name, value) {
                            if (name === 'href' && (value.startsWith('blob:') || value.startsWith('data:'))) {
                                var fileName = element.getAttribute('download') || 'download';
                                element.addEventListener('click', function(e) {
                                    e.preventDefault();
                                    AndroidDownloader.downloadBlob(value, fileName);
                                });
                            }
                            return originalSetAttribute.call(element, name, value);
                        };
                    }
                    return element;
                };
            })();
        """.trimIndent()
        
        // The callback is null because the script's return value is not needed.
        webView.evaluateJavascript(script, null)
    }
    
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) ProgressBar.VISIBLE else ProgressBar.GONE
    }
    
    private fun handleBlobOrDataDownload(url: String, userAgent: String, contentDisposition: String, mimetype: String) {
        if (url.startsWith("blob:")) {
            // The page fetches the blob, turns it into a data URL with FileReader and passes that
            // to saveBase64, because only the page can resolve its own blob URL; JSONObject.quote
            // makes the guessed name a valid quoted JavaScript string.
            val script = """
                (function() {
                    fetch('$url')
                        .then(res => res.blob())
                        .then(blob => {
                            var reader = new FileReader();
                            reader.onloadend = function() {
                                var fileName = ${JSONObject.quote(guessFileName(url, contentDisposition, mimetype))};
                                AndroidDownloader.saveBase64(reader.result, fileName);
                            };
                            reader.readAsDataURL(blob);
                        })
                        .catch(err => console.error('Download error:', err));
                })();
            """.trimIndent()
            
            webView.evaluateJavascript(script, null)
        } else {
            // A data: URL already holds its bytes, so it is decoded here with no round trip
            // through the page.
            downloadDataUrl(url, guessFileName(url, contentDisposition, mimetype))
        }
    }
    
    private fun downloadDataUrl(dataUrl: String, fileName: String) {
        try {
            // Everything before the first comma is the header: data:text/plain;base64,<payload> is
            // base64-decoded, and data:text/plain,a%20b yields the bytes of "a b".
            val commaIndex = dataUrl.indexOf(',')
            // Without a comma, nothing is written and nothing is shown.
            if (commaIndex < 0) return

            val encodedData = dataUrl.substring(commaIndex + 1)

            // Only a ";base64" data URL is base64; any other carries percent-encoded text
            val bytes = if (dataUrl.substring(0, commaIndex).endsWith(";base64", ignoreCase = true)) Base64.decode(encodedData, Base64.DEFAULT)
                else Uri.decode(encodedData).toByteArray(StandardCharsets.UTF_8)
            // Writes directly into the public Downloads folder, which on older Android versions
            // needs the write permission that hasDownloadPermission checks.
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = resolveInside(downloadsDir, fileName) ?: run {
                Log.e(TAG, "Invalid file name: $fileName")
                return
            }
            // An existing file with the same name is overwritten.
            FileOutputStream(file).use { it.write(bytes) }
            
            Toast.makeText(this, "Downloaded: $fileName", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading data URL", e)
        }
    }
    
    private fun startDownload() {
        try {
            // Reads the pending values, so it must run only after the download listener or the
            // permission result has filled them.
            val request = DownloadManager.Request(Uri.parse(pendingDownloadUrl))
            request.setMimeType(pendingDownloadMimetype)
            // Forwards the WebView's cookies for the URL, so a download behind a login uses the
            // same session.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(pendingDownloadUrl))
            request.addRequestHeader("User-Agent", pendingDownloadUserAgent)
            request.setDescription("Downloading file...")
            // The title, the destination and the toast all use the same guessed name.
            request.setTitle(guessFileName(pendingDownloadUrl, pendingDownloadContentDisposition, pendingDownloadMimetype))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                guessFileName(pendingDownloadUrl, pendingDownloadContentDisposition, pendingDownloadMimetype)
            )
            
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // The returned id is not kept; progress and completion show only in the system
            // notification.
            dm.enqueue(request)
            
            Toast.makeText(
                this,
                "Downloading: ${guessFileName(pendingDownloadUrl, pendingDownloadContentDisposition, pendingDownloadMimetype)}",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Log.e(TAG, "Download failed: ${e.message}", e)
        }
    }
    
    private fun resolveInside(baseDir: File, name: String): File? {
        // Canonical paths resolve .. and symbolic links before the prefix check. With base /cache,
        // sub/a.html gives /cache/sub/a.html and passes, while ../x gives /x and returns null.
        val base = baseDir.canonicalFile
        val target = File(base, name).canonicalFile
        // Requiring the separator after the base makes both the base itself and a sibling such as
        // /cache2 fail the test.
        return if (target.path.startsWith(base.path + File.separator)) target else null
    }
    
    private fun guessFileName(url: String, contentDisposition: String?, mimeType: String?): String {
        // URLUtil.guessFileName takes the name from Content-Disposition, otherwise from the URL
        // path, and may add an extension based on the MIME type.
        return URLUtil.guessFileName(url, contentDisposition, mimeType)
    }
    
    private fun openFilePicker() {
        // Without permission, the request is made and the callback stays pending;
        // onRequestPermissionsResult then calls this again or answers null.
        if (!hasStoragePermission()) {
            requestStoragePermission()
            return
        }
        
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // Empty entries are dropped before the type is chosen.
                val acceptTypes = mFileChooserParams?.acceptTypes.orEmpty().filter { it.isNotEmpty() }
                type = acceptTypes.singleOrNull() ?: "*/*"
                if (acceptTypes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
            }
            startActivityForResult(Intent.createChooser(intent, "Select File"), FILE_CHOOSER_REQUEST_CODE)
        } catch (e: Exception) {
            Log.e(TAG, "File chooser error", e)
            // If no chooser can start, the page is answered with null at once.
            mFilePathCallback?.onReceiveValue(null)
            mFilePathCallback = null
        }
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val clipData = data.clipData
                // A multi-item result arrives in clipData and a single one in data; either way the
                // page receives an array.
                val uris: Array<Uri>? = if (clipData != null) {
                    Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                } else {
                    data.dataString?.let { arrayOf(Uri.parse(it)) }
                }
                mFilePathCallback?.onReceiveValue(uris)
            } else {
                // A cancel or a result without data answers null, which releases the page's file
                // input.
                mFilePathCallback?.onReceiveValue(null)
            }
            // Cleared after every answer, so a stale callback is never used again.
            mFilePathCallback = null
        }
    }
    
    private fun hasStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later only READ_MEDIA_IMAGES is checked, although
            // requestStoragePermission asks for images, video and audio.
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    private fun hasDownloadPermission(): Boolean {
        // From Android 10 on, this returns true without checking any permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
               ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
    
    private fun requestStoragePermission() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            )
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        
        // The result arrives in onRequestPermissionsResult under STORAGE_PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(this, permissions, STORAGE_PERMISSION_REQUEST_CODE)
        Toast.makeText(this, "Storage permission is required to select files", Toast.LENGTH_SHORT).show()
    }
    
    private fun requestDownloadPermission() {
        // Answered under DOWNLOAD_PERMISSION_REQUEST_CODE, which resumes the pending download.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            DOWNLOAD_PERMISSION_REQUEST_CODE
        )
        Toast.makeText(this, "Storage permission is required to download files", Toast.LENGTH_SHORT).show()
    }
    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Counts as granted only when every requested permission was granted.
        val granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            // A grant reruns the picker with the saved params; a denial answers the page with
            // null.
            STORAGE_PERMISSION_REQUEST_CODE -> if (granted) openFilePicker() else {
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
            }
            DOWNLOAD_PERMISSION_REQUEST_CODE -> if (granted) {
                // The bridge's blob: and data: links are saved here, not by the DownloadManager
                if (pendingDownloadUrl.startsWith("blob:") || pendingDownloadUrl.startsWith("data:"))
                    // Pending blob: and data: URLs come from the bridge and go to the blob/data
                    // handler; every other URL goes to DownloadManager. A denial leaves the
                    // pending values unused.
                    handleBlobOrDataDownload(pendingDownloadUrl, "", pendingDownloadContentDisposition, "")
                else startDownload()
            }
            // All parked resources are granted together, or the whole request is denied.
            CAMERA_PERMISSION_REQUEST_CODE -> pendingPermissionRequest?.let { if (granted) it.grant(pendingPermissionResources) else it.deny() }
        }
    }
    
    /**
     * evaluateJavascript reports its result JSON-encoded: true arrives as the text true, while
     * false, undefined or a missing handler arrive as false or null and fall back to WebView
     * history after a 100 ms delay.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Let the page's SPA back handler run first
        // If JS returns true it consumed the back, do nothing
        // If JS returns false or null, we do WebView goBack
        webView.evaluateJavascript(
            "(typeof window._spaBack === 'function') ? window._spaBack() : false"
        ) { result ->
            when (result) {
                "true" -> { /* handled by JS SPA */ }
                else   -> {
                    // Short delay before falling back to WebView history
                    Handler(Looper.getMainLooper()).postDelayed({
                        // super.onBackPressed, the default back behavior that leaves the activity,
                        // runs only when the WebView has no history.
                        if (webView.canGoBack()) webView.goBack()
                        else super.onBackPressed()
                    }, 100)
                }
            }
        }
    }
    
    /**
     * An inner class, so it can read packageName and assets and set the activity's isEncrypted
     * flag.
     */
    inner class DecryptionHelper {
        /**
         * Null until initialize derives it, and set back to null on a package mismatch;
         * decryptPackage returns null whenever it is null.
         */
        private var secretKey: SecretKeySpec? = null
        private val ALGORITHM = "AES/GCM/NoPadding"
        /**
         * Package layout: the first 16 bytes are skipped, the next 12 are the GCM IV, and the rest
         * is ciphertext followed by the 128-bit tag.
         */
        private val SALT_LENGTH = 16
        private val IV_LENGTH = 12
        private val GCM_TAG_LENGTH = 128
        
        /**
         * Decides whether encryption is active. A config that parses as plain JSON turns it on
         * only when its encrypted key is true and its package, if present, matches; a config that
         * does not parse is treated as encrypted and checked after decryption.
         */
        fun initialize() {
            try {
                // Check if encryption is enabled via config
                val configBytes = loadAssetAsBytes("wevlo_config.json") ?: run {
                    Log.e(TAG, "wevlo_config.json not found")
                    return
                }
                // Try plaintext JSON first
                var plainCfg: JSONObject? = null
                try {
                    plainCfg = JSONObject(String(configBytes, StandardCharsets.UTF_8))
                } catch (_: Exception) {}
                if (plainCfg != null) {
                    val enc = plainCfg.optBoolean("encrypted", false)
                    // Returns before the key is derived, so isEncrypted stays false.
                    if (!enc) { Log.d(TAG, "Encryption disabled"); return }
                    // verify package anyway
                    val cfgPkg = plainCfg.optString("package", "")
                    // A mismatch also returns before the key exists, which leaves decryption off.
                    if (cfgPkg.isNotEmpty() && cfgPkg != packageName) {
                        Log.e(TAG, "Package name mismatch!")
                        Toast.makeText(this@MainActivity, "Package name mismatch!", Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                
                // The key is the 32-byte SHA-256 digest of the package name, which makes an
                // AES-256 key.
                val digest = MessageDigest.getInstance("SHA-256")
                val packageNameBytes = packageName.toByteArray(StandardCharsets.UTF_8)
                val hash = digest.digest(packageNameBytes)
                secretKey = SecretKeySpec(hash, "AES")
                
                // Encrypted config path
                if (plainCfg == null) {
                    // A config that is not plain JSON is decrypted with the new key so its package
                    // can be checked.
                    val decrypted = decryptPackage(configBytes)
                    if (decrypted != null) {
                        try {
                            val cfg = JSONObject(String(decrypted, StandardCharsets.UTF_8))
                            val cfgPkg = cfg.optString("package", "")
                            if (cfgPkg.isNotEmpty() && cfgPkg != packageName) {
                                Log.e(TAG, "Package name mismatch!")
                                Toast.makeText(this@MainActivity, "Package name mismatch!", Toast.LENGTH_SHORT).show()
                                // Clearing the key makes every later decryptPackage call return
                                // null.
                                secretKey = null
                                return
                            }
                        } catch (e: Exception) {
                            // A decrypted config that cannot be parsed is only logged, and
                            // encryption still turns on.
                            Log.w(TAG, "Could not verify decrypted config JSON", e)
                        }
                    } else {
                        // Decryption failed but config exists — try loading assets raw
                        Log.w(TAG, "Config decrypt failed — proceeding anyway")
                    }
                }
                
                // Reached with a key set, including when the config itself could not be decrypted.
                isEncrypted = true
                Log.d(TAG, "Decryption initialized successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize decryption", e)
            }
        }
        
        fun decryptPackage(encryptedPackage: ByteArray): ByteArray? {
            val key = secretKey ?: return null
            // Anything shorter than 28 bytes cannot hold the salt and the IV, and is rejected.
            if (encryptedPackage.size < SALT_LENGTH + IV_LENGTH) return null
            return try {
                // Example: a 100-byte package gives the IV from bytes 16 to 27 and 72 bytes of
                // ciphertext plus tag, which decrypt to 56 bytes once the 16-byte tag has been
                // checked.
                val iv = encryptedPackage.copyOfRange(SALT_LENGTH, SALT_LENGTH + IV_LENGTH)
                val ciphertextAndTag = encryptedPackage.copyOfRange(SALT_LENGTH + IV_LENGTH, encryptedPackage.size)
                // A new Cipher is made on every call, because shouldInterceptRequest can call this
                // from a background thread while the UI thread is loading pages.
                val cipher = Cipher.getInstance(ALGORITHM)
                val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
                cipher.init(Cipher.DECRYPT_MODE, key, spec)
                // GCM checks the tag before it returns; a wrong key or any changed byte throws,
                // and the catch turns that into null.
                cipher.doFinal(ciphertextAndTag)
            } catch (e: Exception) {
                Log.e(TAG, "Decryption error", e)
                null
            }
        }
        
        fun loadAssetAsBytes(assetPath: String): ByteArray? {
            try {
                // The path is relative to the assets root, with no leading slash; returning from
                // inside use still closes the stream.
                assets.open(assetPath).use { return it.readBytes() }
            } catch (e: Exception) {
            }
            // Every failure, whether a missing file or a read error, ends here as null.
            Log.e(TAG, "Asset not found: $assetPath")
            return null
        }
        
        fun loadAssetAsString(assetPath: String): String? {
            val bytes = loadAssetAsBytes(assetPath) ?: return null
            return String(bytes, StandardCharsets.UTF_8)
        }
        
        /**
         * Null when the asset is missing or will not decrypt; the decrypted bytes are read as
         * UTF-8.
         */
        fun loadEncryptedAsset(assetPath: String): String? {
            return try {
                val encryptedBytes = loadAssetAsBytes(assetPath) ?: run {
                    Log.e(TAG, "Asset not found: $assetPath")
                    return null
                }
                val decryptedBytes = decryptPackage(encryptedBytes) ?: run {
                    Log.e(TAG, "Decryption failed for: $assetPath")
                    return null
                }
                String(decryptedBytes, StandardCharsets.UTF_8)
            } catch (e: Exception) {
                Log.e(TAG, "Error loading encrypted asset: $assetPath", e)
                null
            }
        }
        
        /**
         * Same as loadEncryptedAsset, but keeps the raw bytes for content that is not text.
         */
        fun loadEncryptedBinaryAsset(assetPath: String): ByteArray? {
            return try {
                val encryptedBytes = loadAssetAsBytes(assetPath) ?: return null
                decryptPackage(encryptedBytes)
            } catch (e: Exception) {
                Log.e(TAG, "Error loading encrypted binary asset: $assetPath", e)
                null
            }
        }
        
        /**
         * Decrypts the .integrity asset and compares its package field with this app's package
         * name; only an exact match sets isIntegrityVerified, and nothing else acts on the result
         * here.
         */
        fun verifyIntegrity() {
            try {
                val integrityBytes = loadAssetAsBytes(".integrity") ?: run {
                    Log.e(TAG, "Integrity file not found")
                    return
                }
                val decrypted = decryptPackage(integrityBytes) ?: run {
                    Log.e(TAG, "Failed to decrypt integrity data")
                    return
                }
                val json = JSONObject(String(decrypted, StandardCharsets.UTF_8))
                val storedPackage = json.optString("package", "")
                if (storedPackage == packageName) {
                    isIntegrityVerified = true
                    Log.d(TAG, "Integrity verification passed")
                } else {
                    Log.e(TAG, "Integrity verification failed")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Integrity verification error", e)
            }
        }
    }
    
    inner class DownloadJSInterface {
        /**
         * Called by the injected createElement hook with the link's href and download name; the
         * name is wrapped in a Content-Disposition header so that guessFileName later returns it.
         */
        @JavascriptInterface
        fun downloadBlob(blobUrl: String, fileName: String) {
            val contentDisposition = "attachment; filename=\"$fileName\""
            // On Android 9 and earlier without write permission, the link is parked and then
            // resumed from onRequestPermissionsResult.
            if (!hasDownloadPermission()) {
                pendingDownloadUrl = blobUrl
                pendingDownloadMimetype = "application/octet-stream"
                pendingDownloadContentDisposition = contentDisposition
                requestDownloadPermission()
                return
            }
            runOnUiThread {
                // A blob: URL carries no data: the page fetches it, as for the download listener
                if (blobUrl.startsWith("blob:")) handleBlobOrDataDownload(blobUrl, "", contentDisposition, "")
                else downloadDataUrl(blobUrl, fileName)
            }
        }

        // Called from page JavaScript to open another asset page
        @JavascriptInterface
        fun navigateTo(pageName: String) {
            runOnUiThread {
                // Without encryption, the page is loaded as an asset URL after a path check.
                if (!isEncrypted) {
                    // Keep the page inside the assets: "../" would reach the app's own files
                    resolveInside(File("/android_asset"), Uri.decode(pageName)) ?: run {
                        // resolveInside serves only as a check against a notional /android_asset
                        // root, run on the decoded name: a/b.html passes, while ../x.html and its
                        // %2E%2E spelling resolve outside and are refused.
                        Log.e(TAG, "navigateTo: invalid page $pageName"); return@runOnUiThread
                    }
                    // The original, undecoded name goes into the URL.
                    webView.loadUrl("file:///android_asset/$pageName")
                    return@runOnUiThread
                }
                // With encryption, the page is decrypted and loaded with its asset path as the
                // history URL, as in shouldOverrideUrlLoading.
                val encryptedBytes = decryptionHelper.loadAssetAsBytes(pageName) ?: run {
                    Log.e(TAG, "navigateTo: not found $pageName"); return@runOnUiThread
                }
                val decrypted = decryptionHelper.decryptPackage(encryptedBytes) ?: run {
                    Log.e(TAG, "navigateTo: decrypt failed $pageName"); return@runOnUiThread
                }
                val html = String(decrypted, StandardCharsets.UTF_8)
                webView.loadDataWithBaseURL(
                    "file:///android_asset/",
                    html, "text/html", "UTF-8", "file:///android_asset/$pageName"
                )
            }
        }

        /**
         * Receives a data URL from the blob fetch script and writes its decoded bytes to Downloads
         * under fileName.
         */
        @JavascriptInterface
        fun saveBase64(base64Data: String, fileName: String) {
            runOnUiThread {
                // If fileName is "_nav", treat as navigation request
                if (fileName == "_nav") {
                    // The _nav name turns the call into navigation: base64Data then holds an asset
                    // URL, which is decrypted into the cache and opened.
                    loadEncryptedFileUrl(base64Data)
                    return@runOnUiThread
                }
                try {
                    // Keeps what follows the first comma; text without a comma is decoded whole.
                    val base64Content = base64Data.substringAfter(",")
                    // Invalid base64 throws IllegalArgumentException, which is caught below, and
                    // nothing is written.
                    val bytes = Base64.decode(base64Content, Base64.DEFAULT)
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    // Names that would leave the Downloads folder are refused.
                    val file = resolveInside(downloadsDir, fileName) ?: run {
                        Log.e(TAG, "Invalid file name: $fileName")
                        return@runOnUiThread
                    }
                    FileOutputStream(file).use { it.write(bytes) }
                    Log.d(TAG, "File saved: $fileName")
                    Toast.makeText(this@MainActivity, "Downloaded: $fileName", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Log.e(TAG, "Download error", e)
                }
            }
        }
    }
}
