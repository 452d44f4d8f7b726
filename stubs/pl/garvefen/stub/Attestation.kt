// Stand-in for Android key attestation as both stand-ins need it: the device stand-in
// (StubAndroidKeyStore) writes the key description extension into the leaf certificate, and the
// tester server stand-in (TesterServer) reads it back. Why: no Keystore or attestation CA exists
// under Robolectric. The layout follows the public KeyDescription schema (a subset of its fields).
package pl.garvefen.stub

import java.math.BigInteger
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.ASN1Boolean
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1TaggedObject
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

/** What an attestation record says about a key and the device that made it. */
internal data class AttestationRecord(
    val securityLevel: Int,
    val challenge: ByteArray,
    val deviceLocked: Boolean,
    /** 0 verified, 1 self-signed, 2 unverified, 3 failed. */
    val verifiedBootState: Int,
    val osVersion: Int,
    /** YYYYMM, as in the schema. */
    val osPatchLevel: Int,
)

internal object Attestation {
    val OID = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")
    private const val ROOT_OF_TRUST = 704
    private const val OS_VERSION = 705
    private const val OS_PATCH_LEVEL = 706
    private val ECDSA_SHA256 = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)

    fun extension(record: AttestationRecord): Extensions {
        // The verified boot key and boot hash are fixed filler bytes here, whereas a device
        // reports its actual boot key digest and boot hash.
        val rootOfTrust = DERSequence(arrayOf<ASN1Encodable>(
            DEROctetString(ByteArray(32) { 7 }), ASN1Boolean.getInstance(record.deviceLocked),
            ASN1Enumerated(record.verifiedBootState), DEROctetString(ByteArray(32) { 9 }),
        ))
        // Only the root of trust, OS version and patch level are listed here, while a device's
        // hardwareEnforced list also carries the key's purposes, algorithm, size and other
        // authorizations.
        val hardwareEnforced = DERSequence(arrayOf<ASN1Encodable>(
            DERTaggedObject(true, ROOT_OF_TRUST, rootOfTrust),
            DERTaggedObject(true, OS_VERSION, ASN1Integer(record.osVersion.toLong())),
            DERTaggedObject(true, OS_PATCH_LEVEL, ASN1Integer(record.osPatchLevel.toLong())),
        ))
        // Both versions are fixed at 300 and the unique id and softwareEnforced list are empty
        // here, whereas a device reports its own versions and puts entries such as the attestation
        // application id in softwareEnforced.
        val description = DERSequence(arrayOf<ASN1Encodable>(
            ASN1Integer(300), ASN1Enumerated(record.securityLevel),
            ASN1Integer(300), ASN1Enumerated(record.securityLevel),
            DEROctetString(record.challenge), DEROctetString(ByteArray(0)),
            DERSequence(), hardwareEnforced,
        ))
        return Extensions(Extension(OID, false, DEROctetString(description.encoded)))
    }

    /** Null when the certificate carries no attestation extension; throws when it is malformed. */
    fun read(certificate: X509Certificate): AttestationRecord? {
        val raw = certificate.getExtensionValue(OID.id) ?: return null
        val description = ASN1Sequence.getInstance(ASN1OctetString.getInstance(raw).octets)
        var locked = false
        var bootState = 3
        var osVersion = 0
        var patch = 0
        ASN1Sequence.getInstance(description.getObjectAt(7)).forEach { item ->
            val tagged = ASN1TaggedObject.getInstance(item)
            when (tagged.tagNo) {
                ROOT_OF_TRUST -> ASN1Sequence.getInstance(tagged, true).let {
                    locked = ASN1Boolean.getInstance(it.getObjectAt(1)).isTrue
                    bootState = ASN1Enumerated.getInstance(it.getObjectAt(2)).value.toInt()
                }
                OS_VERSION -> osVersion = ASN1Integer.getInstance(tagged, true).value.toInt()
                OS_PATCH_LEVEL -> patch = ASN1Integer.getInstance(tagged, true).value.toInt()
            }
        }
        return AttestationRecord(
            ASN1Enumerated.getInstance(description.getObjectAt(1)).value.toInt(),
            ASN1OctetString.getInstance(description.getObjectAt(4)).octets,
            locked, bootState, osVersion, patch,
        )
    }

    /** An X.509 v3 certificate signed with SHA256withECDSA by [signer]. */
    fun certificate(
        subject: String, issuer: String, key: PublicKey, signer: PrivateKey,
        notBefore: Date, notAfter: Date, extensions: Extensions? = null,
    ): X509Certificate {
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(BigInteger(64, java.security.SecureRandom()).add(BigInteger.ONE)))
            setSignature(ECDSA_SHA256)
            setIssuer(X500Name(issuer))
            setSubject(X500Name(subject))
            setStartDate(Time(notBefore))
            setEndDate(Time(notAfter))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.encoded))
            if (extensions != null) setExtensions(extensions)
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(signer)
            update(tbs.encoded)
            sign()
        }
        val der = DERSequence(arrayOf<ASN1Encodable>(tbs, ECDSA_SHA256, DERBitString(signature))).encoded
        return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
    }
}
