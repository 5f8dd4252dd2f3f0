/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric does not have: a JCA provider under
 * that name whose KeyStore keeps keys in this process's memory and whose AES KeyGenerator makes the
 * key that a KeyGenParameterSpec names. Only what Vault calls (load, getKey, containsAlias,
 * deleteEntry, AES generation) is here; the keys are plain software keys, not hardware-held.
 */
package ir.belrifen.flame.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory stand-in of the device keystore") {
    /**
     * Keys live only in this map and vanish with the process, unlike the device keystore, which
     * keeps them across restarts.
     */
    private val held = ConcurrentHashMap<String, Key>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** Registers the provider once for this process. */
    fun install() { if (Security.getProvider(name) == null) Security.addProvider(this) }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]
        override fun engineContainsAlias(alias: String) = held.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { held.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(held.keys)
        override fun engineSize() = held.size
        override fun engineIsKeyEntry(alias: String) = held.containsKey(alias)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { held[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec names the key")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec names the key")
        override fun engineGenerateKey(): SecretKey {
            val s = spec!!
            // A plain software key: getEncoded gives its raw bytes and no cipher use is limited. A
            // real AndroidKeyStore key gives null there and enforces the purposes, modes and
            // paddings its spec names.
            val key = SecretKeySpec(ByteArray(s.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
            held[s.keystoreAlias] = key
            return key
        }
    }
}
