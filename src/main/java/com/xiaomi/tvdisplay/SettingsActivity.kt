/*
 * Shows device name, device code, last heartbeat time and app version, all read from the
 * application singleton and its preferences, and fills a scrolling log view from a logcat dump
 * taken on a background thread. Everything is wired up in onCreate. The log thread hands its
 * result back through runOnUiThread, so views are only changed on the main thread. All three
 * buttons clear the task cache through TaskCacheManager. Refresh and factory reset also close the
 * screen, and reset additionally removes the stored device identity.
 */
package com.xiaomi.tvdisplay

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.readText

/**
 * 系统设置页面
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val tvDeviceName = findViewById<TextView>(R.id.tv_device_name)
        val tvDeviceCode = findViewById<TextView>(R.id.tv_device_code)
        val tvLastHeartbeat = findViewById<TextView>(R.id.tv_last_heartbeat)
        val tvAppVersion = findViewById<TextView>(R.id.tv_app_version)
        val btnRefresh = findViewById<Button>(R.id.btn_refresh)
        val btnClearCache = findViewById<Button>(R.id.btn_clear_cache)
        val btnClearActivation = findViewById<Button>(R.id.btn_clear_activation)
        val tvLog = findViewById<TextView>(R.id.tv_log)

        val app = TVDisplayApplication.instance

        // 设备信息
        tvDeviceName.text = "设备名称：${app.getDeviceName()}"
        tvDeviceCode.text = "设备编码：${app.getDeviceCode()}"

        // 最后心跳
        val lastHeartbeatTime = app.sharedPreferences.getLong("last_heartbeat_time", 0)
        // A missing key reads as the default 0, so only a positive stored epoch-millis value is
        // formatted; 0 shows the unknown text.
        if (lastHeartbeatTime > 0) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            tvLastHeartbeat.text = "最后心跳：${dateFormat.format(Date(lastHeartbeatTime))}"
        } else {
            tvLastHeartbeat.text = "最后心跳：未知"
        }

        // APP版本
        try {
            tvAppVersion.text = "APP版本：v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        } catch (e: Exception) {
            tvAppVersion.text = "APP版本：未知"
        }

        // 实时日志（直接展示应用相关日志）
        tvLog.movementMethod = ScrollingMovementMethod()
        Thread {
            try {
                // The logcat flag -d dumps the buffer and exits instead of streaming, -t 100 keeps
                // only the last 100 lines, and -s silences every tag except the four listed.
                val process = Runtime.getRuntime().exec(
                    arrayOf("logcat", "-d", "-t", "100", "-s", "DisplayActivity:*", "ApiClient:*", "TVDisplayApp:*", "CacheManager:*")
                )
                // readText blocks until logcat closes its output, so the whole dump is collected
                // before the process is destroyed.
                val logText = process.inputStream.bufferedReader().use { it.readText() }.trim()
                process.destroy()
                runOnUiThread {
                    if (logText.isNotEmpty()) {
                        tvLog.text = logText
                        // The terminal-style colour is set only when logs exist; the empty and
                        // failure texts keep the layout's colour.
                        tvLog.setTextColor(0xFFA7F3D0.toInt()) // 浅绿色，像终端日志
                    } else {
                        tvLog.text = "暂无相关日志"
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    tvLog.text = "日志读取失败: ${e.message}"
                }
            }
        }.start()

        // 刷新任务
        btnRefresh.setOnClickListener {
            Toast.makeText(this, "正在刷新任务...", Toast.LENGTH_SHORT).show()
            TaskCacheManager.clearTasks()
            finish()
        }

        // 清除缓存
        btnClearCache.setOnClickListener {
            TaskCacheManager.clearTasks()
            Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show()
        }

        // 恢复出厂状态
        btnClearActivation.setOnClickListener {
            TaskCacheManager.clearTasks()
            // Removing device_code makes isActivated return false afterwards.
            app.clearDeviceInfo()
            Toast.makeText(this, "设备已恢复出厂状态", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
