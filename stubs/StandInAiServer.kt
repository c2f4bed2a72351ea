// Stand-in AI server: replaces the OpenAI, Anthropic (Claude) and Gemini chat services, which
// can't be reached here. It speaks the three wire protocols as the app's providers call them, plain
// and streamed (server-sent events), on 127.0.0.1. Its reply is computed from the request (model and
// last user message) and streamed in several events with a short pause between them. A request
// without a key gets 401 with an error body, as the real services answer.
// By hand: see README.md. Tests start it in-process.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Port 0 takes a free port; see [port]. */
class StandInAiServer(port: Int = 0, private val pauseMs: Long = 80) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    val port: Int get() = server.address.port

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private enum class Protocol { OPENAI, CLAUDE, GEMINI }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val protocol = when {
            path.endsWith("/chat/completions") -> Protocol.OPENAI
            path.endsWith("/v1/messages") -> Protocol.CLAUDE
            path.contains("/v1beta/models/") -> Protocol.GEMINI
            else -> return send(ex, 404, """{"error":{"message":"no such endpoint: $path"}}""")
        }
        val key = when (protocol) {
            Protocol.OPENAI -> ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")
            // The anthropic-version header, which the real Messages API requires, is not checked
            // here.
            Protocol.CLAUDE -> ex.requestHeaders.getFirst("x-api-key")
            Protocol.GEMINI -> ex.requestHeaders.getFirst("x-goog-api-key")
                ?: ex.requestURI.query?.split("&")?.firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
        }
        // Any non-blank key is accepted here, while the real services also answer 401 for unknown
        // keys.
        if (key.isNullOrBlank()) {
            return send(ex, 401, buildJsonObject {
                put("type", "error")
                putJsonObject("error") { put("message", "missing API key"); put("type", "authentication_error") }
            }.toString())
        }
        val req = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val model: String
        val lastUser: String
        if (protocol == Protocol.GEMINI) {
            model = path.substringAfter("/v1beta/models/").substringBefore(":")
            lastUser = req["contents"]!!.jsonArray.last { it.role() == "user" }.jsonObject["parts"]!!.jsonArray
                .joinToString("") { it.jsonObject["text"]!!.jsonPrimitive.content }
        } else {
            model = req["model"]!!.jsonPrimitive.content
            lastUser = req["messages"]!!.jsonArray.last { it.role() == "user" }.jsonObject["content"]!!.jsonPrimitive.content
        }
        val reply = "[$model] 你问的是：$lastUser"
        // Gemini's streamGenerateContent is always answered with server-sent events here; the real
        // API sends a JSON array unless the request adds alt=sse.
        val streamed = path.contains(":streamGenerateContent") || req["stream"]?.jsonPrimitive?.content == "true"
        if (!streamed) return send(ex, 200, whole(protocol, reply).toString())

        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun event(name: String?, data: String) {
            out.write(((name?.let { "event: $it\n" } ?: "") + "data: $data\n\n").toByteArray())
            out.flush()
        }
        // Several events, at most 6 characters each.
        reply.chunked(6).forEach { piece ->
            Thread.sleep(pauseMs)
            when (protocol) {
                Protocol.OPENAI -> event(null, buildJsonObject {
                    putJsonArray("choices") { addJsonObject { putJsonObject("delta") { put("content", piece) } } }
                }.toString())
                Protocol.CLAUDE -> event("content_block_delta", buildJsonObject {
                    put("type", "content_block_delta")
                    putJsonObject("delta") { put("type", "text_delta"); put("text", piece) }
                }.toString())
                Protocol.GEMINI -> event(null, whole(protocol, piece).toString())
            }
        }
        when (protocol) {
            Protocol.OPENAI -> event(null, "[DONE]")
            Protocol.CLAUDE -> event("message_stop", """{"type":"message_stop"}""")
            Protocol.GEMINI -> {}
        }
    }

    private fun JsonElement.role() = jsonObject["role"]?.jsonPrimitive?.content

    private fun whole(protocol: Protocol, text: String): JsonObject = buildJsonObject {
        when (protocol) {
            Protocol.OPENAI -> putJsonArray("choices") {
                addJsonObject { putJsonObject("message") { put("role", "assistant"); put("content", text) } }
            }
            Protocol.CLAUDE -> putJsonArray("content") { addJsonObject { put("type", "text"); put("text", text) } }
            Protocol.GEMINI -> putJsonArray("candidates") {
                addJsonObject {
                    putJsonObject("content") {
                        put("role", "model")
                        putJsonArray("parts") { addJsonObject { put("text", text) } }
                    }
                }
            }
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/** Argument: the port (default 8080). */
fun main(args: Array<String>) {
    val server = StandInAiServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stand-in AI server on http://127.0.0.1:${server.port}")
}
