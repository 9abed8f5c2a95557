package com.zalravia.downgrader.data.remote

import com.zalravia.downgrader.domain.model.FirmwarePackage
import com.zalravia.downgrader.domain.model.QueryError
import com.zalravia.downgrader.domain.model.QueryException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Asks the upgrade service for the full firmware package of a device credential:
 * POST {baseUrl}query with {"credential": "..."}; the answer is
 * {"code": 0, "msg": "...", "data": {systemVersion, androidVersion, romVersion, sha256, fileSize,
 * releaseTime, downloadUrl, certificate}}, or {"code": non-zero, "msg": "..."} for a refusal.
 * Blocking, so callers run it on an IO dispatcher; every failure is a QueryException.
 */
class VivoUpgradeApi(private val baseUrl: String) {

    fun query(credential: String): FirmwarePackage = try {
        parseAnswer(post(JSONObject().put("credential", credential).toString()))
    } catch (error: QueryException) {
        // Caught first: a QueryException is itself an IOException and must keep its error.
        throw error
    } catch (error: IOException) {
        throw QueryException(QueryError.Network, error)
    } catch (error: JSONException) {
        throw QueryException(QueryError.InvalidResponse, error)
    } catch (error: Exception) {
        throw QueryException(QueryError.Unexpected, error)
    }

    private fun post(body: String): String {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val connection = (URL(baseUrl.trimEnd('/') + "/query").openConnection() as HttpURLConnection)
            .apply {
                requestMethod = "POST"
                connectTimeout = CONNECTION_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                doOutput = true
                setFixedLengthStreamingMode(bytes.size)
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
        try {
            connection.outputStream.use { it.write(bytes) }
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw QueryException(QueryError.HttpStatus(responseCode))
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun parseAnswer(answer: String): FirmwarePackage {
        val json = JSONObject(answer)
        val code = json.getInt("code")
        if (code != 0) {
            // A missing or non-text message becomes blank; the screen then shows the code alone.
            throw QueryException(QueryError.ServerRejected(code, json.opt("msg") as? String ?: ""))
        }
        val data = json.getJSONObject("data")
        // sha256, fileSize and certificate may be absent: the screen already handles a package
        // without integrity data (no download) or without a certificate (nothing to copy).
        return FirmwarePackage(
            systemVersion = data.text("systemVersion"),
            androidVersion = data.text("androidVersion"),
            romVersion = data.text("romVersion"),
            sha256 = if (data.isNull("sha256")) "" else data.text("sha256"),
            fileSizeBytes = if (data.isNull("fileSize")) 0L else data.getLong("fileSize"),
            releaseTime = data.text("releaseTime"),
            downloadUrl = data.text("downloadUrl"),
            certificate = if (data.isNull("certificate")) "" else data.text("certificate"),
        )
    }

    /**
     * Unlike getString, refuses numbers and JSON null instead of turning them into text.
     */
    private fun JSONObject.text(name: String): String =
        get(name) as? String ?: throw JSONException("$name is not a string")

    private companion object {
        const val CONNECTION_TIMEOUT_MILLIS = 30_000
        const val READ_TIMEOUT_MILLIS = 30_000
    }
}
