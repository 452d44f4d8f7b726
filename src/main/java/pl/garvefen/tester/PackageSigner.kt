package pl.garvefen.tester

import android.content.pm.PackageManager
import pl.garvefen.alpha.AlphaCrypto

/**
 * Lowercase hex SHA-256 of the package's only signing certificate; several signers throw, so they
 * cannot match a single pinned digest. A missing package throws NameNotFoundException.
 */
fun packageSigner(pm: PackageManager, packageName: String): String = AlphaCrypto.hash(
    checkNotNull(pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo)
        .apkContentsSigners.single().toByteArray(),
)
