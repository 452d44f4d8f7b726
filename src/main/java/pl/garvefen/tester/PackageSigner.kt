package pl.garvefen.tester

import android.content.pm.PackageManager
import pl.garvefen.alpha.AlphaCrypto

/**
 * Lowercase hex SHA-256 of the package's only signing certificate. Several signers or a rotated
 * signing history throw IllegalStateException, so neither can match a single pinned digest. A
 * missing package throws NameNotFoundException.
 */
fun packageSigner(pm: PackageManager, packageName: String): String {
    val signing = checkNotNull(
        pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo,
    )
    check(!signing.hasMultipleSigners() && !signing.hasPastSigningCertificates())
    return AlphaCrypto.hash(signing.apkContentsSigners.single().toByteArray())
}
