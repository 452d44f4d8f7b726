/*
 * Runs an on-device risk inspection, compares it with a baseline saved for the current enrollment,
 * and uploads a challenge-bound summary to the backend. schedule and onResume queue RiskWorker
 * through WorkManager, and run does the inspection, decides whether to skip, uploads, and then
 * persists the result. A completion time and a new baseline are saved only when the server accepts
 * a complete, unblocked report. markReviewed records a successful outcome's fingerprint and time,
 * and requireReviewed later re-inspects the phone and rejects it if enrollment, time or
 * fingerprint no longer match.
 */
package pl.garvefen.tester.diagnostics

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import pl.garvefen.tester.BuildConfig
import pl.garvefen.tester.TesterConsent
import pl.garvefen.tester.network.Backend
import pl.garvefen.tester.network.NetworkFailures
import pl.garvefen.tester.security.DeviceKeys

object RiskChecks {
    /**
     * Unique work names, so repeated enqueues leave at most one periodic and one immediate job.
     */
    const val PERIODIC="cien-weekly-diagnostics"
    const val IMMEDIATE="cien-diagnostics-now"
    /**
     * Holds the baseline, completion clocks, last message, lastAttemptOk and the review fields,
     * all tied to one enrollment id.
     */
    const val PREFS="risk-baseline-v1"

    /**
     * Captures wall time, elapsed time since boot and the boot count together; the boot count
     * becomes -1 when the setting cannot be read.
     */
    fun time(context: Context): Completion {
        return Completion(System.currentTimeMillis(), SystemClock.elapsedRealtime(), runCatching { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT) }.getOrDefault(-1))
    }
    /**
     * Null when the phone has not been enrolled; every stored baseline or review is compared
     * against this id.
     */
    private fun boundId(context: Context): String? {
        return context.getSharedPreferences("enrollment", Context.MODE_PRIVATE).getString("id", null)
    }
    private fun last(context: Context): Completion? {
        val preferences=context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A completion saved under another enrollment counts as none, so a new enrollment starts
        // with no completed check.
        if(preferences.getString("enrollment", null)!=boundId(context)||!preferences.contains("completedWall"))return null
        return Completion(preferences.getLong("completedWall", 0), preferences.getLong("completedElapsed", 0), preferences.getInt("completedBoot", -1))
    }
    fun status(context:Context):String{
        if(!TesterConsent.granted(context))return "Brak zgody na badanie. Nowe kontrole są wstrzymane; konto i dane pozostają zapisane."
        val preferences=context.getSharedPreferences(PREFS,Context.MODE_PRIVATE)
        // Due takes priority, then a failed last attempt, then the finished-in-time case.
        val due=WeeklyPolicy.due(last(context),time(context))
        val reason=when{due->"Kontrola okresowa wymagana (aplikacje, podpis i aktywne usługi). "
            !preferences.getBoolean("lastAttemptOk",false)->"Poprzednia kontrola była w ciągu 7 dni; ostatnia próba nieukończona. "
            else->"Podstawowy zakres kontroli zapisany w terminie 7 dni; pozostałe braki są w raporcie. "
        }
        return reason+preferences.getString("message","Brak zakończonego raportu. To nie jest dowód braku spyware.")
    }
    fun schedule(context: Context) {
        if(!TesterConsent.granted(context))return
        // Runs daily with 30-minute exponential backoff; KEEP leaves an existing schedule and its
        // timing untouched.
        val work=PeriodicWorkRequestBuilder<RiskWorker>(1,TimeUnit.DAYS).setBackoffCriteria(BackoffPolicy.EXPONENTIAL,30,TimeUnit.MINUTES).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC,ExistingPeriodicWorkPolicy.KEEP,work)
    }
    fun onResume(context:Context){
        if(!TesterConsent.granted(context))return
        schedule(context)
        // KEEP means a resume while an immediate run is still pending does not queue a second one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE,ExistingWorkPolicy.KEEP,OneTimeWorkRequestBuilder<RiskWorker>()
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,30,TimeUnit.MINUTES).build())
    }
    /**
     * uploaded is also true when run skips the upload because nothing is due or changed.
     */
    data class Outcome(val report:RiskReport,val uploaded:Boolean,val changes:List<String>,val message:String)
    /**
     * Synchronized with the other state-changing methods so inspections, uploads and preference
     * writes do not interleave.
     */
    @Synchronized
    fun run(context:Context,force:Boolean):Outcome{
        TesterConsent.requireGranted(context)
        val preferences=context.getSharedPreferences(PREFS,Context.MODE_PRIVATE)
        val enrollmentId=boundId(context)
        /**
         * Seconds, not milliseconds, as sent in the report.
         */
        val observedAt=System.currentTimeMillis()/1000
        val report=RiskInspector(context).inspect()
        /**
         * A baseline from another enrollment or unparsable JSON gives an empty map, so changes are
         * computed against nothing.
         */
        val baseline=if(preferences.getString("enrollment",null)==enrollmentId)
            runCatching{val json=JSONObject(preferences.getString("baseline","{}")!!);json.keys().asSequence().associateWith(json::getString)}.getOrDefault(emptyMap())
            else emptyMap()
        val changes=report.changes(baseline)
        /**
         * Skips the network only if all of these hold: not forced, not due, no changes, complete,
         * unblocked, and the last attempt succeeded. Nothing is written in that case.
         */
        if(!force&&!WeeklyPolicy.due(last(context),time(context))&&changes.isEmpty()&&report.complete&&!report.blocked&&preferences.getBoolean("lastAttemptOk",false))
            return Outcome(report,true,changes,status(context))
        return try{
            // These checks throw IllegalStateException, which lands in the catch below with the
            // generic failure message.
            checkNotNull(enrollmentId){"Najpierw wykonaj badanie telefonu w testerze."}
            val enrollment=context.getSharedPreferences("enrollment",Context.MODE_PRIVATE)
            check(!enrollment.contains("renewPacket")){"Najpierw dokończ odnowienie badania."}
            val alias=checkNotNull(enrollment.getString("alias",null))
            val keys=DeviceKeys()
            val backend=Backend("https://tester-backend.example")
            // The challenge id and nonce go into the request, tying this upload to one
            // server-issued challenge.
            val challenge=backend.challenge("diagnostics",enrollmentId,keys.keyId(alias))
            val json=JSONObject().put("version",1).put("observedAt",observedAt).put("appVersion",BuildConfig.VERSION_CODE)
                .put("complete",report.complete).put("signals",JSONArray(report.checks.filter{it.state==RiskState.SIGNAL}.map{it.id}))
                .put("unavailable",JSONArray(report.checks.filter{it.id!="logs"&&it.state in setOf(RiskState.PARTIAL,RiskState.UNAVAILABLE)}.map{it.id}))
                .put("changes",JSONArray(changes)).put("blocked",report.blocked)
            val request=JSONObject().put("protocol", "cien-tester-v1").put("purpose","diagnostics").put("enrollmentId",enrollmentId)
                .put("keyId",keys.keyId(alias)).put("challengeId",challenge.id).put("nonce",challenge.nonce).put("report",json)
            // Consent is checked again just before sending, because inspection and the challenge
            // round trip take time.
            TesterConsent.requireGranted(context)
            val stored=backend.action(enrollmentId,"diagnostics",request,alias,keys)
            // The server must confirm storage for this same enrollment, or the attempt fails.
            check(stored.getBoolean("stored")&&stored.getString("enrollmentId")==enrollmentId)
            // A report counts as uploaded only if it is complete, unblocked and confirmed complete
            // by the server.
            val uploaded=report.complete&&!report.blocked&&stored.getBoolean("complete")
            val message=when{report.blocked->"Niezgodny podpis testera. Dostęp zablokowany; nie kasujemy danych."
                !report.complete->"Część wymaganych odczytów niedostępna. Nie odnowiono zakończonej kontroli."
                changes.isNotEmpty()->"Zmiany: ${changes.joinToString()}. Przejrzyj raport. Wynik nie oznacza braku infekcji."
                else->"Zakończono dostępny zakres. Przejrzyj wskaźniki i ograniczenia; to nie jest pełny skan malware."}
            // The message and lastAttemptOk are always written. The baseline and completion time
            // move forward only on an upload, so a partial check never extends the deadline.
            val edit=preferences.edit().putString("message",message).putBoolean("lastAttemptOk",uploaded)
            if(uploaded){
                val completed=time(context)
                edit.putString("enrollment",enrollmentId).putString("baseline",JSONObject(report.baseline).toString())
                    .putLong("completedWall",completed.wall).putLong("completedElapsed",completed.elapsed)
                    .putInt("completedBoot",completed.boot)
            }
            // commit is synchronous, and a failed write throws into the catch so the outcome is
            // not reported as saved.
            check(edit.commit())
            Outcome(report,uploaded,changes,message)
        }catch(error:Exception){
            // IOExceptions and the pinned-key message get a network description. Every other
            // failure gets the generic text.
            val message=if(error is IOException||error.message=="Niezgodny przypięty klucz HTTPS")
                "Kontrola nieukończona. "+NetworkFailures.describe(error,"zapis diagnostyki")
            else "Kontrola nieukończona: brak potwierdzenia serwera lub dostępu do klucza/danych. Odblokuj telefon i sprawdź badanie. Poprzedni termin nie został przedłużony."
            preferences.edit().putString("message",message).putBoolean("lastAttemptOk",false).commit()
            Outcome(report,false,changes,message)
        }
    }
    @Synchronized
    fun requireCurrent(context:Context){
        // Uses the same skip rules as the worker, so an up-to-date check costs no upload.
        val outcome=run(context,false)
        if(!outcome.uploaded||!outcome.report.complete||outcome.report.blocked)error(outcome.message)
    }
    @Synchronized
    fun markReviewed(context:Context,outcome:Outcome){
        // Only a fully successful outcome may be marked reviewed.
        check(outcome.uploaded&&outcome.report.complete&&!outcome.report.blocked)
        val time=time(context)
        check(context.getSharedPreferences(PREFS,android.content.Context.MODE_PRIVATE).edit()
            .putString("reviewDigest",outcome.report.fingerprint)
            .putString("reviewEnrollment",boundId(context))
            .putLong("reviewWall",time.wall).putLong("reviewElapsed",time.elapsed)
            .putInt("reviewBoot",time.boot).commit())
    }
    @Synchronized
    fun requireReviewed(context:Context){
        TesterConsent.requireGranted(context)
        val preferences=context.getSharedPreferences(PREFS,android.content.Context.MODE_PRIVATE)
        // Fails when the review belongs to another enrollment or the latest attempt did not
        // succeed.
        if(preferences.getString("reviewEnrollment",null)!=boundId(context)||
            !preferences.getBoolean("lastAttemptOk",false))error("Przejrzyj aktualną kontrolę ryzyka.")
        if(!WeeklyPolicy.reviewed(Completion(
                preferences.getLong("reviewWall",0),
                preferences.getLong("reviewElapsed",0),
                preferences.getInt("reviewBoot",-1)),time(context)))
            error("Przejrzyj ponownie kontrolę ryzyka.")
        // A fresh inspection must still be complete, unblocked and have the same fingerprint as
        // the one reviewed.
        val report=RiskInspector(context).inspect()
        if(!report.complete||report.blocked||preferences.getString("reviewDigest",null)!=report.fingerprint)
            error("Zmienił się stan telefonu. Powtórz kontrolę ryzyka.")
    }
}
