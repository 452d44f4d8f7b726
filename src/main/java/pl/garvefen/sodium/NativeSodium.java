/*
 * Declares native bindings from the cien_sodium library: version, random bytes, encrypt and
 * decrypt with key, nonce and aad, and hkdf.
 */
package pl.garvefen.sodium;

final class NativeSodium {
    static {
        // Loading runs once at class initialization, so a missing library makes the first use of
        // this class fail.
        System.loadLibrary("cien_sodium");
    }

    private NativeSodium() {}

    static native String version();
    static native byte[] random(int length);
    static native byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plaintext);
    static native byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] ciphertext);
    static native byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int length);
}
