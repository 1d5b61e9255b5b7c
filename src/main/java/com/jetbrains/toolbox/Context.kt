/*
 * Pairs an SSL socket factory with the trust manager used alongside it.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

data class Context(val socketFactory: SSLSocketFactory, val trustManager: CustomTrustManager)
