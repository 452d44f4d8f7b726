/* JNI side of pl.garvefen.sodium.NativeSodium over libsodium. */
#include <jni.h>
#include <sodium.h>
#include <stdlib.h>
#include <string.h>

static void throw_illegal(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

static int ready(JNIEnv *env) {
    if (sodium_init() < 0) {
        jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
        if (type != NULL) (*env)->ThrowNew(env, type, "sodium_init failed");
        return 0;
    }
    return 1;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, size_t length) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize) length);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, (jsize) length, (const jbyte *) data);
    return out;
}

/* Copies a Java array (null reads as empty); the caller frees the result. */
static unsigned char *from_java(JNIEnv *env, jbyteArray array, size_t *length) {
    *length = array == NULL ? 0 : (size_t) (*env)->GetArrayLength(env, array);
    unsigned char *copy = malloc(*length == 0 ? 1 : *length);
    if (copy != NULL && *length > 0) (*env)->GetByteArrayRegion(env, array, 0, (jsize) *length, (jbyte *) copy);
    return copy;
}

JNIEXPORT jstring JNICALL Java_pl_garvefen_sodium_NativeSodium_version(JNIEnv *env, jclass type) {
    if (!ready(env)) return NULL;
    return (*env)->NewStringUTF(env, sodium_version_string());
}

JNIEXPORT jbyteArray JNICALL Java_pl_garvefen_sodium_NativeSodium_random(JNIEnv *env, jclass type, jint length) {
    if (!ready(env)) return NULL;
    if (length < 0) { throw_illegal(env, "negative length"); return NULL; }
    unsigned char *buffer = malloc(length == 0 ? 1 : (size_t) length);
    if (buffer == NULL) return NULL;
    randombytes_buf(buffer, (size_t) length);
    jbyteArray out = to_java(env, buffer, (size_t) length);
    free(buffer);
    return out;
}

static jbyteArray aead(JNIEnv *env, jbyteArray key, jbyteArray nonce, jbyteArray aad, jbyteArray input, int seal) {
    if (!ready(env)) return NULL;
    size_t key_length, nonce_length, aad_length, input_length;
    unsigned char *k = from_java(env, key, &key_length);
    unsigned char *n = from_java(env, nonce, &nonce_length);
    unsigned char *a = from_java(env, aad, &aad_length);
    unsigned char *in = from_java(env, input, &input_length);
    unsigned char *out = malloc(input_length + crypto_aead_xchacha20poly1305_ietf_ABYTES);
    jbyteArray result = NULL;
    unsigned long long out_length = 0;
    if (k == NULL || n == NULL || a == NULL || in == NULL || out == NULL) {
        /* allocation failed: result stays null */
    } else if (key_length != crypto_aead_xchacha20poly1305_ietf_KEYBYTES) {
        throw_illegal(env, "key must be 32 bytes");
    } else if (nonce_length != crypto_aead_xchacha20poly1305_ietf_NPUBBYTES) {
        throw_illegal(env, "nonce must be 24 bytes");
    } else if (seal) {
        crypto_aead_xchacha20poly1305_ietf_encrypt(out, &out_length, in, input_length, a, aad_length, NULL, n, k);
        result = to_java(env, out, (size_t) out_length);
    } else if (input_length >= crypto_aead_xchacha20poly1305_ietf_ABYTES &&
               crypto_aead_xchacha20poly1305_ietf_decrypt(out, &out_length, NULL, in, input_length, a, aad_length, n, k) == 0) {
        result = to_java(env, out, (size_t) out_length);
    }
    if (k != NULL) { sodium_memzero(k, key_length); free(k); }
    if (out != NULL) { sodium_memzero(out, input_length); free(out); }
    free(n); free(a); free(in);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_pl_garvefen_sodium_NativeSodium_encrypt(
        JNIEnv *env, jclass type, jbyteArray key, jbyteArray nonce, jbyteArray aad, jbyteArray plaintext) {
    return aead(env, key, nonce, aad, plaintext, 1);
}

/* Returns null when the tag does not verify. */
JNIEXPORT jbyteArray JNICALL Java_pl_garvefen_sodium_NativeSodium_decrypt(
        JNIEnv *env, jclass type, jbyteArray key, jbyteArray nonce, jbyteArray aad, jbyteArray ciphertext) {
    return aead(env, key, nonce, aad, ciphertext, 0);
}

/* HKDF-SHA256 (RFC 5869) from HMAC-SHA256: libsodium 1.0.18 has no HKDF call. */
JNIEXPORT jbyteArray JNICALL Java_pl_garvefen_sodium_NativeSodium_hkdf(
        JNIEnv *env, jclass type, jbyteArray ikm, jbyteArray salt, jbyteArray info, jint length) {
    if (!ready(env)) return NULL;
    if (length <= 0 || length > 255 * crypto_auth_hmacsha256_BYTES) { throw_illegal(env, "bad hkdf length"); return NULL; }
    size_t ikm_length, salt_length, info_length;
    unsigned char *i = from_java(env, ikm, &ikm_length);
    unsigned char *s = from_java(env, salt, &salt_length);
    unsigned char *f = from_java(env, info, &info_length);
    unsigned char *okm = malloc((size_t) length);
    jbyteArray result = NULL;
    if (i != NULL && s != NULL && f != NULL && okm != NULL) {
        unsigned char zero[crypto_auth_hmacsha256_BYTES] = {0};
        unsigned char prk[crypto_auth_hmacsha256_BYTES];
        unsigned char block[crypto_auth_hmacsha256_BYTES];
        crypto_auth_hmacsha256_state state;
        /* Extract: an empty salt stands for HashLen zero bytes. */
        crypto_auth_hmacsha256_init(&state, salt_length == 0 ? zero : s, salt_length == 0 ? sizeof zero : salt_length);
        crypto_auth_hmacsha256_update(&state, i, ikm_length);
        crypto_auth_hmacsha256_final(&state, prk);
        /* Expand: T(n) = HMAC(PRK, T(n-1) | info | n). */
        size_t done = 0;
        unsigned char counter = 1;
        while (done < (size_t) length) {
            crypto_auth_hmacsha256_init(&state, prk, sizeof prk);
            if (counter > 1) crypto_auth_hmacsha256_update(&state, block, sizeof block);
            crypto_auth_hmacsha256_update(&state, f, info_length);
            crypto_auth_hmacsha256_update(&state, &counter, 1);
            crypto_auth_hmacsha256_final(&state, block);
            size_t take = (size_t) length - done < sizeof block ? (size_t) length - done : sizeof block;
            memcpy(okm + done, block, take);
            done += take;
            counter++;
        }
        result = to_java(env, okm, (size_t) length);
        sodium_memzero(prk, sizeof prk);
        sodium_memzero(block, sizeof block);
        sodium_memzero(okm, (size_t) length);
    }
    if (i != NULL) { sodium_memzero(i, ikm_length); free(i); }
    free(s); free(f); free(okm);
    return result;
}
