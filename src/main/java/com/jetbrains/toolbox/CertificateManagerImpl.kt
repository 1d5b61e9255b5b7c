/*
 * Builds and maintains the TLS trust setup for outgoing connections by combining platform-trusted
 * certificates, valid X.509 entries from the keystore named in settings, and certificates from the
 * enterprise configuration into one trust manager and socket factory, published as a volatile
 * context. An unknown certificate can be queued as pending, which gives it a generated alias and
 * emits a trust prompt. The answer either records the certificate's hash as rejected or writes it
 * into the keystore and rebuilds the trust setup. The init block builds once and rebuilds whenever
 * settings or enterprise config change. Log and lookup text comes from a table decoded when the
 * class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.KeystoreSettings
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.util.fingerprint
import com.jetbrains.toolbox.util.sha256
import compose.components.ifNullOrEmpty
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import org.tinylog.kotlin.Logger

/**
 * Entries of the decoded table are read by index throughout, so changing the encoded data shifts
 * every lookup.
 */
class CertificateManagerImpl(private val settingsManager: SettingsManagerImpl, private val enterpriseManager: EnterpriseConfigManager) : CertificateManager {
  companion object {
    // encoded message table, decoded once when the class is loaded
    private val strings: Array<String> = decodeStrings()

    /**
     * Fills a 40-slot array in order from two encoded segments. The first entry of the first
     * segment has a fixed length of 21, and each later entry is preceded by one character whose
     * code gives its length. After the first segment runs out, the second is read the same way,
     * starting with a one-character entry. Entries of the first segment use key 20, those of the
     * second use key 117.
     */
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(40)
      var count = 0
      var data = "Ax{\u0002A\u0011\u000A\u0004n>\u000A]R\u000A\u0009o>\u001DW\u0017\u000C\u00035FM\u0001&\u0001&\u0001&\u0002[*\u0008\u0002b\u007F\u0006C\u0017\u0017\u0015#-e\u007F\u000CM\u001C\u0019Ai{\u001AP\u001B\u0018\u0008i\u007F\u001CA\u0001^\u0007xq\u0005\u0004\u0019\u001B\u0018yj\u0007V\u0017^\u0001&%AcmHJ\u001D\u000AAkpH|\\KQ3>\u000BA\u0000\u000A\u0008lw\u000BE\u0006\u001BM*m\u0003M\u0002\u000E\u0004n\u0001&\u0001&\u0001&\u000C\"ol\u001CM\u0014\u0017\u0002kj\u000D\u0004\u0001&\u00061A];\u0015@\u0001&&\"kp\u0006K\u0006^\u0012ojHQ\u0002^\u0015b{HP\u0000\u000B\u0012~{\u000C\u0004\u0011\u001B\u0013~w\u000EM\u0011\u001F\u0015om\u00155xk\u001BP\u001B\u0010\u0006*}\u000DV\u0006\u0017\u0007c}\u0009P\u0017^\u0016M*p\u0007PR\u0008\u0000fw\u000C\u0004\u001C\u0011\u00160>\u000EV\u001D\u0013A"
      var dataLength = "Ax{\u0002A\u0011\u000A\u0004n>\u000A]R\u000A\u0009o>\u001DW\u0017\u000C\u00035FM\u0001&\u0001&\u0001&\u0002[*\u0008\u0002b\u007F\u0006C\u0017\u0017\u0015#-e\u007F\u000CM\u001C\u0019Ai{\u001AP\u001B\u0018\u0008i\u007F\u001CA\u0001^\u0007xq\u0005\u0004\u0019\u001B\u0018yj\u0007V\u0017^\u0001&%AcmHJ\u001D\u000AAkpH|\\KQ3>\u000BA\u0000\u000A\u0008lw\u000BE\u0006\u001BM*m\u0003M\u0002\u000E\u0004n\u0001&\u0001&\u0001&\u000C\"ol\u001CM\u0014\u0017\u0002kj\u000D\u0004\u0001&\u00061A];\u0015@\u0001&&\"kp\u0006K\u0006^\u0012ojHQ\u0002^\u0015b{HP\u0000\u000B\u0012~{\u000C\u0004\u0011\u001B\u0013~w\u000EM\u0011\u001F\u0015om\u00155xk\u001BP\u001B\u0010\u0006*}\u000DV\u0006\u0017\u0007c}\u0009P\u0017^\u0016M*p\u0007PR\u0008\u0000fw\u000C\u0004\u001C\u0011\u00160>\u000EV\u001D\u0013A".length
      var chunkLength = 21
      var pos = -1
      outer@ while (true) {
        var key = 20
        pos++
        var chunk = data.substring(pos, pos + chunkLength)
        var secondPart = false
        while (true) {
          decoded[count++] = decrypt(key, prepareChars(chunk))
          pos += chunkLength
          if (secondPart) {
            if (pos >= dataLength) {
              @Suppress("UNCHECKED_CAST")
              return decoded as Array<String>
            }
            // In the second segment the length character is read here, and the next chunk starts
            // just after it.
            chunkLength = data[pos].code
          } else {
            if (pos < dataLength) {
              // Restarting the outer loop resets the key to 20 and skips past the length
              // character.
              chunkLength = data[pos].code
              continue@outer
            }
            // switch to the second encoded segment
            data = "G\u0001G\u0017N\u0004_y }{i\u0005\u0018)&vmt\u0002\u0019`&rkeK\$A\u0018\u0014`+t?w\u0003\u001A}-vm \u001F\u0010)1ajs\u001F_j aki\u000D\u0016j\$gz \u0001G\u000C[5>\$\u001Fr2z[R0\u0018\u0001G\u0004 \u001F\u0010)*S\u0000\u0016y5zqgK\u001E)&vmt\u0002\u0019`&rkeK\u000Ba\$g?i\u0018_g*g?v\u000A\u0013`!)?\u0015I\u000C\u0011f7zqgK\u001Cl7gvf\u0002\u001Ch1v?\u0001G\u0019C\u000A\u0011g*g?s\u001F\u0010{ 3|e\u0019\u000B`#z|a\u001F\u001A)\u000FK\u000E\u0006z1|meK\u001Ag1af \u0001G\u0001G\u0016A\u0008\u001Cl5gvn\u000C_j aki\u000D\u0016j\$gz \u000Ck\u000E\u0006z1|meE\u000F8w\u0001G\u0001G\u0002:K"
            dataLength = "G\u0001G\u0017N\u0004_y }{i\u0005\u0018)&vmt\u0002\u0019`&rkeK\$A\u0018\u0014`+t?w\u0003\u001A}-vm \u001F\u0010)1ajs\u001F_j aki\u000D\u0016j\$gz \u0001G\u000C[5>\$\u001Fr2z[R0\u0018\u0001G\u0004 \u001F\u0010)*S\u0000\u0016y5zqgK\u001E)&vmt\u0002\u0019`&rkeK\u000Ba\$g?i\u0018_g*g?v\u000A\u0013`!)?\u0015I\u000C\u0011f7zqgK\u001Cl7gvf\u0002\u001Ch1v?\u0001G\u0019C\u000A\u0011g*g?s\u001F\u0010{ 3|e\u0019\u000B`#z|a\u001F\u001A)\u000FK\u000E\u0006z1|meK\u001Ag1af \u0001G\u0001G\u0016A\u0008\u001Cl5gvn\u000C_j aki\u000D\u0016j\$gz \u000Ck\u000E\u0006z1|meE\u000F8w\u0001G\u0001G\u0002:K".length
            chunkLength = 1
            pos = -1
          }
          key = 117
          pos++
          chunk = data.substring(pos, pos + chunkLength)
          secondPart = true
        }
      }
    }

    /**
     * A one-character chunk gets an extra XOR with 0x6a before the main pass, so single characters
     * decode differently from longer chunks.
     */
    private fun prepareChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6a).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key combined with a mask that cycles by index mod 7. For
     * example, index 8 gives 8 % 7 = 1, mask 30, and with key 20 the applied value is 20 xor 30 =
     * 10. Results are interned.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 117
          1 -> 30
          2 -> 10
          3 -> 124
          4 -> 48
          5 -> 102
          else -> 106
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
  /**
   * Replaced as a whole by setupTrustManager, and volatile so readers on other threads see the
   * newest one.
   */
  @Volatile
  private var context: Context? = null
  /**
   * Keyed by the alias built in addPendingCertificate, and an entry is removed once it is answered
   * either way.
   */
  private val pendingCertificates = mutableMapOf<String, X509Certificate>()
  /**
   * Holds hex SHA-256 hashes of encoded certificates, so a rejected certificate is not prompted
   * again while this instance lives.
   */
  private val rejectedCertificates = mutableSetOf<String>()
  /**
   * Returns null until the first successful setup, otherwise a snapshot of the current factory and
   * trust manager.
   */
  override fun currentContext(): CertificateManagerContext? {
    val ctx = context ?: return null
    return CertificateManagerContext(ctx.socketFactory, ctx.trustManager)
  }
  /**
   * Synchronized because init, both collectors and acceptCertificate call it. Context is assigned
   * only at the end, so any failure is logged and the previous context stays in use.
   */
  @Synchronized
  internal fun setupTrustManager() {
    try {
      val trustBuilder = HandshakeCertificates.Builder()
      trustBuilder.addPlatformTrustedCertificates()
      val netSettings = settingsManager.settings.value.network
      val location = netSettings.keystore?.location
      // An empty location or a file that does not exist skips the keystore step without logging.
      if (!location.isNullOrEmpty()) {
        val keystore = File(location)
        if (keystore.exists()) {
          Logger.warn("${strings[7]}$keystore")
          // A missing password becomes an empty char array.
          val password = netSettings.keystore?.password.orEmpty().toCharArray()
          val store = KeyStore.getInstance(keystore, password)
          for (alias in store.aliases()) {
            val cert = store.getCertificate(alias)
            if (cert is X509Certificate) {
              try {
                // Throws for an expired or not-yet-valid certificate, and the catch skips only
                // that alias.
                cert.checkValidity()
                Logger.warn("${strings[18]}$alias${strings[5]}${cert.subjectDN}")
                trustBuilder.addTrustedCertificate(cert)
              } catch (e: Throwable) {
                Logger.info("${strings[28]}${e.message}")
                continue
              }
            } else {
              // Entries that are not X.509 certificates are logged and left out.
              Logger.error("${strings[32]}$alias${strings[9]}")
            }
          }
        }
      }
      // Enterprise certificates are added without a validity check.
      enterpriseManager.solidConfig.value?.let { enterpriseConfig ->
        enterpriseConfig.httpsTrustStore?.forEach {
          trustBuilder.addTrustedCertificate(it)
        }
      }
      val certificates = trustBuilder.build()
      val trustManager = CustomTrustManager(certificates.trustManager, this)
      val keyManager = TlsUtil.newKeyManager(null, null)
      val sslContext = SSLContext.getInstance(strings[1])
      sslContext.init(arrayOf(keyManager), arrayOf(trustManager), SecureRandom())
      // Published only after every step above succeeded.
      context = Context(sslContext.socketFactory, trustManager)
    } catch (e: Throwable) {
      Logger.error(e, strings[17])
    }
  }
  fun acceptCertificate(alias: String, accept: Boolean) {
    // Removing first means a second answer for the same alias hits the error branch.
    val certificate = pendingCertificates.remove(alias)
    if (certificate == null) {
      Logger.error("${strings[22]}$alias")
      return
    }
    if (!accept) {
      // The rejection is stored by certificate hash, not by alias.
      rejectedCertificates += toHex(certificate.encoded.sha256())
      Logger.info("${strings[13]}$alias${strings[0]}")
      return
    }
    try {
      Logger.info("${strings[35]}$alias${strings[39]}$certificate")
      val location = settingsManager.settings.value.network.keystore?.location.orEmpty()
      // Uses the configured keystore only if its path is non-empty and the file exists. Otherwise
      // it points settings at a file beside the settings file, keeping any existing password or
      // falling back to a table default. That settings update also triggers the settings
      // collector.
      val path = File(location).takeIf { location.isNotEmpty() && it.exists() } ?: run {
        val path = settingsManager.settingsFile.parentFile / strings[36]
        settingsManager.settings.update { it.copy(network = it.network.copy(keystore = KeystoreSettings(path.absolutePath, it.network.keystore?.password.ifNullOrEmpty(strings[6])))) }
        path
      }
      // Read after the possible update, so a default password applied above is used here.
      val password = settingsManager.settings.value.network.keystore?.password.orEmpty().toCharArray()
      val keyStore = if (path.exists()) {
        KeyStore.getInstance(path, password)
      } else {
        // With no file yet, an empty store of the table-named type is created.
        KeyStore.getInstance(strings[15]).also {
          it.load(null, password)
        }
      }
      // An existing entry with the same alias is overwritten.
      keyStore.setCertificateEntry(alias, certificate)
      path.outputStream().use {
        keyStore.store(it, password)
      }
      // Rebuilds so the newly stored certificate is trusted immediately.
      setupTrustManager()
    } catch (e: Throwable) {
      Logger.warn(e, "${strings[31]}$alias")
    }
  }
  fun isKnownCertificate(certificate: X509Certificate): Boolean {
    // Returns false when no context exists yet. The check relies on certificate equality, which
    // compares encoded forms.
    return context?.trustManager?.trustManager?.acceptedIssuers?.contains(certificate) ?: false
  }
  suspend fun addPendingCertificate(certificate: X509Certificate) {
    val certHash = certificate.encoded.sha256()
    if (toHex(certHash) in rejectedCertificates) return
    val now = Instant.now()
    // A certificate outside its validity window is logged and dropped without a prompt.
    if (certificate.notAfter.toInstant().isBefore(now) || certificate.notBefore.toInstant().isAfter(now)) {
      Logger.info("${strings[29]}${certificate.subjectDN.name}${strings[19]}${certificate.notBefore}${strings[27]}${certificate.notAfter}")
      return
    }
    val name = certificate.subjectDN.name
    // The alias is the subject name with regex matches removed, lowercased and cut to 7
    // characters, plus the first 8 hex characters of the hash. If the cleaned name were
    // "cnexampleorg", the prefix would be "cnexamp", giving at most 15 characters.
    val alias = name.replace(Regex(strings[25]), "").lowercase().take(7) +
            toHex(certHash).take(8)
    // A repeated alias replaces the earlier pending certificate.
    pendingCertificates += alias to certificate
    Logger.info("${strings[23]}$alias")
    val request = CertificateTrustRequest(
      alias = alias,
      subject = certificate.subjectDN.name,
      issuer = certificate.issuerDN.name,
      validFrom = certificate.notBefore.toString(),
      validTo = certificate.notAfter.toString(),
      fingerprint = fingerprint(certHash),
    )
    emitUntrustedCertificatePrompt(request)
  }
  private val emitUntrustedCertificatePrompt = Signal<CertificateTrustRequest>()
  /**
   * Subscribers listen through this slot and answer through acceptCertificate.
   */
  val onUntrustedCertificatePrompt: Slot<CertificateTrustRequest> get() = emitUntrustedCertificatePrompt.slot
  init {
    // Building here means currentContext can return a value right after construction.
    setupTrustManager()
    // update trust manager on settings change
    settingsManager.launch {
      // A state flow hands its current value to a new collector, so each collector also triggers
      // one rebuild right away.
      settingsManager.settings.collect { setupTrustManager() }
    }
    // update trust manager on enterprise config change
    enterpriseManager.launch {
      enterpriseManager.solidConfig.collect { setupTrustManager() }
    }
  }
}
