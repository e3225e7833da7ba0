package com.galnodor.util

import android.util.Base64
import org.spongycastle.jce.provider.BouncyCastleProvider
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts card data before it is stored or sent: AES-256-CBC (spongycastle) with a key derived
 * from the passphrase by SHA-256; the random IV leads the Base64 result.
 */
object CardCrypto {

    @JvmStatic
    fun encrypt(plainText: String, passphrase: String): String {
        if (Security.getProvider("SC") == null) Security.addProvider(BouncyCastleProvider())
        val key = MessageDigest.getInstance("SHA-256").digest(passphrase.toByteArray(Charsets.UTF_8))
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
