/*
 * Fetches a WARP tunnel configuration by posting a fixed JSON request to each endpoint in
 * WARP_API_URLS in turn, stopping at the first one that answers HTTP 200 with success set to true.
 * The base64 config in the reply is decoded and logged line by line, with key lines masked. Its
 * junk-packet lines are then rewritten to fixed values, and the result is returned together with a
 * random tunnel name. All network work runs on Dispatchers.IO inside the suspend function, and if
 * every endpoint fails, the last recorded exception is thrown.
 */
package org.amnezia.awg.fragment

import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class WarpGenerator {
    companion object {
        private const val WARP_TAG = "AmneziaWG/WarpGenerator"

        // Список API, перебираются по порядку до первого успешного ответа
        internal val WARP_API_URLS = listOf(
            "https://warp-api.example/api/warp",
            "https://warp-vless.vercel.app/api/warp",
            "https://generator-warp.vercel.app/api/warp",
            "https://warp-gen.vercel.app/api/warp",
            "https://warpgen.net/api/warp"
        )

        // Генератор имени туннеля: STR.BYPASS.XX
        internal fun generateTunnelName(): String {
            // The upper bound of nextInt is exclusive, so the suffix is always two digits from 10
            // to 99; for example, 42 gives STR.BYPASS.42.
            val randomSuffix = Random.nextInt(10, 100)
            return "STR.BYPASS.$randomSuffix"
        }

        // Функция перебора серверов
        suspend fun generateWarpConfig(): Pair<String, String> {
            return withContext(Dispatchers.IO) {
                var lastException: Exception? = null

                // The order of the list sets priority. A success returns from withContext and ends
                // the loop, while any exception from connecting, a non-200 code, missing JSON keys
                // or bad base64 is caught below and the next URL is tried.
                for (apiUrl in WARP_API_URLS) {
                    try {
                        Log.d(WARP_TAG, "Trying WARP API: $apiUrl")
                        val connection = URL(apiUrl).openConnection() as HttpURLConnection
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.setRequestProperty("User-Agent", "AmneziaWG/Android")
                        // The connect and read limits apply separately, so one unresponsive
                        // endpoint can hold the loop for up to about 7 seconds in each phase
                        // before the next URL is tried.
                        connection.connectTimeout = 7000 // 7 секунд ожидания
                        connection.readTimeout = 7000
                        // This is required for writing the request body below, and the body is
                        // written before responseCode is read.
                        connection.doOutput = true

                        val postData = JSONObject().apply {
                            put("selectedServices", JSONArray())
                            put("siteMode", "all")
                            put("deviceType", "computer")
                        }

                        connection.outputStream.use {
                            it.write(postData.toString().toByteArray())
                            it.flush()
                        }

                        val responseCode = connection.responseCode
                        Log.d(WARP_TAG, "API Response code from $apiUrl: $responseCode")
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            // errorStream can be null when the server sent no error body, which is
                            // why the fallback text is used.
                            val errBody = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "Нет тела ошибки"
                            Log.e(WARP_TAG, "API $apiUrl вернул ошибку $responseCode: $errBody")
                            throw Exception("API вернул код ошибки: $responseCode")
                        }

                        val respBody = connection.inputStream.bufferedReader().use { it.readText() }
                        Log.d(WARP_TAG, "API Response received from $apiUrl")
                        val jsonResp = JSONObject(respBody)
                        
                        // A 200 reply still counts as a failure unless success is true, and in
                        // that case the server's message becomes the exception text.
                        if (jsonResp.optBoolean("success", false)) {
                            val base64Config = jsonResp.getJSONObject("content").getString("configBase64")
                            // Malformed base64 throws IllegalArgumentException, which the catch
                            // below treats like any other endpoint failure.
                            val decodedBytes = Base64.decode(base64Config, Base64.DEFAULT)
                            val configText = String(decodedBytes)
                            Log.d(WARP_TAG, "Decoded config from $apiUrl")
                            
                            // Диагностика - ищем строки с junk параметрами
                            configText.lines().forEachIndexed { index, line ->
                                if (line.contains("Jc =", true)) {
                                    Log.d(WARP_TAG, "Found JunkPacketCount: $line")
                                } else if (line.contains("Jmin =", true)) {
                                    Log.d(WARP_TAG, "Found JunkPacketMinSize: $line")
                                } else if (line.contains("Jmax =", true)) {
                                    Log.d(WARP_TAG, "Found JunkPacketMaxSize: $line")
                                } else if (line.contains("PrivateKey", true) || line.contains("PresharedKey", true)) {
                                    // Ключи в лог не пишем
                                    Log.d(WARP_TAG, "Line $index: <hidden>")
                                } else {
                                    // Every line that is not a junk or key line is logged verbatim
                                    // at debug level.
                                    Log.d(WARP_TAG, "Line $index: $line")
                                }
                            }
                            
                            // Исправляем опечатки в конфиге после парсинга
                            val fixedConfig = configText.lines().map { line ->
                                when {
                                    // Matching ignores case, and each matching line is replaced
                                    // whole, so its original value and any trailing text are
                                    // dropped. The checks run in order; for example,
                                    // JunkPacketMaxSize = 1000 misses the first two branches and
                                    // becomes JunkPacketMaxSize = 70.
                                    line.contains("JunkPacketCount", true) || 
                                            line.contains("PacketCount", true) -> "JunkPacketCount = 4"
                                    line.contains("JunkPacketMinSize", true) || 
                                            line.contains("MinSize", true) -> "JunkPacketMinSize = 40"
                                    line.contains("JunkPacketMaxSize", true) || 
                                            line.contains("MaxSize", true) -> "JunkPacketMaxSize = 70"
                                    else -> line
                                }
                            }.joinToString("\n")
                            Log.d(WARP_TAG, "Fixed config from $apiUrl")
                            
                            // This exits withContext directly, skipping the remaining URLs and the
                            // final throw.
                            return@withContext Pair(generateTunnelName(), fixedConfig)
                        } else {
                            throw Exception(jsonResp.optString("message", "Неизвестная ошибка"))
                        }

                    } catch (e: Exception) {
                        // Only the most recent failure is kept, so the exception thrown after the
                        // loop describes the last URL tried; if the list is empty, the generic
                        // fallback exception is thrown instead.
                        lastException = e
                        Log.e(WARP_TAG, "Failed to generate WARP config using $apiUrl", e)
                    }
                }
                
                // Если дошли сюда, значит перебрали ВСЕ ссылки и они не ответили
                throw lastException ?: Exception("Неизвестная ошибка получения WARP конфигурации")
            }
        }
    }
}
