package ir.belrifen.flame

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Wraps a container's data key with a keystore AES key, in AES-GCM bound to the given AAD. */
class SecretKeyWrap(private val secret: SecretKey) : KeyWrap {
    override fun wrap(key: ByteArray, aad: ByteArray): Pair<ByteArray, ByteArray> {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // Keystore keys pick their own IV; a plain key gets a fresh random one.
        try { c.init(Cipher.ENCRYPT_MODE, secret) } catch (_: Exception) {
            c.init(Cipher.ENCRYPT_MODE, secret, GCMParameterSpec(128, ByteArray(12).also { SecureRandom().nextBytes(it) }))
        }
        c.updateAAD(aad)
        val sealed = c.doFinal(key)
        return c.iv to sealed
    }

    override fun unwrap(iv: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(128, iv))
        c.updateAAD(aad)
        return c.doFinal(sealed)
    }
}
