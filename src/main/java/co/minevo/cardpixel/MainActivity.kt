/*
 * Hosts a single full-screen WebView that runs the web app, and connects it to native features
 * such as Google authorization, file picking, pull-to-refresh, back handling and system-bar
 * theming. onCreate builds the view tree in code and registers the WebView clients. It then loads
 * the start page, while a custom splash covers the screen until the first load ends, fails, passes
 * 85% or five seconds go by. Results flow back to the page through evaluateJavascript, which
 * dispatches window CustomEvents for the drive token and for native status changes. Flags shared
 * between the clients coordinate the splash, the error overlay and the progress bar.
 */
package co.minevo.cardpixel

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import org.json.JSONObject

/**
 * Activity-scoped state lives in the fields below; the WebView callbacks and the public helpers
 * all run their UI work on the main thread.
 */
class MainActivity : AppCompatActivity() {

  /**
   * Late-initialized in onCreate; public helpers check isInitialized because they may run before
   * onCreate has assigned these views.
   */
  private lateinit var webView: WebView
  private lateinit var swipeRefresh: SwipeRefreshLayout
  private lateinit var topProgressBar: ProgressBar
  private lateinit var rootContainer: FrameLayout
  private lateinit var errorOverlay: LinearLayout
  private lateinit var splashOverlay: LinearLayout
  /**
   * Assigned inside buildErrorOverlay rather than in onCreate, so that builder must run before any
   * main-frame error can be reported.
   */
  private lateinit var errorDetailText: TextView

  /**
   * Callback of the file chooser that is currently pending; at most one is held, and it is cleared
   * before being answered so it is never invoked twice.
   */
  private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
  private var exitToast: Toast? = null
  /**
   * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
   * finishes the activity.
   */
  private var lastBackPressedMs: Long = 0L
  /**
   * Set by a main-frame load error and cleared only by a refresh or a retry, so that the
   * onPageFinished that follows an error does not hide the error overlay.
   */
  private var mainFrameHadError = false
  /**
   * One-way flag: once true, the splash is never shown again and onProgressChanged starts driving
   * the top progress bar.
   */
  private var splashDismissed = false
  /**
   * Posts the five-second splash timeout; onDestroy clears all of its pending callbacks.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  companion object {
    private const val START_URL = "https://app-host.example"
  }

  /**
   * Receives the consent screen launched from requestGoogleAccessToken; every path ends in exactly
   * one sendDriveToken call.
   */
  private val googleAuthLauncher = registerForActivityResult(
    ActivityResultContracts.StartIntentSenderForResult(),
  ) { result ->
    if (result.resultCode != RESULT_OK) {
      // A cancelled or non-OK result is reported to the page as an error payload with no token.
      sendDriveToken(null, "구글 로그인이 취소됐어요.")
      return@registerForActivityResult
    }
    try {
      // Parses the consent result from the returned intent; any exception from parsing or delivery
      // becomes a generic failure event.
      val authorizationResult =
        Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(result.data)
      deliverAuthorization(authorizationResult)
    } catch (e: Exception) {
      sendDriveToken(null, "구글 로그인에 실패했어요.")
    }
  }

  /**
   * Asks for Google authorization for space-separated scopes and always answers through
   * sendDriveToken, either right away or after a consent screen.
   */
  fun requestGoogleAccessToken(scope: String) {
    // Splitting on runs of whitespace and dropping blanks turns " a  b " into exactly two Scope
    // objects; leading and doubled spaces yield no empty scopes.
    val requestedScopes = scope
      .split(Regex("\\s+"))
      .filter { it.isNotBlank() }
      .map { Scope(it) }
    val request = AuthorizationRequest.builder()
      .setRequestedScopes(requestedScopes)
      .build()
    Identity.getAuthorizationClient(this)
      .authorize(request)
      .addOnSuccessListener { authorizationResult ->
        val resolutionIntent = authorizationResult.pendingIntent
        // A resolution means the user still has to consent; the outcome then arrives in
        // googleAuthLauncher instead of here.
        if (authorizationResult.hasResolution() && resolutionIntent != null) {
          googleAuthLauncher.launch(IntentSenderRequest.Builder(resolutionIntent.intentSender).build())
        } else {
          // No consent needed, so the token is already available and is delivered at once.
          deliverAuthorization(authorizationResult)
        }
      }
      .addOnFailureListener {
        sendDriveToken(null, "구글 로그인에 실패했어요.")
      }
  }

  /**
   * A token is passed on only when at least one granted scope contains "drive.appdata"; any other
   * grant is reported as a permission error.
   */
  private fun deliverAuthorization(authorizationResult: AuthorizationResult) {
    if (authorizationResult.grantedScopes.any { it.contains("drive.appdata") }) {
      sendDriveToken(authorizationResult.accessToken, null)
    } else {
      sendDriveToken(null, "구글 드라이브 권한을 허용해야 저장할 수 있어요.")
    }
  }

  /**
   * Exactly one of token and error is used; a null error with a null token falls back to the
   * generic failure message.
   */
  private fun sendDriveToken(token: String?, error: String?) {
    val payload = JSONObject().apply {
      if (token != null) {
        put("accessToken", token)
        // The lifetime sent to the page is a fixed 3600 and is not read from the authorization
        // result.
        put("expiresIn", 3600)
      } else {
        put("error", error ?: "구글 로그인에 실패했어요.")
      }
    }
    // Marshals to the UI thread because evaluateJavascript must run there; the JSON object is
    // embedded as a literal in the event detail.
    runOnUiThread {
      if (::webView.isInitialized) {
        webView.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('cardpixel:drive-token', {detail: $payload}));",
          null,
        )
      }
    }
  }

  /**
   * Completes the WebView file-upload request started in onShowFileChooser.
   */
  private val fileChooserLauncher =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      val cb = fileUploadCallback ?: return@registerForActivityResult
      fileUploadCallback = null
      val data = result.data
      // A cancel or a missing intent is answered with null, which the WebView treats as no file
      // chosen.
      if (result.resultCode != RESULT_OK || data == null) {
        cb.onReceiveValue(null)
        return@registerForActivityResult
      }
      val uris = mutableListOf<Uri>()
      val clip = data.clipData
      // Multi-selection comes back in clipData; a single pick comes in data.data. Items without a
      // URI are skipped.
      if (clip != null) {
        for (i in 0 until clip.itemCount) {
          clip.getItemAt(i)?.uri?.let { uris.add(it) }
        }
      } else {
        data.data?.let { uris.add(it) }
      }
      // An empty list is sent as null rather than an empty array, the same as a cancel.
      cb.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    // 스플래시 API는 super보다 먼저 설치
    installSplashScreen()

    super.onCreate(savedInstanceState)
    // The dark/light choice is read once here and passed to every builder and to
    // applySystemBarTheme.
    val nightMode = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
    val isDark = nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES

    rootContainer = FrameLayout(this)
    webView = WebView(this)
    swipeRefresh = SwipeRefreshLayout(this).apply {
      setColorSchemeColors(Color.parseColor("#EA541E"))
      // 웹뷰가 맨 위에 있을 때만 당김 새로고침 동작
      setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 }
      setOnRefreshListener {
        // Clearing the error flag first lets the onPageFinished after a successful reload hide the
        // error overlay.
        mainFrameHadError = false
        webView.reload()
      }
      addView(
        webView,
        FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
        ),
      )
    }
    // Children are added in z-order: content, then progress bar, then error overlay, then splash
    // last so it covers everything.
    rootContainer.addView(
      swipeRefresh,
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      ),
    )
    topProgressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
      max = 100
      progress = 0
      visibility = View.GONE
      progressTintList = ColorStateList.valueOf(Color.parseColor("#EA541E"))
      progressBackgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
    }
    // A 3 dp strip pinned to the top edge, above the WebView.
    rootContainer.addView(
      topProgressBar,
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(3),
        Gravity.TOP,
      ),
    )
    errorOverlay = buildErrorOverlay(isDark).apply {
      visibility = View.GONE
    }
    rootContainer.addView(
      errorOverlay,
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      ),
    )

    // 자체 스플래시 오버레이 (브랜드 로고). 웹뷰 페이지 로드가 끝날 때(또는 5초 안전
    // 타임아웃) 자동으로 사라진다.
    splashOverlay = buildSplashOverlay(isDark)
    // Added last so the splash also covers the error overlay until dismissSplashSmoothly fades it.
    rootContainer.addView(
      splashOverlay,
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      ),
    )

    setContentView(rootContainer)
    applySystemBarTheme(isDark)

    // System-bar and keyboard insets become padding on the root, so the page shrinks above the
    // soft keyboard; returning CONSUMED stops children from applying them a second time.
    ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { v, insets ->
      val cap = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
      v.updatePadding(left = cap.left, top = cap.top, right = cap.right, bottom = cap.bottom)
      WindowInsetsCompat.CONSUMED
    }

    webView.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = true
      allowContentAccess = true
      cacheMode = WebSettings.LOAD_DEFAULT
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      // Appends an app marker and the build version to the default user agent so the page can
      // detect it runs inside this app.
      userAgentString = userAgentString + " CardPixelAndroid/${BuildConfig.VERSION_NAME}"
    }

    // window.CardPixelAndroid: 웹 JS가 네이티브 기능을 호출할 때 쓰는 브릿지.
    // 페이지를 불러오기 전에 등록해 둔다
    webView.addJavascriptInterface(CardPixelJsBridge(this), "CardPixelAndroid")

    // Downloads are handed to an external app through ACTION_VIEW; when nothing can open the URL,
    // a toast asks the user to use a browser.
    webView.setDownloadListener { url, _, _, _, _ ->
      if (!url.isNullOrBlank()) {
        try {
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
          Toast.makeText(this, "브라우저에서 다운로드 링크를 열어 주세요.", Toast.LENGTH_SHORT).show()
        }
      }
    }

    webView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest?,
      ): Boolean {
        // A missing request returns false, which lets the WebView load it itself.
        val url = request?.url ?: return false
        val host = url.host.orEmpty()
        val path = url.path.orEmpty()
        // Any path ending in .apk is opened externally; if no activity handles it, false lets the
        // WebView try.
        if (path.endsWith(".apk", ignoreCase = true)) {
          return try {
            startActivity(Intent(Intent.ACTION_VIEW, url))
            true
          } catch (e: Exception) {
            false
          }
        }
        // isHostInDomain matches the domain itself or any subdomain: "api.supabase.co" passes,
        // "notsupabase.co" does not. Allowed hosts stay in the WebView; all others go to an
        // external app.
        val allowed = isHostInDomain(host, "app-host.example") ||
          isHostInDomain(host, "supabase.co") ||
          host == "127.0.0.1" || host == "localhost"
        if (allowed) return false
        return try {
          startActivity(Intent(Intent.ACTION_VIEW, url))
          true
        } catch (e: Exception) {
          false
        }
      }

      // Runs after errors too, so the overlay is hidden only when mainFrameHadError is still
      // false.
      override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        swipeRefresh.isRefreshing = false
        topProgressBar.visibility = View.GONE
        if (!mainFrameHadError) {
          errorOverlay.visibility = View.GONE
        }
        // 로드가 끝났으니 그동안 보여주던 자체 스플래시를 거둔다
        dismissSplashSmoothly()
      }

      override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest?,
        error: WebResourceError?,
      ) {
        super.onReceivedError(view, request, error)
        // Only main-frame failures show the overlay; failures of images, scripts and other
        // subresources are ignored.
        if (request?.isForMainFrame == true) {
          mainFrameHadError = true
          swipeRefresh.isRefreshing = false
          topProgressBar.visibility = View.GONE
          // Uses the WebView's error description when it is present and non-blank, otherwise a
          // generic network message.
          val err = error?.description?.toString()?.takeIf { it.isNotBlank() }
            ?: "네트워크 상태를 확인해 주세요."
          errorDetailText.text = "연결에 실패했습니다 ($err)"
          errorOverlay.visibility = View.VISIBLE
          // 오류가 났어도 스플래시를 영원히 붙잡아두지 않는다(오류 화면을 가리면 안 됨)
          dismissSplashSmoothly()
        }
      }
    }

    webView.webChromeClient = object : WebChromeClient() {
      override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // While the splash is up, the bar stays hidden; reaching 85% dismisses the splash early
        // and skips the bar for this call.
        if (!splashDismissed) {
          // 아직 자체 스플래시가 떠 있는 동안엔 주황 로딩 바 대신 스플래시가 가린다.
          // 그래도 페이지가 충분히 로드되면 스플래시를 미리 거둬 자연스럽게 전환한다.
          if (newProgress >= 85) dismissSplashSmoothly()
          return
        }
        // The bar is visible only for 1 to 99, so 0 and 100 both hide it.
        if (newProgress in 1..99) {
          topProgressBar.visibility = View.VISIBLE
          topProgressBar.progress = newProgress
        } else {
          topProgressBar.visibility = View.GONE
        }
      }

      override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
      ): Boolean {
        // A chooser that is still pending is answered with null first, so the WebView is not left
        // waiting on it.
        fileUploadCallback?.onReceiveValue(null)
        fileUploadCallback = filePathCallback
        val allowMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        // Null params fall back to accepting all types; blank entries are removed.
        val accept = fileChooserParams?.acceptTypes?.filter { it.isNotBlank() }?.toTypedArray()
          ?: arrayOf("*/*")
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = if (accept.size == 1 && accept[0].contains("/")) accept[0] else "*/*"
          if (accept.isNotEmpty() && !(accept.size == 1 && accept[0] == "*/*")) {
            putExtra(Intent.EXTRA_MIME_TYPES, accept)
          }
          putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        }
        return try {
          fileChooserLauncher.launch(Intent.createChooser(intent, "파일 선택"))
          true
        } catch (e: Exception) {
          // If the chooser cannot start, the callback is dropped and false tells the WebView no
          // chooser is showing.
          fileUploadCallback = null
          false
        }
      }
    }

    // 발송 배치가 끝날 때마다 웹에 상태 변경을 알린다
    WebhookDispatcher.onDispatchComplete = {
      notifyWebNativeStateChanged()
    }

    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        // Order: the error overlay exits first, then the page's own handler, then WebView history,
        // and the double-press exit comes last.
        override fun handleOnBackPressed() {
          // 오류 화면이 떠 있으면 곧바로 종료 확인으로 넘어간다
          if (errorOverlay.visibility == View.VISIBLE) {
            handleDoubleBackExit()
            return
          }
          // 웹 쪽에서 열린 모달/시트를 먼저 처리하도록 양보
          webView.evaluateJavascript(
            "(function(){try{return window.__cardPixelHandleBack ? window.__cardPixelHandleBack() : 'pass';}catch(e){return 'pass';}})();",
          ) { value ->
            val result = value?.trim('"') ?: "pass"
            // The script's return arrives JSON-quoted, hence the trim; only "handled" consumes the
            // press, and null or any other value falls through.
            if (result == "handled") return@evaluateJavascript
            if (webView.canGoBack()) {
              webView.goBack()
            } else {
              handleDoubleBackExit()
            }
          }
        }
      },
    )

    // 안전장치: 네트워크가 아주 느리거나 끊겨 onPageFinished/onReceivedError가 모두
    // 지연되더라도 스플래시를 5초 안에는 반드시 거둬 화면이 영원히 가리지 않도록 한다
    mainHandler.postDelayed({ dismissSplashSmoothly() }, 5_000L)

    webView.loadUrl(START_URL)
  }

  /**
   * For example, a press at 10000 ms shows the toast, a press at 11500 ms finishes the activity,
   * and a press at 12500 ms would show the toast again and restart the window.
   */
  private fun handleDoubleBackExit() {
    val now = System.currentTimeMillis()
    if (now - lastBackPressedMs < 2000L) {
      exitToast?.cancel()
      finish()
    } else {
      lastBackPressedMs = now
      exitToast?.cancel()
      exitToast = Toast.makeText(
        this,
        "뒤로가기를 한 번 더 누르면 앱이 종료됩니다",
        Toast.LENGTH_SHORT,
      )
      exitToast?.show()
    }
  }

  /**
   * 앱 시작 직후 보여주는 자체 스플래시를 부드럽게 페이드아웃하며 제거한다.
   * 이미 내려갔으면 아무 일도 안 한다.
   */
  private fun dismissSplashSmoothly() {
    // Guards against the several triggers (finish, error, 85% progress, five-second timer); only
    // the first one starts the fade.
    if (splashDismissed) return
    splashDismissed = true
    splashOverlay
      .animate()
      .alpha(0f)
      .setDuration(240L)
      .withEndAction {
        // Hidden only after the 240 ms fade ends, so the overlay keeps catching touches until
        // then.
        splashOverlay.visibility = View.GONE
      }
      .start()
  }

  private fun buildSplashOverlay(isDark: Boolean): LinearLayout {
    // These three colors also appear in buildErrorOverlay, and the background color in
    // applySystemBarTheme; they need to stay identical so the overlays blend with the system bars.
    val bgColor = if (isDark) "#131417" else "#ECEAE4"
    val titleColor = if (isDark) "#F4F2EC" else "#1E2024"
    val sublineColor = if (isDark) "#8E929C" else "#6B6A65"
    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setBackgroundColor(Color.parseColor(bgColor))
      setPadding(dp(32), dp(32), dp(32), dp(32))
      addView(
        ImageView(context).apply {
          setImageResource(R.mipmap.ic_launcher)
          layoutParams = LinearLayout.LayoutParams(dp(84), dp(84)).apply {
            bottomMargin = dp(18)
          }
        },
      )
      addView(
        TextView(context).apply {
          text = getString(R.string.app_name)
          setTextColor(Color.parseColor(titleColor))
          setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
          setTypeface(Typeface.DEFAULT_BOLD)
          gravity = Gravity.CENTER
        },
      )
      addView(
        TextView(context).apply {
          text = "결제할 때마다 가장 유리한 카드"
          setTextColor(Color.parseColor(sublineColor))
          setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
          gravity = Gravity.CENTER
          layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
          ).apply {
            topMargin = dp(6)
            bottomMargin = dp(24)
          }
        },
      )
      // 로딩 중임을 은은하게 알리는 인디케이터(브랜드 주황)
      addView(
        ProgressBar(context).apply {
          isIndeterminate = true
          indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#EA541E"))
          layoutParams = LinearLayout.LayoutParams(dp(26), dp(26))
        },
      )
    }
  }

  /**
   * Built hidden; onReceivedError shows it, and the retry button or a successful refresh hides it.
   */
  private fun buildErrorOverlay(isDark: Boolean): LinearLayout {
    val bgColor = if (isDark) "#131417" else "#ECEAE4"
    val titleColor = if (isDark) "#F4F2EC" else "#1E2024"
    val sublineColor = if (isDark) "#8E929C" else "#6B6A65"
    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setBackgroundColor(Color.parseColor(bgColor))
      setPadding(dp(32), dp(32), dp(32), dp(32))
      addView(
        ImageView(context).apply {
          setImageResource(R.mipmap.ic_launcher)
          alpha = 0.7f
          layoutParams = LinearLayout.LayoutParams(dp(64), dp(64)).apply {
            bottomMargin = dp(16)
          }
        },
      )
      addView(
        TextView(context).apply {
          text = "네트워크 연결을 확인해 주세요"
          setTextColor(Color.parseColor(titleColor))
          setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
          setTypeface(Typeface.DEFAULT_BOLD)
          gravity = Gravity.CENTER
        },
      )
      addView(
        TextView(context).apply {
          text = "일시적으로 서버에 연결할 수 없습니다."
          setTextColor(Color.parseColor(sublineColor))
          setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
          gravity = Gravity.CENTER
          // Stores this TextView in the activity field so onReceivedError can replace its text
          // with the failure detail.
          errorDetailText = this
          layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
          ).apply {
            topMargin = dp(8)
            bottomMargin = dp(22)
          }
        },
      )
      val btnBg = GradientDrawable().apply {
        setColor(Color.parseColor("#EA541E"))
        cornerRadius = dp(12).toFloat()
      }
      addView(
        Button(context).apply {
          text = "다시 시도"
          setTextColor(Color.WHITE)
          setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
          setTypeface(Typeface.DEFAULT_BOLD)
          background = btnBg
          isAllCaps = false
          setPadding(dp(28), dp(12), dp(28), dp(12))
          // Retries the WebView's current URL, falling back to the start URL when none was
          // recorded.
          setOnClickListener {
            mainFrameHadError = false
            errorOverlay.visibility = View.GONE
            webView.loadUrl(webView.url ?: START_URL)
          }
        },
      )
    }
  }

  /**
   * 상태바/네비게이션바 색을 앱 테마에 맞춘다. rootContainer 배경도 같은 색으로 칠한다.
   */
  fun applySystemBarTheme(isDark: Boolean) {
    // Posted to the UI thread because window and view calls must run there; the root background is
    // set only once it exists.
    runOnUiThread {
      val bg = Color.parseColor(if (isDark) "#131417" else "#ECEAE4")
      if (::rootContainer.isInitialized) {
        rootContainer.setBackgroundColor(bg)
      }
      window.statusBarColor = bg
      window.navigationBarColor = bg
      val controller = WindowCompat.getInsetsController(window, window.decorView)
      // Light backgrounds need dark system-bar icons, so the flags are the inverse of isDark.
      controller.isAppearanceLightStatusBars = !isDark
      controller.isAppearanceLightNavigationBars = !isDark
    }
  }

  /** 당김 새로고침 활성화 여부를 설정한다 */
  fun setPullToRefreshEnabled(enabled: Boolean) {
    runOnUiThread {
      // The isInitialized check makes this a no-op if it is called before onCreate has created the
      // layout.
      if (::swipeRefresh.isInitialized) {
        swipeRefresh.isEnabled = enabled
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // 화면으로 돌아올 때마다 웹에 네이티브 상태 변경을 알린다
    notifyWebNativeStateChanged()
  }

  override fun onDestroy() {
    // Cancels the pending five-second splash timeout so it cannot touch views after destruction.
    mainHandler.removeCallbacksAndMessages(null)
    // Clearing the lambda drops the reference it captures to this activity, so later dispatch
    // batches no longer notify it.
    WebhookDispatcher.onDispatchComplete = null
    super.onDestroy()
  }

  /**
   * 웹뷰에 네이티브 상태가 바뀌었음을 알리는 커스텀 이벤트를 보낸다.
   */
  fun notifyWebNativeStateChanged() {
    // Sends an event with no detail; the page has to query any state it needs on its own.
    runOnUiThread {
      if (::webView.isInitialized) {
        webView.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('cardpixel:android-status-changed'));",
          null,
        )
      }
    }
  }

  /**
   * The dot prefix prevents lookalike hosts from matching; the comparison ignores case.
   */
  private fun isHostInDomain(host: String, domain: String): Boolean =
    host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true)

  /**
   * Converts dp to pixels and truncates: at density 1.5, dp(3) is 4.5 and becomes 4 px.
   */
  private fun dp(v: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
