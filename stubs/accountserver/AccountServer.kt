/*
 * Stand-in for the account servers (the vendor account server, a Space instance and an enterprise server), which are
 * not rebuilt here. On 127.0.0.1 it serves the account config document, an authorize address that answers with the
 * redirect carrying a code and the given state (the user is taken as signed in), a token endpoint that gives a token
 * with a refresh token and an id token once the PKCE verifier matches the code's challenge, the refresh, and the
 * health probe, profile and organization that a Space instance answers. As the enterprise server it also serves the
 * feed filter of the tools and builds it is given (`--allow`), and the feeds, packages and patches that the program
 * asks of it once signed in, fetched from the feed server it is given for their host (`--mirror`). See the README's
 * Stand-ins section.
 */
package accountserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class AccountServer(
  private val user: String = "demo-user",
  private val expiresIn: Long = 3600,
  private val allowed: List<Pair<String, String>>? = null,
  private val mirror: Pair<String, String>? = null,
) {
  private class Grant(val challenge: String?, val audience: String)

  private var server: HttpServer? = null
  private val codes = ConcurrentHashMap<String, Grant>()
  private val refreshTokens = ConcurrentHashMap<String, String>()

  /** How many refreshes the token endpoint granted. */
  @Volatile
  var refreshes = 0
    private set

  var baseUrl: String = ""
    private set

  fun start(port: Int = 0): AccountServer {
    val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    baseUrl = "http://127.0.0.1:${http.address.port}"
    http.createContext("/") { exchange ->
      exchange.use {
        val path = it.requestURI.path
        val segments = it.requestURI.rawPath.split('/').filter { segment -> segment.isNotEmpty() }
        val (status, type, body) = when {
          path == "/oauth/config.xml" -> Triple(200, "application/xml",
            "<config><authorization-endpoint>$baseUrl/oauth/authorize</authorization-endpoint>" +
              "<token-endpoint>$baseUrl/oauth/token</token-endpoint></config>")
          path in AUTHORIZE_PATHS -> return@use authorize(it)
          path in TOKEN_PATHS && it.requestMethod == "POST" -> token(form(it.requestBody.readBytes().decodeToString()), path)
          path == "/health" -> Triple(200, "application/json", "{}")
          path == "/api/http/team-directory/profiles/me" -> Triple(200, "application/json",
            """{"username":"$user","name":{"firstName":"Demo","lastName":"User"}}""")
          path == "/api/http/organization" -> Triple(200, "application/json", """{"name":"Demo Organization","logoUrl":null}""")
          // the program's address of a feed, package or patch: <prefix>/<the feed server's host>/<its path>
          mirror != null && mirror.first in segments.drop(1) -> return@use forward(it, segments.drop(segments.drop(1).indexOf(mirror.first) + 2))
          allowed != null && it.requestMethod == "GET" -> Triple(200, "application/json", filter(allowed))
          else -> Triple(404, "text/plain", "not found")
        }
        val bytes = body.toByteArray()
        it.responseHeaders.add("Content-Type", type)
        it.sendResponseHeaders(status, bytes.size.toLong())
        it.responseBody.write(bytes)
      }
    }
    http.start()
    server = http
    return this
  }

  fun stop() {
    server?.stop(0)
  }

  private fun forward(exchange: HttpExchange, path: List<String>) {
    val target = "${mirror!!.second.trimEnd('/')}/${path.joinToString("/")}" + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
    println("${exchange.requestURI} from $target")
    val connection = URI(target).toURL().openConnection() as HttpURLConnection
    val status = connection.responseCode
    val bytes = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
    connection.contentType?.let { exchange.responseHeaders.add("Content-Type", it) }
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun filter(tools: List<Pair<String, String>>) = buildJsonObject {
    putJsonArray("tools") { tools.forEach { (type, build) -> addJsonObject { put("appType", type); put("build", build) } } }
  }.toString()

  /** The user is taken as signed in: answers with the redirect back to the program, with a code and the state. */
  private fun authorize(exchange: HttpExchange) {
    val query = form(exchange.requestURI.rawQuery.orEmpty())
    val redirect = query["redirect_uri"]
    // A "plain" challenge method, which RFC 7636 also defines, is answered 400 here; only S256 or
    // no method at all gets a code.
    if (redirect == null || query["code_challenge_method"].let { it != null && it != "S256" }) {
      exchange.sendResponseHeaders(400, -1)
      return
    }
    val code = UUID.randomUUID().toString()
    codes[code] = Grant(query["code_challenge"], exchange.requestURI.path)
    val location = "$redirect?code=$code&state=${query["state"].orEmpty()}"
    exchange.responseHeaders.add("Location", location)
    val bytes = location.toByteArray()
    exchange.sendResponseHeaders(302, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun token(form: Map<String, String>, path: String): Triple<Int, String, String> {
    when (form["grant_type"]) {
      "authorization_code" -> {
        val grant = codes.remove(form["code"]) ?: return refused("unknown code")
        val verifier = form["code_verifier"] ?: return refused("no code verifier")
        val challenge = Base64.getUrlEncoder().withoutPadding()
          .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        // A code issued without a challenge is always refused, since a null challenge never equals
        // the hash; RFC 7636 lets such a code be redeemed without a verifier.
        if (grant.challenge != challenge) return refused("the code verifier does not match the challenge")
      }
      "refresh_token" -> {
        refreshTokens.remove(form["refresh_token"]) ?: return refused("unknown refresh token")
        refreshes++
      }
      else -> return refused("unsupported grant type")
    }
    val refreshToken = UUID.randomUUID().toString()
    refreshTokens[refreshToken] = user
    val claims = buildJsonObject { put("sub", user); put("email", "$user@example.org"); put("iss", baseUrl + path) }
    val encoder = Base64.getUrlEncoder().withoutPadding()
    // The id token has alg none and an empty signature part, so it is never signed, unlike an
    // OpenID Connect provider's.
    val idToken = encoder.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + encoder.encodeToString(claims.toString().toByteArray()) + "."
    val body = buildJsonObject {
      put("access_token", UUID.randomUUID().toString())
      put("token_type", "Bearer")
      put("expires_in", expiresIn)
      put("refresh_token", refreshToken)
      put("id_token", idToken)
    }
    return Triple(200, "application/json", body.toString())
  }

  private fun refused(reason: String) = Triple(400, "application/json", """{"error":"invalid_grant","error_description":"$reason"}""")

  private fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
  }

  companion object {
    /** The authorize and token addresses of the vendor account server, of a Space instance and of an enterprise server. */
    val AUTHORIZE_PATHS = setOf("/oauth/authorize", "/oauth/auth", "/api/oauth/authorize")
    val TOKEN_PATHS = setOf("/oauth/token", "/api/oauth/token")
  }
}

/** `[--port N] [--user NAME] [--expires-in SECONDS] [--allow TYPE:BUILD,...] [--mirror HOST=FEED SERVER]` serves until stopped. */
fun main(args: Array<String>) {
  fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] }
  val allowed = option("--allow")?.split(',')?.map { it.substringBefore(':') to it.substringAfter(':') }
  val mirror = option("--mirror")?.let { it.substringBefore('=') to it.substringAfter('=') }
  val server = AccountServer(option("--user") ?: "demo-user", option("--expires-in")?.toLong() ?: 3600, allowed, mirror)
    .start(option("--port")?.toInt() ?: 0)
  println("Account server at ${server.baseUrl}; point the program at it with TOOLBOX_ACCOUNT_URL=${server.baseUrl}")
}
