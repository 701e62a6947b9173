/*
 * Exercises TeamServerClient against an in-process TeamServerStub and checks the helpers that pin
 * the server's public key. Each test gets its own stub, started at construction on a free local
 * port and stopped after the test. The session test relies on the stub answering unknown bearer
 * tokens with 401. The URL test expects refusal before any request is sent. The key tests hash
 * fixed PEM inputs with ServerPublicKeyHash and give a one-certificate chain to
 * PinnedServerTrustManager.
 */
package com.pellavel.chess.ui

import com.pellavel.chess.stub.TeamServerStub
import java.security.KeyFactory
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The client's error paths against the stand-in, and the server key pin. */
class TeamServerClientTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts its own server with
     * a fresh team and fresh users.
     */
    private val stub = TeamServerStub().start()

    /**
     * Stopping frees the port and the server's threads; without it every test would leave a server
     * running.
     */
    @After
    fun stopStub() = stub.stop()

    @Test
    fun aRejectedSavedSessionGivesANewSessionButANewSessionsRejectionStands() {
        // The stub never issued this token, so every authenticated call made with this session is
        // answered with 401.
        val stale = TeamServerSession(stub.url, "expired-token", "user-0", "Me")
        val client = TeamServerClient(stub.url)
        // joinTeam has to recover from the refused saved session by getting a new one, then join.
        // The next two assertions check that the token changed and that the new user is a member
        // under the given name.
        val joined = client.joinTeam(stub.inviteCode, "Me", stale)
        assertNotEquals(stale.token, joined.session.token)
        assertTrue(joined.team.members.any { it.id == joined.session.userId && it.displayName == "Me" })
        // A direct getTeam call with the stale session is not recovered. The 401 surfaces as a
        // TeamServerException that carries the status.
        assertEquals(401, assertThrows(TeamServerException::class.java) { client.getTeam(stale, stub.teamId) }.statusCode)
        // Refreshing with the stale session rejoins with the invite code.
        assertEquals(stub.teamId, client.refreshTeam(stale, stub.teamId, stub.inviteCode, "Me").team.id)
    }

    @Test
    fun aBadServerUrlIsRefusedBeforeAnyRequest() {
        // The cases are a non-http scheme, user info, a query, no scheme at all, and a blank
        // string.
        listOf("ftp://127.0.0.1", "http://user@127.0.0.1", "http://127.0.0.1/?team=1", "127.0.0.1:8080", " ").forEach { url ->
            val error = assertThrows(url, TeamServerException::class.java) { TeamServerClient(url) }
            // Status 0 shows that the error was raised locally, not returned as an HTTP status.
            assertEquals(0, error.statusCode)
        }
        // Spaces and a trailing slash are trimmed away.
        assertEquals(stub.inviteCode, TeamServerClient(" ${stub.url}/ ").getInvite(stub.inviteCode).inviteCode)
    }

    @Test
    fun publicKeyHashesOfKnownRsaAndEcKeys() {
        // pemBytes strips the header and footer lines, which leaves the DER SubjectPublicKeyInfo
        // that X509EncodedKeySpec expects.
        val rsa = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(pemBytes(RSA_PUBLIC_KEY)))
        // Values from openssl: SHA-256 of the PKCS#1 RSAPublicKey and of the uncompressed EC point.
        assertEquals("arfL_uLHdTg1DlZF29G4Enp_e1uYN1ebOhK7bToAokM", ServerPublicKeyHash.forPublicKey(rsa))
        assertEquals("xzE2R2ckVyFYeshuCQFwXvaLDblb6yqYeQi9Wpu9KhU", ServerPublicKeyHash.forCertificate(ecCertificate()))
    }

    @Test
    fun thePinnedTrustManagerRefusesACertificateWhoseKeyHashDiffers() {
        val chain = arrayOf(ecCertificate())
        // Pinning the certificate's own key hash lets the check pass without throwing, even though
        // the certificate is self-signed.
        PinnedServerTrustManager(ServerPublicKeyHash.forCertificate(chain[0])).checkServerTrusted(chain, "ECDHE_ECDSA")
        assertThrows(CertificateException::class.java) {
            // The RSA key's hash, used as the pin, cannot match this EC key, so the check must
            // throw.
            PinnedServerTrustManager("arfL_uLHdTg1DlZF29G4Enp_e1uYN1ebOhK7bToAokM").checkServerTrusted(chain, "ECDHE_ECDSA")
        }
        // Without a pin this self-signed certificate is judged by the platform trust store.
        assertThrows(CertificateException::class.java) { PinnedServerTrustManager(" ").checkServerTrusted(chain, "ECDHE_ECDSA") }
    }

    private fun ecCertificate() = CertificateFactory.getInstance("X.509")
        .generateCertificate(EC_CERTIFICATE.byteInputStream()) as X509Certificate

    /**
     * The MIME decoder tolerates line breaks. The dashed lines are dropped first because they are
     * not Base64.
     */
    private fun pemBytes(pem: String): ByteArray =
        Base64.getMimeDecoder().decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""))

    private companion object {
        const val RSA_PUBLIC_KEY = """-----BEGIN PUBLIC KEY-----
MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDFG+jMUAFa2L7BmqZ/s4XM3bZj
Fz9w0b8si2qCycwFpzSwj8rLNC+RhxPKuyrbF7V99sGHLX7mAIne6gZhaj4lWYz/
KVMA1jaq4WvjFMwuSe3ZqnSEdLqYUIrwFeT7kEekQ8c1U68os118l6YJOR8wV4Je
WCLEW9trewIepj8bpQIDAQAB
-----END PUBLIC KEY-----"""

        // A self-signed P-256 certificate for CN=127.0.0.1.
        const val EC_CERTIFICATE = """-----BEGIN CERTIFICATE-----
MIIBgDCCASWgAwIBAgIUf+yaCaob/6rlB4N35Kjv+PKOI0IwCgYIKoZIzj0EAwIw
FDESMBAGA1UEAwwJMTI3LjAuMC4xMCAXDTI2MTIxNjEyMjI0N1oYDzIxMjYxMTIy
MTIyMjQ3WjAUMRIwEAYDVQQDDAkxMjcuMC4wLjEwWTATBgcqhkjOPQIBBggqhkjO
PQMBBwNCAASY74y1SxJDNWveCMrK8ggQU2SFnZfrAuWFXgK+5+w1+JqU0NMbq0g5
lq/Y3Zk58jqtjV806pCY5LjX1ws6sMnCo1MwUTAdBgNVHQ4EFgQUzPLuMDVQirJK
gE8JKF96U1uSCTUwHwYDVR0jBBgwFoAUzPLuMDVQirJKgE8JKF96U1uSCTUwDwYD
VR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEAoOJEeFOHEt3qvGMAFYjZ
S4qO8dR/7jtWFTm7smIJb/wCIQCPz9Y6Ja7eOAFZzEPVUmvrdKAC3jsSfX/o36fD
3zLHdQ==
-----END CERTIFICATE-----"""
    }
}
