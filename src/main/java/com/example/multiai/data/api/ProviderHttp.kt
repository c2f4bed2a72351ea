/*
 * Shared plumbing for the providers. postJson makes a blocking POST and returns a 2xx body, and
 * sseData streams the data: payloads of an event-stream response. timedAsk wraps a whole request
 * into a timed ChatResult, and streamText folds payloads into cumulative StreamChunks. Every
 * request goes through one OkHttp client and the lenient json, and every failure becomes a message
 * through httpError or readable.
 */
package com.example.multiai.data.api

import com.example.multiai.model.ChatResult
import com.example.multiai.model.StreamChunk
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

// HTTP and JSON pieces shared by the three providers.

internal val json = Json { ignoreUnknownKeys = true }

/**
 * Content type of every request body; Retrofit's converter uses it too.
 */
internal val jsonType = "application/json".toMediaType()

/** One client for every provider; a whole answer can take long before its first byte. */
internal val http: OkHttpClient = OkHttpClient.Builder().readTimeout(120, TimeUnit.SECONDS).build()

/** Joins path to a base URL given with or without a trailing "/". */
internal fun endpoint(baseUrl: String, path: String) = baseUrl.trimEnd('/') + "/" + path

/** "HTTP <code>: <message>", the message being error.message of the body where it has one. */
internal fun httpError(code: Int, body: String?): String {
    // Any missing step (null body, not JSON, no error object or no message) throws inside
    // runCatching and leaves message null. Example: 401 with {"error":{"message":"bad key"}} gives
    // "HTTP 401: bad key", and 500 with body "oops" gives "HTTP 500: oops".
    val message = runCatching {
        json.parseToJsonElement(body!!).jsonObject["error"]!!.jsonObject["message"]!!.jsonPrimitive.content
    }.getOrNull()
    return "HTTP $code: ${message ?: body.orEmpty()}"
}

/**
 * Retrofit's HttpException gets the same httpError text as postJson's failures. Any other
 * exception uses its message or, lacking one, its class name.
 */
internal fun readable(e: Throwable): String = when (e) {
    is HttpException -> httpError(e.code(), e.response()?.errorBody()?.string())
    else -> e.message ?: e.javaClass.simpleName
}

private fun jsonRequest(url: String, headers: Map<String, String>, body: String): Request =
    Request.Builder().url(url)
        .apply { headers.forEach { (name, value) -> header(name, value) } }
        .post(body.toRequestBody(jsonType))
        .build()

/** The body of a 2xx answer; any other status throws with httpError's text. */
internal suspend fun postJson(url: String, headers: Map<String, String>, body: String): String =
    withContext(Dispatchers.IO) {
        // execute() blocks, hence the IO dispatcher; use closes the response on every path.
        http.newCall(jsonRequest(url, headers, body)).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException(httpError(resp.code, text))
            text
        }
    }

/** The data: payloads of a server-sent event stream, in order. */
internal fun sseData(url: String, headers: Map<String, String>, body: String): Flow<String> = flow {
    // The blocking call and reads run on the collector's dispatcher; streamText moves them to IO
    // with flowOn.
    http.newCall(jsonRequest(url, headers, body)).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException(httpError(resp.code, resp.body?.string()))
        val source = resp.body!!.source()
        while (true) {
            // readUtf8Line returns null at the end of the response body.
            val line = source.readUtf8Line() ?: break
            // Other lines, such as event names and blank separators, are ignored; "data: {...}"
            // emits "{...}".
            if (line.startsWith("data:")) emit(line.removePrefix("data:").trim())
        }
    }
}

/** Success with the text that block returns and the time it took, or Failure with a readable message. */
internal suspend fun timedAsk(providerId: String, block: suspend () -> String): ChatResult {
    // Wall-clock time from before the request until the whole answer is in.
    val start = System.currentTimeMillis()
    return try {
        val text = block()
        ChatResult.Success(providerId, text, System.currentTimeMillis() - start)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ChatResult.Failure(providerId, readable(e))
    }
}

/**
 * Adds up the text that delta reads from each event: Partial with all text so far, then Complete,
 * or Error once anything fails.
 */
internal fun streamText(events: Flow<String>, delta: (String) -> String?): Flow<StreamChunk> = flow {
    val start = System.currentTimeMillis()
    val text = StringBuilder()
    events.collect { data ->
        val piece = delta(data)
        // Null or empty pieces emit nothing. Example: pieces "Hel", null, "lo" give
        // Partial("Hel"), Partial("Hello"), then Complete("Hello", ms).
        if (!piece.isNullOrEmpty()) {
            text.append(piece)
            emit(StreamChunk.Partial(text.toString()))
        }
    }
    // Complete is sent only when events ends normally. An exception from events or delta skips it,
    // and catch emits Error after any Partials already sent.
    emit(StreamChunk.Complete(text.toString(), System.currentTimeMillis() - start))
}.catch { emit(StreamChunk.Error(readable(it))) }.flowOn(Dispatchers.IO)
