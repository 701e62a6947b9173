/*
 * Checks TLS server certificates against an optional pinned key hash. If a hash is given, only the
 * first certificate's ServerPublicKeyHash value is compared. Without one, server checks go to the
 * platform's default X509 trust manager, which also handles client checks and accepted issuers.
 */
package com.pellavel.chess.ui

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class PinnedServerTrustManager(
    private val expectedHash: String?,
) : X509TrustManager {
    /**
     * The factory is set up with a null KeyStore, which selects the system trust store; first()
     * throws if it yields no X509 manager.
     */
    private val defaultManager: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers
            .filterIsInstance<X509TrustManager>()
            .first()

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        defaultManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // A null or blank hash turns pinning off. On a match, the method returns at once and the
        // default chain check is skipped.
        if (!expectedHash.isNullOrBlank()) {
            val certificate = chain.firstOrNull()
                ?: throw CertificateException("Server certificate chain is empty")
            if (ServerPublicKeyHash.forCertificate(certificate) != expectedHash) {
                throw CertificateException("Server public-key fingerprint does not match")
            }
            return
        }
        defaultManager.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> =
        defaultManager.acceptedIssuers
}
