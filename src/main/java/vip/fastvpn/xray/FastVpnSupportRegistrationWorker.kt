/*
 * Registers the Firebase messaging token, but only when Google Play services are available. The
 * token is awaited for up to 20 seconds and then passed to FastVpnNotifier.register. The status
 * code it returns decides whether the work succeeds, retries or fails.
 */
package vip.fastvpn.xray

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

class FastVpnSupportRegistrationWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) != ConnectionResult.SUCCESS) {
            return Result.success()
        }

        return try {
            val token = Tasks.await(
                FirebaseMessaging.getInstance().token,
                20,
                TimeUnit.SECONDS
            )
            val statusCode = FastVpnNotifier.register(applicationContext, token)
            // Any 2xx code or a 401 ends as success; other codes retry while runAttemptCount is
            // below 8, so attempt 7 retries and attempt 8 fails.
            if (statusCode in HttpURLConnection.HTTP_OK until HttpURLConnection.HTTP_MULT_CHOICE ||
                statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
            ) {
                Result.success()
            } else if (runAttemptCount < 8) {
                Result.retry()
            } else {
                Result.failure()
            }
        } catch (e: Exception) {
            // Timeouts and other exceptions share the same eight-attempt limit.
            if (runAttemptCount < 8) Result.retry() else Result.failure()
        }
    }
}
