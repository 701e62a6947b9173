/*
 * Turns a public key into a pin string by hashing a canonical byte form with SHA-256 and encoding
 * the result as URL-safe Base64 without padding. RSA keys are rebuilt as a DER SEQUENCE of modulus
 * and exponent, and EC keys as an uncompressed point. Ed25519/EdDSA keys use the last 32 bytes of
 * their encoding, and any other key uses its encoding unchanged. The DER helpers build only the
 * tag-length-value pieces that the RSA form needs.
 */
package com.pellavel.chess.ui

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.util.Base64

object ServerPublicKeyHash {
    fun forCertificate(certificate: X509Certificate): String =
        forPublicKey(certificate.publicKey)

    fun forPublicKey(key: PublicKey): String {
        val canonical = canonicalKey(key)
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical)
        // A 32-byte digest becomes 43 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }

    private fun canonicalKey(key: PublicKey): ByteArray =
        when (key) {
            is RSAPublicKey -> derSequence(derInteger(key.modulus), derInteger(key.publicExponent))
            is ECPublicKey -> {
                // Bytes per coordinate, rounding the field size in bits up to whole bytes: 256
                // bits gives 32, and 521 gives 66.
                val coordinateSize = (key.params.curve.field.fieldSize + 7) / 8
                byteArrayOf(0x04.toByte()) +
                    key.w.affineX.toFixedBytes(coordinateSize) +
                    key.w.affineY.toFixedBytes(coordinateSize)
            }
            else -> {
                val encoded = key.encoded ?: error("Public key has no encoded form")
                if (key.algorithm.equals("Ed25519", ignoreCase = true) ||
                    key.algorithm.equals("EdDSA", ignoreCase = true)
                ) {
                    encoded.takeLast(32).toByteArray()
                } else {
                    encoded
                }
            }
        }

    private fun BigInteger.toFixedBytes(size: Int): ByteArray {
        val raw = toByteArray().let {
            // toByteArray adds a zero sign byte when the top bit is set. That byte is dropped
            // here, then zero bytes on the left restore the fixed width; a value still longer than
            // size fails require.
            if (it.size > 1 && it[0].toInt() == 0) it.copyOfRange(1, it.size) else it
        }
        require(raw.size <= size)
        return ByteArray(size - raw.size) + raw
    }

    private fun derInteger(value: BigInteger): ByteArray {
        val bytes = value.toByteArray().takeIf { it.isNotEmpty() } ?: byteArrayOf(0)
        return byteArrayOf(0x02.toByte()) + derLength(bytes.size) + bytes
    }

    private fun derSequence(vararg values: ByteArray): ByteArray {
        val body = values.fold(ByteArray(0)) { acc, next -> acc + next }
        return byteArrayOf(0x30.toByte()) + derLength(body.size) + body
    }

    private fun derLength(length: Int): ByteArray {
        if (length < 0x80) return byteArrayOf(length.toByte())
        val value = ByteArrayOutputStream()
        var remaining = length
        while (remaining > 0) {
            value.write(remaining and 0xff)
            remaining = remaining ushr 8
        }
        // Long form is 0x80 plus the number of length bytes, then those bytes big-endian, so 300
        // becomes 82 01 2C.
        return byteArrayOf((0x80 or value.size()).toByte()) + value.toByteArray().reversedArray()
    }
}
