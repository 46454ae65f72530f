/*
 * Sends account-deletion requests to the backend. getClipApi picks the base address from a system
 * property each time it is called, falling back to a default. ClipApi then posts a JSON body to
 * the delete path on the IO dispatcher and throws on any non-2xx status.
 */
package com.lannovex.app.api

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class DeleteAccountRequest(
    val userId: String,
    val idToken: String?
)

/**
 * Client of the app's account backend. Its address is the setting lannovex.api.url.
 */
object ClipApiClient {

    /**
     * The property is read on every call, so changing it affects only ClipApi objects made
     * afterwards.
     */
    fun getClipApi(): ClipApi = ClipApi(System.getProperty("lannovex.api.url") ?: "https://api.lannovex.example")

    class ClipApi(private val baseUrl: String) {

        /** Erases what the backend keeps for the user; throws when the backend does not confirm. */
        suspend fun deleteUserAccount(request: DeleteAccountRequest) = withContext(Dispatchers.IO) {
            val connection = URL("$baseUrl/api/account/delete").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doOutput = true
            val body = JSONObject()
            body.put("user_id", request.userId)
            // A missing token is sent as JSON null, so the key is always present in the body.
            body.put("id_token", request.idToken ?: JSONObject.NULL)
            OutputStreamWriter(connection.outputStream).use { writer -> writer.write(body.toString()) }
            // Reading responseCode sends the request and waits for the reply. A 3xx, 4xx or 5xx
            // falls outside 200..299 and throws, as does a connect or read timeout after 5 s.
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("Delete account failed with HTTP $code")
        }
    }
}
