/*
 * Runs the device activation screen: it reads an activation code, sends it to the server through
 * ApiClient.activate, stores the returned device info in the application, and then opens
 * DisplayActivity. A request can start in two ways, automatically when the input reaches six
 * characters or when the button is tapped. The isActivating flag and a single timeout Runnable on
 * the main-thread handler stop a request from hanging the screen. Server callbacks are moved onto
 * the UI thread and ignored once the activity is finishing or destroyed. The activation wallpaper
 * is fetched from the system config separately from activation.
 */
package com.xiaomi.tvdisplay

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide

/**
 * 设备激活界面
 * 用户输入激活码，应用连接服务器进行激活
 */
class ActivationActivity : AppCompatActivity() {

    /**
     * These views are bound only after the layout loads successfully; the fallback path returns
     * before binding, so nothing else in onCreate touches them uninitialized.
     */
    private lateinit var etActivationCode: EditText
    private lateinit var btnActivate: Button
    private lateinit var tvStatus: TextView
    private lateinit var ivWallpaper: ImageView

    /**
     * Bound to the main looper, so the timeout and the delayed navigation run on the UI thread.
     * onDestroy clears every pending callback on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stops the text watcher from starting a second request while one is pending. Every failure,
     * timeout and exception path sets it back to false so that a new six-character entry can
     * trigger activation again.
     */
    private var isActivating = false
    // 激活超时Runnable，用于取消
    private var activationTimeoutRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_activation)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load layout", e)
            // 兜底：显示错误信息
            val fallback = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                val tv = TextView(this@ActivationActivity).apply {
                    text = "界面加载失败，请联系管理员"
                    textSize = 24f
                    setTextColor(android.graphics.Color.WHITE)
                }
                addView(tv)
            }
            setContentView(fallback)
            return
        }

        etActivationCode = findViewById(R.id.et_activation_code)
        btnActivate = findViewById(R.id.btn_activate)
        tvStatus = findViewById(R.id.tv_status)
        ivWallpaper = findViewById(R.id.iv_wallpaper)

        // 加载激活界面壁纸
        loadActivationWallpaper()

        // 如果已经激活，直接跳转
        if (TVDisplayApplication.instance.isActivated()) {
            // This check runs after the wallpaper request has started, so that callback may arrive
            // after finish(); it checks isFinishing and drops the result.
            startDisplayActivity()
            finish()
            return
        }

        // 监听输入框文本变化，自动激活
        etActivationCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable counts as length 0, which keeps the button disabled.
                val length = s?.length ?: 0
                // 更新按钮状态
                btnActivate.isEnabled = length == 6 && !isActivating
                // 输入满6位自动激活
                if (length == 6 && !isActivating) {
                    // Trimming happens after the length check, so the code sent can be shorter
                    // than six. For example, "12345 " has length 6, passes the check and sends
                    // "12345".
                    val code = s.toString().trim()
                    isActivating = true
                    tvStatus.text = "正在激活..."
                    btnActivate.isEnabled = false
                    activateDevice(code)
                }
            }
        })

        // 激活按钮点击事件
        btnActivate.setOnClickListener {
            val code = etActivationCode.text.toString().trim()
            // The trimmed length must be at least 6. The text watcher enables the button only at
            // exactly six characters, so in practice a tap sends a code of that length.
            if (code.length < 6) {
                Toast.makeText(this, "请输入至少6位激活码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            isActivating = true
            tvStatus.text = "正在激活..."
            btnActivate.isEnabled = false
            activateDevice(code)
        }
    }

    private fun activateDevice(code: String) {
        val baseUrl = TVDisplayApplication.instance.apiBaseUrl
        Log.d(TAG, "尝试激活: server=$baseUrl")
        tvStatus.text = "正在连接 $baseUrl ..."

        // 设置激活超时，防止API无响应导致永久卡住
        cancelActivationTimeout()
        // The timeout acts only while isActivating is still true. The error message shows the base
        // URL captured when the request began.
        activationTimeoutRunnable = Runnable {
            Log.w(TAG, "激活请求超时 (${ACTIVATION_TIMEOUT_MS}ms)")
            if (isActivating) {
                tvStatus.text = "连接超时，请检查网络后重试\n($baseUrl)"
                btnActivate.isEnabled = true
                isActivating = false
                Toast.makeText(this, "连接超时，请检查网络", Toast.LENGTH_LONG).show()
            }
        }
        handler.postDelayed(activationTimeoutRunnable!!, ACTIVATION_TIMEOUT_MS)

        // The callback cancels the timeout first, so a reply within 15000 ms suppresses the
        // timeout message. A reply that arrives after the timeout is still processed below.
        ApiClient.activate(code) { response ->
            // 整个回调用try-catch包裹，防止任何异常导致闪退
            try {
                runOnUiThread {
                    // 取消超时定时器（在主线程，与设置它的线程相同）
                    cancelActivationTimeout()
                    // Activity已销毁则不处理
                    if (isFinishing || isDestroyed) return@runOnUiThread

                    try {
                        when {
                            // A null response is treated as a network failure, and the server
                            // address is shown to help diagnose it.
                            response == null -> {
                                // 网络错误 - 显示服务器地址供调试
                                tvStatus.text = "网络错误，无法连接服务器\n$baseUrl"
                                btnActivate.isEnabled = true
                                isActivating = false
                                Toast.makeText(this, "网络请求失败：$baseUrl", Toast.LENGTH_LONG).show()
                            }
                            // Success requires code 0 and non-null data. A code of 0 with null
                            // data falls through to the failure branch and shows msg.
                            response.code == 0 && response.data != null -> {
                                val data = response.data
                                // 安全访问字段
                                val dc = data.deviceCode
                                // deviceCode is declared non-null, but Gson fills fields by
                                // reflection and can leave it null when the JSON omits it.
                                // isNullOrEmpty therefore guards against both null and "".
                                if (dc.isNullOrEmpty()) {
                                    tvStatus.text = "激活返回数据异常，请联系管理员"
                                    btnActivate.isEnabled = true
                                    isActivating = false
                                    Log.e(TAG, "激活成功但deviceCode为空: $response")
                                    return@runOnUiThread
                                }

                                // 保存设备信息
                                TVDisplayApplication.instance.saveDeviceInfo(
                                    dc,
                                    data.deviceId,
                                    data.deviceName ?: ""
                                )
                                tvStatus.text = "激活成功！正在启动..."
                                Toast.makeText(this, "激活成功！", Toast.LENGTH_SHORT).show()

                                // The 500 ms delay lets the success text show before navigating.
                                // Because the delay is posted on handler, onDestroy cancels it if
                                // the activity goes away first.
                                handler.postDelayed({
                                    try {
                                        startDisplayActivity()
                                        finish()
                                    } catch (e: Exception) {
                                        Log.e(TAG, "跳转DisplayActivity失败", e)
                                        tvStatus.text = "启动失败：${e.message}"
                                        btnActivate.isEnabled = true
                                        isActivating = false
                                    }
                                }, 500)
                            }
                            else -> {
                                // Covers any non-zero code and the case of code 0 without data.
                                tvStatus.text = "激活失败：${response.msg}"
                                btnActivate.isEnabled = true
                                isActivating = false
                                Toast.makeText(
                                    this,
                                    response.msg,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } catch (e: Exception) {
                        // Resets the button and flag so the user can retry after an exception in
                        // UI handling.
                        Log.e(TAG, "激活回调UI处理异常", e)
                        try {
                            tvStatus.text = "处理异常：${e.message}"
                            btnActivate.isEnabled = true
                            isActivating = false
                        } catch (_: Exception) {}
                    }
                }
            } catch (e: Exception) {
                // Catches failures thrown while posting to the UI thread; these are only logged.
                Log.e(TAG, "激活回调异常（runOnUiThread外）", e)
            }
        }
    }

    /** 取消激活超时定时器 */
    private fun cancelActivationTimeout() {
        // The reference is cleared after removal, so a later cancel or reschedule never touches a
        // stale Runnable.
        activationTimeoutRunnable?.let {
            handler.removeCallbacks(it)
        }
        activationTimeoutRunnable = null
    }

    /**
     * Reads activationWallpaperUrl from the config data map. A missing, non-string or empty value
     * leaves the wallpaper view unchanged.
     */
    private fun loadActivationWallpaper() {
        ApiClient.getSystemConfig { config ->
            try {
                runOnUiThread {
                    try {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        val wallpaperUrl = config?.data?.get("activationWallpaperUrl") as? String
                        // A value that does not start with "http" (https included) is appended to
                        // the base URL with no separator added; for example, "/img/a.jpg" becomes
                        // base URL + "/img/a.jpg".
                        if (!wallpaperUrl.isNullOrEmpty()) {
                            // 如果是相对路径，拼完整URL
                            val fullUrl = if (wallpaperUrl.startsWith("http")) wallpaperUrl
                                else "${TVDisplayApplication.instance.apiBaseUrl}$wallpaperUrl"
                            // The same black drawable is shown while loading and when loading
                            // fails.
                            val placeholder = android.graphics.drawable.ColorDrawable(android.graphics.Color.BLACK)
                            Glide.with(this@ActivationActivity)
                                .load(fullUrl)
                                .centerCrop()
                                .placeholder(placeholder)
                                .error(placeholder)
                                .into(ivWallpaper)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "loadActivationWallpaper UI异常", e)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadActivationWallpaper 回调异常", e)
            }
        }
    }

    /**
     * Only starts the activity; each caller decides whether to finish this one.
     */
    private fun startDisplayActivity() {
        val intent = Intent(this, DisplayActivity::class.java)
        startActivity(intent)
    }

    /**
     * Cancels the timeout and removes everything still queued on handler, including the delayed
     * navigation.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelActivationTimeout()
        // 清理所有handler回调
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * TAG is used by every log call here. The timeout constant is the delay passed to postDelayed
     * for the activation timeout.
     */
    companion object {
        private const val TAG = "ActivationActivity"
        // 激活请求超时时间（毫秒）：15秒
        private const val ACTIVATION_TIMEOUT_MS = 15000L
    }
}
