/*
 * Encrypts a PEM string under a passphrase and recovers it. seal draws a fresh salt and IV,
 * derives an AES key and writes the framed text; open finds the v1 line and rebuilds the key from
 * the stored rounds and salt before decrypting. locked only checks the header, so it does not
 * prove that open will succeed.
 */
package ir.belrifen.flame

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Passphrase-locks a private-key PEM with AES-GCM under a PBKDF2-derived key.
 * The ciphertext carries its own params (version, iteration count, salt, IV).
 *
 * Format:
 *
 *   -----BEGIN BELRIFEN LOCKED KEY-----
 *   v1:<iterations>:<saltB64>:<ivB64>:<ciphertextB64>
 *   -----END BELRIFEN LOCKED KEY-----
 */
object KeyLock {
    private const val HEAD = "-----BEGIN BELRIFEN LOCKED KEY-----"
    private const val TAIL = "-----END BELRIFEN LOCKED KEY-----"

    /** Default PBKDF2 iteration count for [seal]. */
    const val ROUNDS = 200_000

    /** Minimum passphrase length. */
    const val MIN_LENGTH = 8

    class WrongPassphrase : Exception("گذرواژه\u200cی کلید درست نیست.")

    /** Is this a locked artifact (vs. a raw PEM)? Cheap prefix check. */
    fun locked(text: String?): Boolean =
        text != null && text.trimStart().startsWith(HEAD)

    /**
     * Stretches the passphrase into a 256-bit AES key; the finally clears the password held by the
     * spec even when the key factory throws.
     */
    private fun derive(pass: CharArray, salt: ByteArray, rounds: Int): SecretKeySpec {
        val spec = PBEKeySpec(pass, salt, rounds, 256)
        return try {
            val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            SecretKeySpec(f.generateSecret(spec).encoded, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    /** Lock a PEM with [pass]. */
    fun seal(pem: String, pass: CharArray, rounds: Int = ROUNDS): String {
        // Salt and IV are random on each call, so sealing the same PEM twice gives different text;
        // open relies on the salt, IV and rounds being written out.
        val rnd = SecureRandom()
        val salt = ByteArray(16).also { rnd.nextBytes(it) }
        val iv = ByteArray(12).also { rnd.nextBytes(it) } // GCM standard nonce size
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, derive(pass, salt, rounds), GCMParameterSpec(128, iv))
        // doFinal appends the 128-bit GCM tag to the ciphertext, and open checks that tag.
        val ct = cipher.doFinal(pem.toByteArray(Charsets.UTF_8))
        val b64 = Base64.getEncoder()
        return "$HEAD\nv1:$rounds:${b64.encodeToString(salt)}:${b64.encodeToString(iv)}" +
            ":${b64.encodeToString(ct)}\n$TAIL\n"
    }

    /**
     * Open a locked artifact back to its PEM. Throws [WrongPassphrase] for any
     * failure (wrong passphrase, tampered value, malformed params) — GCM fails
     * closed, so there is never a partial result.
     */
    fun open(text: String, pass: CharArray): String {
        // Header and footer lines are skipped, so a raw PEM with no v1 line fails here.
        val line = text.lines().map { it.trim() }.firstOrNull { it.startsWith("v1:") }
            ?: throw WrongPassphrase()
        // Standard Base64 contains no colon, so the split yields exactly tag, rounds, salt, IV and
        // ciphertext.
        val p = line.split(":")
        if (p.size != 5) throw WrongPassphrase()
        try {
            // A non-numeric count throws NumberFormatException, which becomes WrongPassphrase
            // below; for example, 200000 passes the band and 999 does not.
            val rounds = p[1].toInt()
            // Keep the iteration count in a sane band before the KDF sees it.
            if (rounds !in 1000..5_000_000) throw WrongPassphrase()
            val b64 = Base64.getDecoder()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                derive(pass, b64.decode(p[2]), rounds),
                GCMParameterSpec(128, b64.decode(p[3])),
            )
            // A wrong passphrase gives a different key, so the tag check throws before any
            // plaintext is returned.
            val pt = cipher.doFinal(b64.decode(p[4]))
            return String(pt, Charsets.UTF_8)
        } catch (e: WrongPassphrase) {
            throw e
        } catch (e: Exception) {
            // Any crypto/parse failure ⇒ same answer: the passphrase is wrong.
            throw WrongPassphrase()
        }
    }
}
