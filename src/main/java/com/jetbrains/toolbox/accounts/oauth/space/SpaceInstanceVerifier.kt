package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.UrlError
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

/**
 * This class verifies whether an entered Space instance url is valid or not.
 *
 * First, the entered text is trimmed and, if it starts with none of the accepted prefixes, a default prefix is
 * prepended to it. If no valid url can be parsed from the result, InvalidUrlException is thrown.
 *
 * Then, this class verifies the domain of that url by sending a request to it. If the request does not fail,
 * the domain is returned as valid response, otherwise appropriate InvalidUrlException is thrown with
 * UrlError type.
 */
internal class SpaceInstanceVerifier(private val downloadManager: DownloadManager) {

    /**
     * This function verifies whether entered url is verified Space url or not. It first retrieves the domain
     * from the entered url, and verifies it by sending a request to it.
     *
     * Throws [InvalidUrlException] if
     *      - URL is malformed error will be [UrlError.INVALID_URL]
     *      - Space http response is invalid or unreachable respectively [UrlError.INVALID_INSTANCE] or [UrlError.UNAVAILABLE_SERVER]
     *
     * @param instanceUrl entered Space instance url
     * @return verified Space url
     * */
    suspend fun verify(instanceUrl: String): String {
        val trimmedInputtedSpaceUrl = instanceUrl.trim()
        // Prepend the default prefix unless the url already starts with one of the accepted prefixes
        val updatedInputtedUrl =
            if (trimmedInputtedSpaceUrl.startsWith(strings[3]) || trimmedInputtedSpaceUrl.startsWith(
                    strings[8]
                )
            ) {
                trimmedInputtedSpaceUrl
            } else {
                strings[5] + trimmedInputtedSpaceUrl
            }
        try {
            val verifiedSpaceUrl = retrieveDomain(updatedInputtedUrl.toHttpUrl())
            verifySpaceUrl(verifiedSpaceUrl)
            return verifiedSpaceUrl
        } catch (invalidUrlError: InvalidUrlException) {
            Logger.warn(strings[9] + updatedInputtedUrl + strings[10] + invalidUrlError.message)
            throw invalidUrlError
        } catch (otherError: Throwable) {
            Logger.warn(strings[4] + updatedInputtedUrl + strings[7] + otherError.message)
            throw InvalidUrlException(UrlError.INVALID_URL)
        }
    }

    /**
     * This function verifies whether entered url is valid Space or not
     *
     * Throws
     *      - [InvalidUrlException] with [UrlError.INVALID_INSTANCE] cause of Space http response is invalid or
     *      - [InvalidUrlException] with [UrlError.UNAVAILABLE_SERVER] cause of request failure
     *
     * @param spaceUrl url to verify
     * */
    private suspend fun verifySpaceUrl(spaceUrl: String) {
        val session = downloadManager.createSession()
        val requestUrl = spaceUrl + strings[2]
        val result = session.getAsync(requestUrl, 1024L).first
        when (result) {
            is DownloadResult.NotConnected -> throw InvalidUrlException(UrlError.UNAVAILABLE_SERVER)
            is DownloadResult.Failed -> throw InvalidUrlException(UrlError.INVALID_INSTANCE)
            else -> return
        }
    }

    /**
     * This function retrieves domain from Space url
     *
     * Scheme and host are always joined; the port is appended as well unless the scheme
     * is the one for which it is left out.
     * */
    private fun retrieveDomain(spaceUrl: HttpUrl): String {
        val schemeAndHost = spaceUrl.scheme + strings[11] + spaceUrl.host
        return if (spaceUrl.scheme == strings[6])
            schemeAndHost
        else
            schemeAndHost + ":" + spaceUrl.port
    }

    private companion object {
        /** Decoded string table, filled from two length-prefixed blobs. */
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(13)
            val next = unpack("\u0018\u0001\u0018\u0007M]\u000Dc\u0014l\u007F\u0008\u000AA\u001Cr\u000B\"8M\u000C6]\u000D\"\u0019|s\u0010P\u001BqX\u0008\u000AA\u001Cr\u000B\"8M\u0005\u000AA\u001Cr\u000B", 1, 64, table, 0)
            unpack("b|;\u00026WCbc)N1\\\u000Db\u0007*a<Rb\u0017\u0018\u0013\u0016}-\u0002\u000BHV!phK6KC#{+Gx\u000Db|;\u0002*]Q7f-Fb\u0018\u0003x:g\u00018", 15, 96, table, next)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * Splits [blob] into pieces, each preceded by its length (the first one's length is [firstLength]),
         * decodes every piece with [key] and stores it in [target] from [start] on.
         * Returns the index after the last stored piece.
         */
        private fun unpack(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                target[index++] = decode(key, toMaskedChars(blob.substring(position, position + length)))
                position += length
                if (position >= blob.length) {
                    return index
                }
                length = blob[position].code
            }
        }

        private fun toMaskedChars(piece: String): CharArray {
            val chars = piece.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x57).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 34
                    1 -> 117
                    2 -> 40
                    3 -> 66
                    4 -> 56
                    5 -> 88
                    else -> 87
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
