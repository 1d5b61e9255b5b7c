package com.jetbrains.toolbox

/**
 * Supplies the TLS settings in effect, or null when there are none.
 */
interface CertificateManager {
  fun currentContext(): CertificateManagerContext?
}
