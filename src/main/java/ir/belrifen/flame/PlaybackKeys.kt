/*
 * Keeps an RSA-2048 key pair in the Android keystore, exports its public key, and decrypts data
 * wrapped to that key with RSA-OAEP. publicB64 creates the pair on first use. unwrap needs the
 * pair to exist already. wipe deletes it, so a later publicB64 creates a new pair.
 */
package ir.belrifen.flame

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * کلید RSA-2048 این دستگاه در AndroidKeyStore برای باز کردن کلیدهای پخش.
 */
object PlaybackKeys {
    private const val STORE = "AndroidKeyStore"
    private const val ALIAS = "belrifen_play_v1"

    /**
     * Returns a fresh KeyStore handle on each call; load(null) must run before the AndroidKeyStore
     * instance can be queried.
     */
    private fun ks(): KeyStore = KeyStore.getInstance(STORE).apply { load(null) }

    private fun generate() {
        // The private key is made for decryption only, with OAEP padding and both SHA-256 and
        // SHA-1 allowed as digests.
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_DECRYPT
        ).setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .build()
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, STORE)
        kpg.initialize(spec)
        kpg.generateKeyPair()
    }

    /** کلید عمومی (SPKI، base64) */
    @Synchronized
    fun publicB64(): String {
        // Synchronized so that two first calls can't both generate a pair.
        if (!ks().containsAlias(ALIAS)) generate()
        val cert = ks().getCertificate(ALIAS) ?: throw IOException("playback key missing")
        val pub = cert.publicKey
        // Exports the X.509 SubjectPublicKeyInfo encoding as a single base64 line.
        return Base64.encodeToString(pub.encoded, Base64.NO_WRAP)
    }

    /** کلیدِ رمزشده با RSA-OAEP را با کلید خصوصی باز می‌کند */
    fun unwrap(wrappedB64: String): ByteArray {
        // Throws IOException if no pair exists yet or if it was wiped.
        val priv = (ks().getKey(ALIAS, null) as? PrivateKey)
            ?: throw IOException("playback key missing")
        val c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        // OAEP uses SHA-256 as the main digest and SHA-1 for MGF1; these must match what the
        // wrapping side used, or doFinal fails.
        c.init(
            Cipher.DECRYPT_MODE, priv,
            OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT
            )
        )
        return c.doFinal(Base64.decode(wrappedB64, Base64.DEFAULT))
    }

    /** کلید پخش را حذف می‌کند */
    @Synchronized
    fun wipe() {
        try {
            val k = ks()
            // Errors are ignored, so wipe never throws.
            if (k.containsAlias(ALIAS)) k.deleteEntry(ALIAS)
        } catch (_: Exception) {
        }
    }
}
