/*
 * Stores each owner and name pair as one encrypted container file in the app's no-backup "vault"
 * directory, and hands out readers for those files. Every public call first maps owner and name to
 * a file path through fileOf. Writes stream through VaultWriter into a temp file that is then
 * renamed into place. Reads and open build a VaultReader over the same path. Both sides use one
 * KeyWrap, built lazily from a single AndroidKeyStore AES key and cached until wipe deletes the
 * files and the key together.
 */
package ir.belrifen.flame

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Container-Verwaltung: Dateien liegen als ein File pro Asset im app-privaten
 * noBackup-Verzeichnis, der Dateiname ist ein Hash aus Owner und Name (kein
 * Klartext im Dateisystem). Der Master-Key bleibt im AndroidKeyStore.
 */
object Vault {

    private const val STORE = "AndroidKeyStore"
    private const val ALIAS = "belrifen_vault_v1"

    /**
     * Only wrap and wipe assign this field, and both are synchronized; the volatile flag makes
     * their writes visible across threads.
     */
    @Volatile private var cachedWrap: KeyWrap? = null

    private fun dir(ctx: Context): File =
        File(ctx.noBackupFilesDir, "vault").apply { if (!isDirectory) mkdirs() }

    private fun generate(strongBox: Boolean): SecretKey {
        val b = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
        // StrongBox is only requested on API 28 and later, where the builder setter exists.
        if (strongBox && Build.VERSION.SDK_INT >= 28) b.setIsStrongBoxBacked(true)
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE)
        kg.init(b.build())
        return kg.generateKey()
    }

    @Synchronized
    private fun wrap(): KeyWrap {
        cachedWrap?.let { return it }
        val ks = KeyStore.getInstance(STORE).apply { load(null) }
        // Without a stored key, the first attempt asks for StrongBox, and any failure there falls
        // back to a regular keystore key. After a wipe this creates a new key, so containers
        // written before the wipe cannot be unwrapped.
        val key = (ks.getKey(ALIAS, null) as? SecretKey)
            ?: try { generate(strongBox = true) } catch (e: Exception) { generate(strongBox = false) }
        return SecretKeyWrap(key).also { cachedWrap = it }
    }

    private fun fileOf(ctx: Context, owner: String, name: String): File {
        val d = MessageDigest.getInstance("SHA-256")
            .digest("$owner\u0000$name".toByteArray())
        // Only the first 16 of the 32 digest bytes are used, giving a 32-character hex name. The
        // NUL separator keeps owner "a" with name "bc" apart from owner "ab" with name "c".
        val hex = buildString { for (i in 0 until 16) append("%02x".format(d[i])) }
        return File(dir(ctx), "$hex.pv")
    }

    fun exists(ctx: Context, owner: String, name: String) = fileOf(ctx, owner, name).isFile

    fun size(ctx: Context, owner: String, name: String): Long =
        fileOf(ctx, owner, name).length()

    /**
     * Schreibt den Inhalt von [source] verschlüsselt ins Container-File.
     * Atomar über tmp+rename – eine abgebrochene Übernahme hinterlässt kein
     * unvollständiges Asset.
     */
    fun write(ctx: Context, owner: String, name: String, source: InputStream) {
        val target = fileOf(ctx, owner, name)
        // The temp file sits beside the target in the same directory, so the rename stays within
        // one filesystem.
        val tmp = File(target.path + ".tmp")
        try {
            VaultWriter(tmp.outputStream().buffered(), wrap(), owner, name).use { out ->
                source.copyTo(out, 32 * 1024)
            }
            // If renameTo fails because the target already exists, the old target is deleted and
            // the rename is retried once; a second failure throws.
            if (!tmp.renameTo(target)) { target.delete(); if (!tmp.renameTo(target)) throw IOException("rename failed") }
        } finally {
            // After a successful rename the temp file is gone; on any exception this removes the
            // partial file, so only complete containers carry the .pv name.
            if (tmp.exists()) tmp.delete()
        }
    }

    fun write(ctx: Context, owner: String, name: String, data: ByteArray) =
        write(ctx, owner, name, data.inputStream())

    /** Komplett-Lesen ins RAM; null, wenn die Datei fehlt oder nicht lesbar ist. */
    fun read(ctx: Context, owner: String, name: String): ByteArray? {
        val f = fileOf(ctx, owner, name)
        if (!f.isFile) return null
        // Any failure, such as a failed unwrap or a rejected chunk, returns null, exactly like a
        // missing file.
        return try { VaultReader(f, wrap(), owner, name).use { it.readAll() } } catch (e: Exception) { null }
    }

    fun open(ctx: Context, owner: String, name: String): VaultReader? {
        val f = fileOf(ctx, owner, name)
        if (!f.isFile) return null
        // The caller owns the returned reader and must close it to release the file handle.
        return try { VaultReader(f, wrap(), owner, name) } catch (e: Exception) { null }
    }

    fun delete(ctx: Context, owner: String, name: String) {
        fileOf(ctx, owner, name).delete()
    }

    /**
     * Löscht alle Container-Dateien und danach den Master-Key im KeyStore.
     * Crypto-Shredding: ohne Key sind eventuell verbliebene Container-Files
     * nutzlos.
     */
    @Synchronized
    fun wipe(ctx: Context) {
        // Leftover .tmp files are removed too. listFiles yields null if the directory cannot be
        // listed, and each delete result is ignored.
        dir(ctx).listFiles()?.forEach { it.delete() }
        try {
            KeyStore.getInstance(STORE).apply { load(null) }
                .also { if (it.containsAlias(ALIAS)) it.deleteEntry(ALIAS) }
        } catch (_: Exception) { /* KeyStore-Fehler ignorieren */ }
        // Cleared after the key entry is gone, so the next wrap call generates a fresh key instead
        // of reusing the cached one.
        cachedWrap = null
    }

    /** Gesamtgröße aller Container-Dateien in Bytes. */
    fun totalBytes(ctx: Context): Long = dir(ctx).listFiles()?.sumOf { it.length() } ?: 0L
}
