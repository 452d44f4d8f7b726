package pl.garvefen.tester

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The stand-in certificate bytes that sign the tester here; no certificate matches the pinned digest. */
val TESTER_CERT = "stand-in tester certificate".toByteArray()

/** Runs the main looper beside background work until [done]. */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

fun installSigned(context: Context, info: PackageInfo, cert: ByteArray) {
    info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
    shadowOf(context.packageManager).installPackage(info)
}

/** Signs the tester with [TESTER_CERT] and gives it the broad package visibility it declares. */
fun signTester(app: Application) {
    installSigned(app, app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS), TESTER_CERT)
    shadowOf(app).grantPermissions(android.Manifest.permission.QUERY_ALL_PACKAGES)
}

/** "Dalej" with consent given, through the app's model: the tester's enrolment id. */
fun enrolTester(app: Application): String {
    TesterConsent.grant(app)
    val model = TesterViewModel(app)
    model.checkPhone()
    settle { !model.state.value.busy }
    return checkNotNull(model.state.value.enrollmentId) { model.state.value.message }
}
