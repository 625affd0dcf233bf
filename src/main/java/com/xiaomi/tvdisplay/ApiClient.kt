/*
 * Wraps one shared OkHttpClient and Gson instance to call the device backend, building each URL
 * from the base URL that the getter reads from the application instance on every call. The
 * asynchronous methods enqueue the request and report through a callback that runs on an OkHttp
 * worker thread. Network errors, empty bodies and parse errors reach the caller as null or false,
 * never as exceptions. The two heartbeat methods build the same body of device code, model, app
 * version and optional coordinates from appendLocation. syncHeartbeat sends that body but blocks
 * and parses the reply envelope by hand.
 */
package com.xiaomi.tvdisplay

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * HTTP客户端
 * 
 * 封装OkHttp，提供后端API的HTTP请求方法
 */
object ApiClient {

    private const val TAG = "ApiClient"

    /**
     * 获取API基础URL（从应用内部配置读取）
     */
    private val BASE_URL get() = TVDisplayApplication.instance.apiBaseUrl

    /**
     * 连接超时（秒）
     */
    private const val CONNECT_TIMEOUT = 10L

    /**
     * 读取超时（秒）
     */
    private const val READ_TIMEOUT = 30L

    /**
     * 写入超时（秒）
     */
    private const val WRITE_TIMEOUT = 30L

    /**
     * JSON媒体类型
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Gson实例
     */
    internal val gson = Gson()

    /**
     * OkHttpClient实例
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
        .build()

    // ==================== 公开API方法 ====================

    /**
     * 设备激活
     * POST /api/devices/activate
     */
    fun activate(activationCode: String, callback: (ApiResponse<ActivateResponseData>?) -> Unit) {
        // A one-key map, so Gson sends {"activation_code": "<code>"}.
        val body = mapOf("activation_code" to activationCode)
        val requestBody = gson.toJson(body).toRequestBody(JSON_MEDIA_TYPE)
        val path = "/api/devices/activate"
        val request = Request.Builder()
            .url("${BASE_URL}$path")
            .post(requestBody)
            .build()

        // enqueue returns at once; code in the callback runs later on an OkHttp thread, so callers
        // that touch UI must switch threads themselves.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "请求失败：$path", e)
                // Timeouts (10 s connect, 30 s read or write) end here too, and the caller gets
                // the same null as for an empty or unparseable body.
                callback(null)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response and its body stream on every path, including when
                // parsing throws.
                response.use { resp ->
                    try {
                        // The HTTP status is not checked, so a 4xx or 5xx reply with a JSON body
                        // is still parsed and passed on.
                        val bodyString = resp.body?.string()
                        if (bodyString != null) {
                            // The anonymous TypeToken subclass keeps the full generic type, so
                            // Gson builds data as ActivateResponseData rather than a generic map.
                            val type = object : TypeToken<ApiResponse<ActivateResponseData>>() {}.type
                            callback(gson.fromJson(bodyString, type))
                        } else {
                            Log.w(TAG, "响应体为空：$path")
                            callback(null)
                        }
                    } catch (e: Exception) {
                        // A malformed body makes fromJson throw and is reported as null.
                        Log.e(TAG, "解析响应失败：$path", e)
                        callback(null)
                    }
                }
            }
        })
    }

    /**
     * 发送心跳
     * POST /api/devices/heartbeat
     * 可选附带 latitude/longitude 参数
     */
    fun heartbeat(deviceCode: String, callback: (ApiResponse<HeartbeatResponseData>?) -> Unit) {
        // Starts with the device code alone; the model, app_version and location keys are added
        // only when available, so the server may get just this one key.
        val body = mutableMapOf<String, Any>(
            "device_code" to deviceCode
        )
        // 收集设备型号
        val model = android.os.Build.MODEL
        // An empty model string is left out instead of sent.
        if (model.isNotEmpty()) body["model"] = model
        // 收集当前 APP 版本
        try {
            // Any exception here only drops app_version; the heartbeat is still sent.
            val appVersion = BuildConfig.VERSION_NAME
            if (appVersion.isNotEmpty()) body["app_version"] = appVersion
        } catch (_: Exception) {}

        // 附加位置信息
        appendLocation(body)

        // Serialized only after appendLocation has run, so the coordinates it adds are included.
        val requestBody = gson.toJson(body).toRequestBody(JSON_MEDIA_TYPE)
        val path = "/api/devices/heartbeat"
        val request = Request.Builder()
            .url("${BASE_URL}$path")
            .post(requestBody)
            .build()

        // Response handling is the same as in activate; only the target type for data differs.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "请求失败：$path", e)
                callback(null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    try {
                        val bodyString = resp.body?.string()
                        if (bodyString != null) {
                            val type = object : TypeToken<ApiResponse<HeartbeatResponseData>>() {}.type
                            callback(gson.fromJson(bodyString, type))
                        } else {
                            Log.w(TAG, "响应体为空：$path")
                            callback(null)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析响应失败：$path", e)
                        callback(null)
                    }
                }
            }
        })
    }

    /**
     * 上报设备状态
     * POST /api/devices/report_status?device_code={deviceCode}
     */
    fun reportStatus(
        deviceCode: String,
        statusData: Map<String, Any?>,
        callback: (ApiResponse<Any?>?) -> Unit
    ) {
        // Percent-escapes the code, so characters such as spaces or & cannot break the query
        // string.
        val encoded = android.net.Uri.encode(deviceCode)
        val path = "/api/devices/report_status?device_code=$encoded"
        // statusData is serialized as given; this method adds no keys of its own.
        val requestBody = gson.toJson(statusData).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("${BASE_URL}$path")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "请求失败：$path", e)
                callback(null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    try {
                        val bodyString = resp.body?.string()
                        if (bodyString != null) {
                            // With Any? as the data type, Gson uses its default mapping, so JSON
                            // objects become maps and numbers become Double.
                            val type = object : TypeToken<ApiResponse<Any?>>() {}.type
                            callback(gson.fromJson(bodyString, type))
                        } else {
                            Log.w(TAG, "响应体为空：$path")
                            callback(null)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析响应失败：$path", e)
                        callback(null)
                    }
                }
            }
        })
    }

    /**
     * 上传截图
     * POST /api/devices/screenshot/{device_code}/upload
     */
    fun uploadScreenshot(
        deviceCode: String,
        screenshotFile: File,
        callback: (Boolean) -> Unit
    ) {
        val url = "${BASE_URL}/api/devices/screenshot/$deviceCode/upload"

        // One multipart field named screenshot carries the file under its own name, labelled PNG
        // whatever its contents. asRequestBody reads the file when the request is written, so the
        // file must still exist then.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "screenshot",
                screenshotFile.name,
                screenshotFile.asRequestBody("image/png".toMediaType())
            )
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "[uploadScreenshot] 上传失败", e)
                callback(false)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val bodyStr = try { resp.body?.string() } catch (_: Exception) { null }
                    // Needs a 2xx status and the exact text "code":0 in the body. Example: 200
                    // with {"code":0,"msg":"ok"} gives true, while 200 with {"code": 0} (space
                    // after the colon) gives false.
                    val success = resp.isSuccessful && bodyStr != null && bodyStr.contains("\"code\":0")
                    if (!success) {
                        // Logs the status and raw body (null if reading it failed) to help
                        // diagnose a false result.
                        Log.w(TAG, "[uploadScreenshot] 上传响应异常: ${resp.code}, body=$bodyStr")
                    }
                    callback(success)
                }
            }
        })
    }

    /**
     * 上报崩溃日志
     * POST /api/device/crash-report
     */
    fun reportCrash(crashJson: String, callback: (Boolean) -> Unit) {
        // Everything is inside the try, so a crashJson that is not a JSON object yields
        // callback(false) rather than an exception to the caller.
        try {
            // Copies the top-level keys into a LinkedHashMap in the order org.json iterates them.
            val linkedMap = org.json.JSONObject(crashJson).let { json ->
                val map = linkedMapOf<String, Any>()
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    map[key] = json.get(key)
                }
                // device_code 由 Application 单例提供
                map["device_code"] = TVDisplayApplication.instance.getDeviceCode()
                map
            }

            val requestBody = gson.toJson(linkedMap).toRequestBody(JSON_MEDIA_TYPE)

            val request = Request.Builder()
                .url("${BASE_URL}/api/device/crash-report")
                .post(requestBody)
                .build()

            client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "[CrashReport] 上报失败", e)
                    callback(false)
                }

                override fun onResponse(call: Call, response: Response) {
                    // Success depends only on the HTTP status; the body is never read.
                    response.use { resp ->
                        callback(resp.isSuccessful)
                    }
                }
            })
        } catch (e: Exception) {
            // Reached when parsing crashJson or building the request throws; no network call is
            // made in that case.
            Log.e(TAG, "[CrashReport] 构建请求失败", e)
            callback(false)
        }
    }

    // ==================== 位置信息 ====================

    /**
     * 尝试获取设备位置信息并附加到心跳请求 Map 中
     */
    @Suppress("MissingPermission")
    private fun appendLocation(body: MutableMap<String, Any>) {
        // Every failure is swallowed, including a SecurityException from getLastKnownLocation
        // without location permission, so the heartbeat goes out without coordinates.
        try {
            val ctx = TVDisplayApplication.instance.applicationContext ?: return
            val lm = ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as? android.location.LocationManager ?: return
            // true limits the list to enabled providers.
            val providers = lm.getProviders(true)
            if (providers.isNullOrEmpty()) return
            var location: android.location.Location? = null
            // GPS is taken first if it is enabled, and the loop stops there even when its last fix
            // is null.
            for (p in providers) {
                if (p == android.location.LocationManager.GPS_PROVIDER) {
                    location = lm.getLastKnownLocation(p); break
                }
            }
            // If GPS is absent or had no fix, providers are tried in list order and the first
            // non-null fix wins; GPS is asked again in this pass.
            if (location == null) {
                for (p in providers) {
                    location = lm.getLastKnownLocation(p); if (location != null) break
                }
            }
            // Exactly 0.0 in either coordinate counts as no fix, so a fix on the equator or the
            // prime meridian is dropped as well.
            if (location != null && location.latitude != 0.0 && location.longitude != 0.0) {
                body["latitude"] = location.latitude
                body["longitude"] = location.longitude
            }
        } catch (_: Exception) {}
    }

    // ==================== 同步接口 ====================

    /**
     * 同步发送心跳请求（阻塞，需在非主线程调用）
     *
     * @param deviceCode 设备码
     * @return 解析后的响应，失败返回 null
     */
    fun syncHeartbeat(deviceCode: String): ApiResponse<HeartbeatResponseData>? {
        // The outer try turns errors from building or executing the request into null, so the
        // method never throws to its caller.
        return try {
            val body = mutableMapOf<String, Any>(
                "device_code" to deviceCode
            )
            // Builds the same body as heartbeat, step for step; the two copies must be changed
            // together.
            val model = android.os.Build.MODEL
            if (model.isNotEmpty()) body["model"] = model
            try {
                val appVersion = BuildConfig.VERSION_NAME
                if (appVersion.isNotEmpty()) body["app_version"] = appVersion
            } catch (_: Exception) {}
            appendLocation(body)

            val requestBody = gson.toJson(body).toRequestBody(JSON_MEDIA_TYPE)
            val request = Request.Builder()
                .url("${BASE_URL}/api/devices/heartbeat")
                .post(requestBody)
                .build()

            // execute blocks for up to the configured timeouts. On Android's main thread it throws
            // NetworkOnMainThreadException, which the outer catch turns into null.
            client.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string()

                if (bodyStr != null) {
                    try {
                        // Reads the envelope field by field instead of with a TypeToken, so
                        // missing fields get defaults rather than failing the whole parse.
                        val element = com.google.gson.JsonParser.parseString(bodyStr)
                        if (element.isJsonObject) {
                            val jsonObj = element.asJsonObject
                            // A missing or non-primitive code becomes -1, so {"msg":"ok"} gives
                            // code -1 and msg "ok". A non-numeric string code makes asInt throw,
                            // and the result is null.
                            val code = if (jsonObj.has("code") && jsonObj.get("code").isJsonPrimitive)
                                jsonObj.get("code").asInt else -1
                            val msg = if (jsonObj.has("msg") && jsonObj.get("msg").isJsonPrimitive)
                                jsonObj.get("msg").asString else ""
                            // A total that is absent or JSON null is passed as null.
                            val total = if (jsonObj.has("total") && !jsonObj.get("total").isJsonNull)
                                jsonObj.get("total").asInt else null
                            val dataElement = if (jsonObj.has("data") && !jsonObj.get("data").isJsonNull)
                                jsonObj.get("data") else null
                            val data = if (dataElement != null)
                                // Only data goes through Gson's reflective mapping into
                                // HeartbeatResponseData.
                                gson.fromJson(dataElement, HeartbeatResponseData::class.java) else null
                            ApiResponse(code, msg, data, total)
                        } else null
                    } catch (e: Exception) {
                        Log.e(TAG, "[syncHeartbeat] 响应解析失败: ${e.message}", e)
                        null
                    }
                } else null
            }
        } catch (e: Exception) {
            Log.e(TAG, "同步心跳请求失败", e)
            null
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 发起GET请求
     * @param path API路径
     * @param callback 回调函数
     */
    private inline fun <reified T> get(
        path: String,
        crossinline callback: (ApiResponse<T>?) -> Unit
    ) {
        // reified lets the TypeToken below capture the caller's real T at each inlined call site.
        // crossinline is needed because callback is called from inside the anonymous Callback
        // object.
        val request = Request.Builder()
            .url("${BASE_URL}$path")
            .get()
            .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "GET请求失败：$path", e)
                callback(null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    try {
                        val bodyString = resp.body?.string()
                        if (bodyString != null) {
                            // Without reified T, the token would carry only a type variable, and
                            // Gson would fall back to default maps for data.
                            val type = object : TypeToken<ApiResponse<T>>() {}.type
                            callback(gson.fromJson(bodyString, type))
                        } else {
                            Log.w(TAG, "GET响应体为空：$path")
                            callback(null)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析GET响应失败：$path", e)
                        callback(null)
                    }
                }
            }
        })
    }

    /**
     * 发起POST请求
     * @param path API路径
     * @param bodyData 请求体数据
     * @param callback 回调函数
     */
    private inline fun <reified T> post(
        path: String,
        bodyData: Map<String, Any?>,
        crossinline callback: (ApiResponse<T>?) -> Unit
    ) {
        // The same send-and-parse path as activate, with the body map and the data type supplied
        // by the caller.
        val requestBody = gson.toJson(bodyData).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("${BASE_URL}$path")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "请求失败：$path", e)
                callback(null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    try {
                        val bodyString = resp.body?.string()
                        if (bodyString != null) {
                            val type = object : TypeToken<ApiResponse<T>>() {}.type
                            callback(gson.fromJson(bodyString, type))
                        } else {
                            Log.w(TAG, "响应体为空：$path")
                            callback(null)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析响应失败：$path", e)
                        callback(null)
                    }
                }
            }
        })
    }

    // ==================== 系统配置 ====================

    /**
     * 获取系统配置
     * GET /api/config/public
     */
    fun getSystemConfig(callback: (ApiResponse<Map<String, Any?>>?) -> Unit) {
        // Written out the same way as the get helper, with the target type fixed to a map.
        val path = "/api/config/public"
        val request = Request.Builder()
            .url("${BASE_URL}$path")
            .get()
            .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "GET请求失败：$path", e)
                callback(null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    try {
                        val bodyString = resp.body?.string()
                        if (bodyString != null) {
                            // Values come out as Gson's default types; for example, a JSON number
                            // 30 arrives as the Double 30.0.
                            val type = object : TypeToken<ApiResponse<Map<String, Any?>>>() {}.type
                            callback(gson.fromJson(bodyString, type))
                        } else {
                            Log.w(TAG, "GET响应体为空：$path")
                            callback(null)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析GET响应失败：$path", e)
                        callback(null)
                    }
                }
            }
        })
    }
}
