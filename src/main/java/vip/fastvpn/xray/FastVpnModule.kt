/*
 * Bridges a React Native screen to the VPN, ping and profile services through the JS module named
 * FastVpnXray. Each method checks its arguments, saves settings or writes request files, starts an
 * Android service with an action intent and settles the JS promise. Profile operations (prepare,
 * connect, switch, convert, version) go through runProfileJob: it writes an input file, parks the
 * promise in pendingProfileJobs and polls for an output file on a two-thread executor. Ping
 * batches write one config per job, start the ping service once per job, emit an event as each
 * result file appears and resolve a JSON summary at the end. Status broadcasts are forwarded as
 * events while JS listeners exist. invalidate detaches the receiver and activity listener, rejects
 * the pending permission and profile promises and stops the executor.
 */
package vip.fastvpn.xray

import android.app.Activity
import android.app.NotificationManager
import android.app.StatusBarManager
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.AtomicFile
import android.util.Base64

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONObject

import vip.fastvpn.xray.vpn.FastVpnService

/**
 * Holds state that is touched from bridge calls, the status receiver, the profile-wait executor
 * and the per-call ping threads.
 */
class FastVpnModule(private val appContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(appContext) {
  /**
   * JavaScript reaches this module under this name, so every JS caller depends on it.
   */
  override fun getName(): String = "FastVpnXray"

  companion object {
    /**
     * Preferences file that this class also reads and writes directly for the notification HWID
     * and the last admin notification id.
     */
    const val SETTINGS_FILE = "fastvpn_settings"
    /**
     * Config file under filesDir whose presence and size getDiagnosticLogs reports.
     */
    const val CONFIG_FILE = "active-xray-config.json"
    /**
     * Request code that lets the activity listener tell the VPN consent result apart from other
     * activity results.
     */
    private const val VPN_PERMISSION_REQUEST = 4817
    private const val STATUS_EVENT = "FastVpnStatusChanged"
    private const val PING_RESULT_EVENT = "FastVpnPingResult"
  }

  /**
   * Promise of the one VPN consent dialog now open. It is null when no dialog is open, and
   * requestPermission uses this to refuse a second request made at the same time.
   */
  private var permissionPromise: Promise? = null
  /**
   * Kept by addListener and removeListeners. Status events are emitted only while it is above
   * zero.
   */
  private var statusListenerCount = 0
  private var statusReceiverRegistered = false
  /**
   * Ping session ids cancelled from JS. The pingProfiles wait loop checks this set on every pass,
   * and cancelPingSession removes each id again after 30 seconds.
   */
  private val cancelledPingSessions = ConcurrentHashMap.newKeySet<String>()
  /**
   * Counter suffix that keeps profile job ids distinct when two jobs start in the same
   * millisecond.
   */
  private val profileJobCounter = AtomicLong(0)
  /**
   * Promises of profile jobs still waiting for output, keyed by job id. Whoever removes an entry
   * first, the waiter or invalidate, settles that promise, so each promise is settled only once.
   */
  private val pendingProfileJobs = ConcurrentHashMap<String, Promise>()
  /**
   * Two daemon threads poll profile outputs, so at most two profile jobs are waited on at once and
   * the rest queue. Being daemon threads, they do not keep the process alive.
   */
  private val profileWaitExecutor = Executors.newFixedThreadPool(2) { runnable ->
    Thread(runnable, "fastvpn-profile-wait").apply { isDaemon = true }
  }
  /**
   * Forwards the service's status broadcast to JS with a freshly read status map, not data from
   * the intent.
   */
  private val statusReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
      if (intent?.action == "vip.fastvpn.xray.STATUS_CHANGED" && statusListenerCount > 0) {
        // Any failure while emitting is swallowed, so onReceive never throws.
        runCatching {
          appContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(STATUS_EVENT, readStatusMap())
        }
      }
    }
  }
  /**
   * Resolves the pending consent promise with true only for RESULT_OK. A cancelled dialog resolves
   * false rather than rejecting, and the slot is cleared for the next request.
   */
  private val activityListener: ActivityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      if (requestCode != VPN_PERMISSION_REQUEST) {
        return
      }
      permissionPromise?.resolve(resultCode == Activity.RESULT_OK)
      permissionPromise = null
    }
  }

  /**
   * Registered at construction so the listener exists before any consent dialog can return.
   * invalidate removes it again.
   */
  init {
    appContext.addActivityEventListener(activityListener)
  }

  /**
   * Same flow as connect but with the PROFILE_SWITCH action. A failure in logging, saving or
   * validation is logged as switch_failed and rejected with VPN_SWITCH_FAILED.
   */
  @ReactMethod
  fun switchServer(
    payload: String,
    format: String,
    settings: ReadableMap,
    serverId: String,
    serverName: String,
    promise: Promise
  ) {
    runCatching {
      DiagnosticsLog.writeLogEntry(
        appContext,
        "MODULE",
        "switch_requested",
        "server=" + serverName.trim().take(120)
      )
      // Settings are saved before the job starts, so they stay stored even if the profile job
      // later fails.
      saveSettings(settings)
      runProfileJob(
        "vip.fastvpn.xray.PROFILE_SWITCH",
        profileOperationPayload(payload, format, serverId, serverName),
        "VPN_SWITCH_FAILED",
        promise
      )
    }.onFailure {
      DiagnosticsLog.writeLogEntry(
        appContext,
        "MODULE",
        "switch_failed",
        it.message ?: it.javaClass.simpleName
      )
      promise.reject("VPN_SWITCH_FAILED", it.message, it)
    }
  }

  @ReactMethod
  fun updateSettings(settings: ReadableMap, promise: Promise) {
    runCatching {
      // Detects the kill switch being turned off: true only when the stored value was on and the
      // new map does not set it to true, so a missing key also counts as off. Example: stored true
      // and the new map lacks killSwitch gives true, and the service receives DISABLE_KILL_SWITCH.
      val previous = VpnStateStore.loadSettings(appContext)
      val disablesKillSwitch = previous.optBoolean("killSwitch", false) &&
        !(settings.hasKey("killSwitch") && settings.getBoolean("killSwitch"))
      saveSettings(settings)
      if (disablesKillSwitch) {
        appContext.startService(Intent(appContext, FastVpnService::class.java).setAction("vip.fastvpn.xray.DISABLE_KILL_SWITCH"))
      }
      // A tunnel that is connected or connecting gets APPLY_SETTINGS so the service can pick up
      // the new values. A disconnected tunnel is left alone.
      val state = VpnStateStore.loadState(appContext)
      if (state.optString("state", "disconnected") == "connected" || state.optString("state") == "connecting") {
        appContext.startService(Intent(appContext, FastVpnService::class.java).setAction("vip.fastvpn.xray.APPLY_SETTINGS"))
      }
      promise.resolve(true)
    }.onFailure { promise.reject("VPN_SETTINGS_FAILED", it.message, it) }
  }

  @ReactMethod
  fun isTelevision(promise: Promise) {
    // Resolves true only when the current UI mode type is television.
    val uiModeManager = appContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    promise.resolve(uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
  }

  @ReactMethod
  fun requestQuickSettingsTile(promise: Promise) {
    // requestAddTileService exists only from API 33, so older systems get -2 instead of a
    // StatusBarManager result code.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      promise.resolve(-2)
      return
    }
    try {
      val statusBarManager = appContext.getSystemService(StatusBarManager::class.java)
      // The callback runs on the main executor and resolves with the integer result code from the
      // system.
      statusBarManager.requestAddTileService(
        ComponentName(appContext, FastVpnTileService::class.java),
        "FASTVPN",
        Icon.createWithResource(appContext, R.drawable.tile_vpn_key),
        appContext.mainExecutor
      ) { result -> promise.resolve(result) }
    } catch (error: Throwable) {
      promise.reject("QUICK_TILE_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun scheduleSubscriptionExpiry(expiresAtSeconds: Double, botUrl: String, promise: Promise) {
    runCatching {
      // The seconds value comes from JS as a Double and is cut to a Long before scheduling.
      SubscriptionNotifier.scheduleExpiry(appContext, expiresAtSeconds.toLong(), botUrl)
      promise.resolve(true)
    }.onFailure { promise.reject("EXPIRY_NOTIFICATION_FAILED", it.message, it) }
  }

  @ReactMethod
  fun setNotificationDeviceHwid(hwid: String, promise: Promise) {
    runCatching {
      // Accepts 10 to 64 characters made of ASCII letters, digits, '=' and '-'. Anything else
      // rejects with NOTIFICATION_HWID_FAILED.
      require(hwid.matches(Regex("^[a-zA-Z0-9=-]{10,64}$"))) { "Некорректный HWID" }
      appContext.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE)
        .edit()
        .putString("notificationHwid", hwid)
        .apply()
      promise.resolve(true)
    }.onFailure { promise.reject("NOTIFICATION_HWID_FAILED", it.message, it) }
  }

  @ReactMethod
  fun showAdminNotification(id: String, title: String, message: String, promise: Promise) {
    runCatching {
      val preferences = appContext.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE)
      // Shows a message at most once per id. A blank id, or the id shown last, is skipped but
      // still resolves true. The id is stored only after the notification call returns.
      if (id.isNotBlank() && preferences.getString("lastAdminNotificationId", null) != id) {
        SubscriptionNotifier.showAdminMessage(appContext, title.trim(), message.trim())
        preferences.edit().putString("lastAdminNotificationId", id).apply()
      }
      promise.resolve(true)
    }.onFailure { promise.reject("ADMIN_NOTIFICATION_FAILED", it.message, it) }
  }

  @ReactMethod
  fun cancelPingSession(sessionId: String, promise: Promise) {
    runCatching {
      // Uses the same id pattern as pingProfiles, so only ids that could have started a session
      // are accepted.
      require(sessionId.matches(Regex("^[a-zA-Z0-9_-]{1,80}$"))) { "Некорректная сессия пинга" }
      // Adding the id makes the pingProfiles wait loop for this session throw on its next pass and
      // reject with XRAY_PING_CANCELLED.
      cancelledPingSessions.add(sessionId)
      appContext.startService(
        Intent(appContext, FastVpnPingService::class.java)
          .setAction("vip.fastvpn.xray.PING_CANCEL_SESSION")
          .putExtra("sessionId", sessionId)
      )
      // After 30 seconds the id is forgotten, so the same session id can be used again. The
      // session directory is then deleted along with whatever it still holds.
      Thread {
        Thread.sleep(30_000)
        cancelledPingSessions.remove(sessionId)
        FastVpnPingService.pingSessionDirectory(appContext, sessionId).deleteRecursively()
      }.apply {
        name = "fastvpn-ping-cleanup"
        isDaemon = true
      }.start()
      promise.resolve(true)
    }.onFailure { promise.reject("XRAY_PING_CANCEL_FAILED", it.message, it) }
  }

  @ReactMethod
  fun pingProfiles(
    sessionId: String,
    jobsJson: String,
    targetUrl: String,
    timeoutSeconds: Int,
    pingType: String,
    pingMode: String,
    promise: Promise
  ) {
    // Runs on its own daemon thread because it blocks until every job reports or the deadline
    // passes. Each job is a jobId plus an Xray JSON config, and results arrive as files written by
    // the ping service.
    Thread {
      val files = ArrayList<File>()
      val outputs = ArrayList<File>()
      try {
        runCatching {
          require(sessionId.matches(Regex("^[a-zA-Z0-9_-]{1,80}$"))) { "Некорректная сессия пинга" }
          // Limits are 80 MiB for the whole batch, 8 MiB per config and 1 to 30 jobs. Each config
          // is parsed once only to prove it is valid JSON.
          require(jobsJson.toByteArray(Charsets.UTF_8).size <= 80 * 1024 * 1024) { "Пакет пинга слишком большой" }
          val jobs = JSONArray(jobsJson)
          require(jobs.length() in 1..30) { "В пакете пинга должно быть от 1 до 30 профилей" }
          val parsedJobs = (0 until jobs.length()).map { index ->
            val job = jobs.optJSONObject(index) ?: error("Некорректное задание пинга")
            val jobId = job.optString("jobId")
            require(jobId.matches(Regex("^[a-zA-Z0-9_-]{1,80}$"))) { "Некорректное задание пинга" }
            val config = job.optString("configJson")
            require(config.toByteArray(Charsets.UTF_8).size <= 8 * 1024 * 1024) { "Конфигурация пинга слишком большая" }
            JSONObject(config)
            jobId to config
          }
          val uri = Uri.parse(targetUrl)
          // Only http or https URLs of at most 2048 characters, with a host and without user info,
          // are accepted.
          require(targetUrl.length <= 2048 && (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank() && uri.userInfo.isNullOrBlank()) {
            "Некорректный URL пинга"
          }
          require(pingType in listOf("proxy", "proxy-head", "tcp", "icmp")) { "Некорректный тип пинга" }
          require(pingMode in listOf("default", "double", "keepalive")) { "Некорректный режим пинга" }
          // The timeout is clamped to 5..15 seconds: 2 becomes 5 and 40 becomes 15.
          val requestedTimeout = timeoutSeconds.coerceIn(5, 15)
          val sessionDirectory = FastVpnPingService.pingSessionDirectory(appContext, sessionId).apply {
            mkdirs()
          }
          // Each config is written as <jobId>.config.json in the session directory. Any leftover
          // result file with the same ids is deleted first, so an old result is never reported as
          // new.
          parsedJobs.forEach { (jobId, config) ->
            val input = File(sessionDirectory, "$jobId.config.json").apply { writeText(config) }
            val output = FastVpnPingService.pingResultFile(appContext, sessionId, jobId).apply { delete() }
            files.add(input)
            outputs.add(output)
          }
          // Proxy pings in double or keepalive mode take two measurements, so each profile's
          // allowance doubles.
          val targetPingCount = if (pingType.contains("proxy") && pingMode != "default") 2 else 1
          val perProfileBudgetMs = (requestedTimeout * targetPingCount + 6L) * 1000L
          val batchCount = (parsedJobs.size + 9) / 10
          // The deadline allows (timeout × pings + 6) seconds for each group of up to ten jobs,
          // plus 5 seconds. Example: timeout 10, proxy, double and 25 jobs gives 26 s × 3 groups +
          // 5 s, about 83 s from now.
          val deadline = System.currentTimeMillis() + perProfileBudgetMs * batchCount + 5_000L
          val reported = BooleanArray(parsedJobs.size)
          // One service start per job. files[index] and outputs[index] match parsedJobs[index]
          // because all three lists were filled in the same order.
          parsedJobs.indices.forEach { index ->
            appContext.startService(
              Intent(appContext, FastVpnPingService::class.java)
                .setAction("vip.fastvpn.xray.PING_TEST_PROFILE")
                .putExtra("sessionId", sessionId)
                .putExtra("jobId", parsedJobs[index].first)
                .putExtra("configPath", files[index].absolutePath)
                .putExtra("targetUrl", targetUrl)
                .putExtra("timeoutSeconds", requestedTimeout)
                .putExtra("pingType", pingType)
                .putExtra("pingMode", pingMode)
            )
          }
          // Scans the result files and emits a FastVpnPingResult event for each one that has just
          // become readable. The reported flags stop any job from being emitted twice. A file that
          // is empty or not yet valid JSON is skipped and tried again on the next pass.
          fun emitAvailableResults() {
            parsedJobs.forEachIndexed { index, (jobId, _) ->
              if (reported[index]) return@forEachIndexed
              val result = outputs[index].takeIf { it.isFile && it.length() > 0 }
                ?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
                ?: return@forEachIndexed
              reported[index] = true
              val event = Arguments.createMap().apply {
                putString("sessionId", sessionId)
                putString("jobId", jobId)
                // A missing delay is sent as -1. It goes as a double because the bridge map has no
                // long type.
                putDouble("delay", result.optLong("delay", -1L).toDouble())
                result.optString("error").takeIf { it.isNotBlank() }?.let { putString("error", it) }
              }
              // Events are sent on the UI queue thread. A failed emit is swallowed so polling
              // continues.
              appContext.runOnUiQueueThread {
                runCatching {
                  appContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(PING_RESULT_EVENT, event)
                }
              }
            }
          }
          // Polls every 25 ms until all jobs have reported or the deadline passes, checking for
          // cancellation before each scan.
          while (System.currentTimeMillis() < deadline && reported.any { !it }) {
            if (cancelledPingSessions.contains(sessionId)) throw InterruptedException("Пинг отменён")
            emitAvailableResults()
            if (reported.any { !it }) {
              Thread.sleep(25)
            }
          }
          // A last scan picks up results that landed between the final pass and the deadline.
          emitAvailableResults()
          val output = JSONArray()
          // Builds the summary in job order. A job with no readable result gets delay -1 and the
          // timeout error text. A result with blank error text gets no error key.
          parsedJobs.forEachIndexed { index, (jobId, _) ->
            val result = outputs[index].takeIf { it.isFile && it.length() > 0 }
              ?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
            output.put(JSONObject()
              .put("jobId", jobId)
              .put("delay", result?.optLong("delay", -1L) ?: -1L)
              .also { entry ->
                (result?.optString("error") ?: "").ifBlank {
                  if (result == null) "Истёк таймаут проверки" else ""
                }.takeIf { it.isNotBlank() }?.let { entry.put("error", it) }
              })
          }
          // The summary is returned as a JSON string, not as a bridge array.
          promise.resolve(output.toString())
        }.onFailure {
          // The cancellation exception thrown in the loop becomes XRAY_PING_CANCELLED. Every other
          // failure, validation included, becomes XRAY_PING_FAILED.
          if (it is InterruptedException) {
            promise.reject("XRAY_PING_CANCELLED", "Пинг отменён")
          } else {
            promise.reject("XRAY_PING_FAILED", it.message, it)
          }
        }
      } finally {
        // Runs on success, failure and cancel. Deleting a directory succeeds only when it is
        // empty, so the session directory remains if anything else is still inside;
        // cancelPingSession's cleanup deletes it recursively.
        files.forEach(File::delete)
        outputs.forEach(File::delete)
        files.firstOrNull()?.parentFile?.delete()
      }
    }.apply {
      name = "fastvpn-ping-wait-$sessionId"
      isDaemon = true
    }.start()
  }

  @ReactMethod
  fun getInstalledApps(promise: Promise) {
    // Runs off the calling thread because loading labels and icons for every launcher app takes
    // time.
    Thread {
      runCatching {
        val pm = appContext.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // API 33 and later need the ResolveInfoFlags overload, while older systems use the
        // deprecated int flags. The results are reduced to one entry per package, exclude this app
        // and are sorted by lowercase label.
        val apps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
        } else {
          @Suppress("DEPRECATION") pm.queryIntentActivities(intent, 0)
        }
          .distinctBy { it.activityInfo.packageName }
          .filter { it.activityInfo.packageName != appContext.packageName }
          .sortedWith(compareBy({ it.loadLabel(pm).toString().lowercase(Locale.ROOT) }))
        val result = Arguments.createArray()
        apps.forEach { app ->
          result.pushMap(Arguments.createMap().apply {
            putString("name", app.loadLabel(pm).toString())
            putString("packageName", app.activityInfo.packageName)
            // The icon key is left out when rendering the icon fails.
            appIconDataUrl(app.loadIcon(pm))?.let { putString("iconDataUrl", it) }
          })
        }
        promise.resolve(result)
      }.onFailure { promise.reject("INSTALLED_APPS_FAILED", it.message, it) }
    }.apply {
      name = "fastvpn-installed-apps"
      isDaemon = true
    }.start()
  }

  /**
   * Draws any drawable into a 72×72 ARGB bitmap and returns it as a base64 PNG data URL, or null
   * on any failure. The bitmap is recycled right after compression because only the encoded bytes
   * are kept.
   */
  private fun appIconDataUrl(drawable: Drawable): String? = runCatching {
    val bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, 72, 72)
    drawable.draw(Canvas(bitmap))
    val stream = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
    bitmap.recycle()
    "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
  }.getOrNull()

  @ReactMethod
  fun requestBackgroundPermission(promise: Promise) {
    // Resolves true when battery optimisation is already ignored. Otherwise it opens the system
    // prompt and resolves false at once, so the caller learns the outcome only by asking again.
    runCatching {
      val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      if (powerManager.isIgnoringBatteryOptimizations(appContext.packageName)) {
        promise.resolve(true)
        return@runCatching
      }
      // Without a foreground activity the prompt cannot be started, so the promise is rejected
      // with NO_ACTIVITY.
      val activity = appContext.currentActivity
        ?: return@runCatching promise.reject("NO_ACTIVITY", "Экран приложения недоступен")
      activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${appContext.packageName}")))
      promise.resolve(false)
    }.onFailure { promise.reject("BACKGROUND_PERMISSION_FAILED", it.message, it) }
  }

  @ReactMethod
  fun requestPermission(promise: Promise) {
    val activity = appContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Экран приложения недоступен")
      return
    }
    // VpnService.prepare returns null when consent is already granted, and then the promise
    // resolves true with no dialog. Otherwise the intent is launched and the promise waits for the
    // activity listener.
    val intent = VpnService.prepare(appContext)
    if (intent == null) {
      promise.resolve(true)
    } else if (permissionPromise != null) {
      promise.reject("PERMISSION_PENDING", "Запрос разрешения VPN уже открыт")
    } else {
      permissionPromise = promise
      activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST)
    }
  }

  @ReactMethod
  fun prepareConfig(payload: String, format: String, serverId: String, serverName: String, promise: Promise) {
    // Checks the profile and runs the PROFILE_PREPARE job without saving settings, unlike connect
    // and switchServer.
    runCatching { runProfileJob("vip.fastvpn.xray.PROFILE_PREPARE", profileOperationPayload(payload, format, serverId, serverName), "VPN_CONFIG_FAILED", promise) }
      .onFailure { promise.reject("VPN_CONFIG_FAILED", it.message, it) }
  }

  /**
   * Requires format json or share, a non-blank payload of at most 8 MiB in UTF-8 and a non-blank
   * serverId, and throws IllegalArgumentException otherwise. The JSON for the profile service
   * carries the id and name trimmed and cut to 120 characters.
   */
  private fun profileOperationPayload(payload: String, format: String, serverId: String, serverName: String): String {
    require(format == "json" || format == "share") { "Неизвестный формат профиля" }
    require(payload.isNotBlank()) { "Профиль сервера пуст" }
    require(payload.toByteArray(Charsets.UTF_8).size <= 8 * 1024 * 1024) { "Профиль сервера слишком большой" }
    require(serverId.isNotBlank()) { "Идентификатор сервера отсутствует" }
    return JSONObject()
      .put("payload", payload)
      .put("format", format)
      .put("serverId", serverId.trim().take(120))
      .put("serverName", serverName.trim().take(120))
      .toString()
  }

  /**
   * Runs one profile operation as a file exchange. The input is written atomically, the promise is
   * parked under a new job id, the service starts with the job id and input path, and a pool
   * thread polls the output file every 25 ms for up to 14 seconds. A reply with success true
   * resolves with its data field; otherwise the job rejects with errorCode and the reply's error
   * text.
   */
  private fun runProfileJob(action: String, input: String?, errorCode: String, promise: Promise) {
    // The job id is "p", then the current time in base 36, then "_" and the counter; with counter
    // 7 the id ends in _7.
    val jobId = "p" + System.currentTimeMillis().toString(36) + "_" + profileJobCounter.incrementAndGet()
    val inputFile = FastVpnProfileService.inputFile(appContext, jobId)
    val outputFile = FastVpnProfileService.outputFile(appContext, jobId)
    try {
      inputFile.parentFile?.mkdirs()
      // Any leftover output under this id is removed so the poller cannot read an old reply.
      outputFile.delete()
      if (input != null) writeAtomically(inputFile, input)
      // The promise is registered before the service starts, so invalidate can reject it even if
      // the start or the wait never finishes.
      pendingProfileJobs[jobId] = promise
      appContext.startService(Intent(appContext, FastVpnProfileService::class.java)
        .setAction(action)
        .putExtra("jobId", jobId)
        .putExtra("inputPath", inputFile.absolutePath))
      profileWaitExecutor.execute {
        try {
          val deadline = System.currentTimeMillis() + 14_000L
          while (System.currentTimeMillis() < deadline && !Thread.currentThread().isInterrupted) {
            // A non-empty output file is parsed at once. A parse failure goes to the Throwable
            // catch and rejects the job with errorCode.
            if (outputFile.isFile && outputFile.length() > 0L) {
              // Replies over 9 MiB are rejected without being read.
              if (outputFile.length() > 9L * 1024 * 1024) throw IllegalArgumentException("Ответ Xray слишком большой")
              val output = JSONObject(outputFile.readText())
              // remove returns null if invalidate already took the promise, and then nothing is
              // settled here.
              pendingProfileJobs.remove(jobId)?.let { waiter ->
                if (output.optBoolean("success")) waiter.resolve(output.opt("data"))
                else waiter.reject(errorCode, output.optString("error", "Операция Xray завершилась ошибкой"))
              }
              return@execute
            }
            Thread.sleep(25)
          }
          // Reached on the 14-second deadline, or when the thread is interrupted without an
          // exception.
          pendingProfileJobs.remove(jobId)?.reject(errorCode, "Изолированный процесс Xray не ответил")
        } catch (error: InterruptedException) {
          // Restores the interrupt flag. The interruption comes from shutdownNow in invalidate.
          Thread.currentThread().interrupt()
          pendingProfileJobs.remove(jobId)?.reject("MODULE_INVALIDATED", "Экран приложения был закрыт")
        } catch (error: Throwable) {
          pendingProfileJobs.remove(jobId)?.reject(errorCode, error.message, error)
        } finally {
          // The output file is deleted on every exit path of the waiter.
          outputFile.delete()
        }
      }
    } catch (error: RejectedExecutionException) {
      // The executor refuses new tasks once invalidate has shut it down. The job's map entry and
      // files are dropped, and the caller gets MODULE_INVALIDATED.
      pendingProfileJobs.remove(jobId)
      inputFile.delete()
      outputFile.delete()
      promise.reject("MODULE_INVALIDATED", "Экран приложения был закрыт", error)
    } catch (error: Throwable) {
      // Any other setup failure, such as the input write or the service start, undoes the same
      // state and rejects with errorCode.
      pendingProfileJobs.remove(jobId)
      inputFile.delete()
      outputFile.delete()
      promise.reject(errorCode, error.message, error)
    }
  }

  /**
   * Writes through AtomicFile so the service never sees a half-written input. The bytes go to a
   * temporary file, are synced to disk and replace the target only on finishWrite. On any error,
   * failWrite discards them and the error is thrown again.
   */
  private fun writeAtomically(target: File, value: String) {
    val atomicFile = AtomicFile(target)
    val stream = atomicFile.startWrite()
    try {
      stream.write(value.toByteArray(Charsets.UTF_8))
      stream.fd.sync()
      atomicFile.finishWrite(stream)
    } catch (error: Throwable) {
      atomicFile.failWrite(stream)
      throw error
    }
  }

  @ReactMethod
  fun connect(
    payload: String,
    format: String,
    settings: ReadableMap,
    serverId: String,
    serverName: String,
    promise: Promise
  ) {
    // Logs the request, saves settings and starts PROFILE_CONNECT. A failure before the job starts
    // is logged as connect_failed and rejected with VPN_START_FAILED.
    runCatching {
      DiagnosticsLog.writeLogEntry(
        appContext,
        "MODULE",
        "connect_requested",
        "server=" + serverName.trim().take(120)
      )
      saveSettings(settings)
      runProfileJob("vip.fastvpn.xray.PROFILE_CONNECT", profileOperationPayload(payload, format, serverId, serverName), "VPN_START_FAILED", promise)
    }.onFailure {
      DiagnosticsLog.writeLogEntry(
        appContext,
        "MODULE",
        "connect_failed",
        it.message ?: it.javaClass.simpleName
      )
      promise.reject("VPN_START_FAILED", it.message, it)
    }
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    runCatching {
      DiagnosticsLog.writeLogEntry(appContext, "MODULE", "disconnect_requested")
      // Only asks the service to disconnect. The promise resolves once the intent is sent, and the
      // new state arrives later through the status event.
      appContext.startService(Intent(appContext, FastVpnService::class.java).setAction("vip.fastvpn.xray.DISCONNECT"))
      promise.resolve(true)
    }.onFailure {
      DiagnosticsLog.writeLogEntry(
        appContext,
        "MODULE",
        "disconnect_failed",
        it.message ?: it.javaClass.simpleName
      )
      promise.reject("VPN_STOP_FAILED", it.message, it)
    }
  }

  /**
   * Reading the status may also rewrite a stale state; see readStatusMap.
   */
  @ReactMethod fun getStatus(promise: Promise) = promise.resolve(readStatusMap())

  @ReactMethod
  fun convertShareLink(link: String, promise: Promise) {
    // Share links must be non-blank and at most 1 MiB in UTF-8. The raw link is the job input, not
    // the JSON wrapper that connect uses.
    if (link.isNotBlank() && link.toByteArray(Charsets.UTF_8).size <= 1024 * 1024) {
      runProfileJob("vip.fastvpn.xray.PROFILE_CONVERT", link, "XRAY_CONVERT_FAILED", promise)
    } else {
      promise.reject("XRAY_CONVERT_FAILED", "Профиль пустой или слишком большой")
    }
  }

  @ReactMethod
  fun getCoreVersion(promise: Promise) {
    // No input file is written for the version job; the service still receives the job id and the
    // input path.
    runProfileJob("vip.fastvpn.xray.PROFILE_VERSION", null, "XRAY_VERSION_FAILED", promise)
  }

  @ReactMethod
  fun getCoreLogs(promise: Promise) {
    runCatching {
      val error = VpnStateStore.loadState(appContext).optString("error")
      val parts = mutableListOf<String>()
      if (error.isNotBlank()) parts.add("ПОСЛЕДНЯЯ ОШИБКА\n$error")
      // Gathers the last stored error and the tail of each non-empty log, at most 200,000
      // characters per file. Each file is redacted on its own and then the joined text is redacted
      // again.
      listOf("xray-error.log", "xray-access.log", "tun2socks.log").forEach { name ->
        val file = File(appContext.filesDir, name)
        if (file.isFile && file.length() > 0L) {
          parts.add("$name\n${redactSensitive(file.readText().takeLast(200_000))}")
        }
      }
      promise.resolve(redactSensitive(if (parts.isEmpty()) "Логи пока пусты" else parts.joinToString("\n\n")))
    }.onFailure { promise.reject("XRAY_LOGS_FAILED", it.message, it) }
  }

  @ReactMethod
  fun getConnectionLogs(promise: Promise) {
    runCatching {
      val state = VpnStateStore.loadState(appContext)
      // The session reported is the active config when connected, the desired config while
      // connecting and none otherwise. A blank id becomes null.
      val activeId = when (state.optString("state")) {
        "connected" -> state.optString("activeConfigId")
        "connecting" -> VpnStateStore.loadSettings(appContext).optString("desiredConfigId")
        else -> ""
      }.ifBlank { null }
      promise.resolve(redactSensitive(XraySessionManager.INSTANCE.getSessionsJson(appContext, activeId)))
    }.onFailure { promise.reject("CONNECTION_LOGS_FAILED", it.message, it) }
  }

  @ReactMethod
  fun clearCoreLogs(promise: Promise) {
    listOf("xray-error.log", "xray-access.log", "tun2socks.log").forEach { name ->
      File(appContext.filesDir, name).delete()
    }
    // Uses the same session choice as getConnectionLogs, so the session whose log is dropped is
    // the one that method would show.
    val state = VpnStateStore.loadState(appContext)
    val activeId = when (state.optString("state")) {
      "connected" -> state.optString("activeConfigId")
      "connecting" -> VpnStateStore.loadSettings(appContext).optString("desiredConfigId")
      else -> ""
    }.ifBlank { null }
    XraySessionManager.INSTANCE.removeSession(appContext, activeId)
    VpnStateStore.clearError(appContext)
    promise.resolve(true)
  }

  @ReactMethod
  fun clearConfig(promise: Promise) {
    XrayConfigStore.clearAll(appContext)
    promise.resolve(true)
  }

  @ReactMethod
  fun addDiagnosticEvent(
    event: String,
    details: String,
    promise: Promise
  ) {
    // Details from JS are redacted before they reach the diagnostics log.
    DiagnosticsLog.writeLogEntry(
      appContext,
      "APP",
      event,
      redactSensitive(details)
    )
    promise.resolve(true)
  }

  @ReactMethod
  fun getDiagnosticLogs(promise: Promise) {
    val state = VpnStateStore.loadState(appContext)
    // desiredConnected in the state wins. The service-control preference is used only when the
    // state has no boolean under that key.
    val requested = state.optBoolean(
      "desiredConnected",
      appContext.getSharedPreferences("fastvpn-service-control", Context.MODE_PRIVATE)
        .getBoolean("connection-requested", false)
    )
    val desired = VpnStateStore.loadSettings(appContext)
    val configFile = File(appContext.filesDir, CONFIG_FILE)
    // One header line of the current state and the config file's presence and size, followed by
    // the DiagnosticsLog timeline. The combined text is redacted before it is returned.
    val snapshot = buildString {
      appendLine("ТЕКУЩЕЕ СОСТОЯНИЕ")
      appendLine("state=${state.optString("state", "disconnected")} requested=$requested connectedAt=${state.optLong("connectedAt", 0L)} serverId=${state.optString("serverId", "-")} desiredConfig=${desired.optString("desiredConfigId", "legacy")} activeConfig=${state.optString("activeConfigId", "-")} error=${state.optString("error", "-")} configPresent=${configFile.isFile} configBytes=${if (configFile.isFile) configFile.length() else 0}")
      appendLine()
      append("ХРОНОЛОГИЯ")
    }
    promise.resolve(redactSensitive(snapshot + "\n" + DiagnosticsLog.readLog(appContext)))
  }

  @ReactMethod
  fun clearDiagnosticLogs(promise: Promise) {
    DiagnosticsLog.clearLog(appContext)
    // The entry is written after clearing, so the clearing itself is recorded.
    DiagnosticsLog.writeLogEntry(appContext, "MODULE", "diagnostics_cleared")
    promise.resolve(true)
  }

  @ReactMethod
  fun clearNotificationDeviceHwid(promise: Promise) {
    // Removes the HWID together with the last admin id, so a later message with an id seen before
    // is shown again. Any admin notification on screen is also cancelled.
    appContext.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE)
      .edit()
      .remove("notificationHwid")
      .remove("lastAdminNotificationId")
      .apply()
    appContext.getSystemService(NotificationManager::class.java)
      .cancel(SubscriptionNotifier.ADMIN_MESSAGE_ID)
    promise.resolve(true)
  }

  private fun redactSensitive(value: String): String {
    return value
      .replace(Regex("(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}\\b"), "<uuid>")
      .replace(Regex("""(?i)(password|passwd|token|authorization)([\"'=:\s]+)([^\s,;\"]+)"""), "$1$2<redacted>")
      .replace(Regex("""(?i)(https?://)[^/@\s]+:[^/@\s]+@"""), "$1<credentials>@")
  }

  /**
   * The count rises for every event name, so subscribing to ping results also enables status
   * events.
   */
  @ReactMethod fun addListener(eventName: String) { statusListenerCount += 1 }
  /**
   * Subtracts count, treats a negative count as zero and never goes below zero; count 3 with 2
   * listeners gives 0.
   */
  @ReactMethod fun removeListeners(count: Int) { statusListenerCount = (statusListenerCount - count.coerceAtLeast(0)).coerceAtLeast(0) }

  override fun initialize() {
    super.initialize()
    // The flag stops double registration when initialize runs again, and tells invalidate whether
    // there is anything to unregister.
    if (statusReceiverRegistered) return
    val filter = IntentFilter("vip.fastvpn.xray.STATUS_CHANGED")
    // From API 33 the receiver is registered as not exported, so only broadcasts from within the
    // app reach it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) appContext.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED) else appContext.registerReceiver(statusReceiver, filter)
    statusReceiverRegistered = true
  }

  /**
   * The profile map is emptied before shutdownNow interrupts the waiters, so their remove calls
   * find nothing and no promise is settled twice. Resetting the listener count stops events from
   * being emitted after teardown.
   */
  override fun invalidate() {
    if (statusReceiverRegistered) runCatching { appContext.unregisterReceiver(statusReceiver) }
    statusReceiverRegistered = false
    statusListenerCount = 0
    appContext.removeActivityEventListener(activityListener)
    permissionPromise?.reject("MODULE_INVALIDATED", "Экран приложения был закрыт")
    permissionPromise = null
    pendingProfileJobs.values.forEach {
      it.reject("MODULE_INVALIDATED", "Экран приложения был закрыт")
    }
    pendingProfileJobs.clear()
    profileWaitExecutor.shutdownNow()
    super.invalidate()
  }

  /**
   * Builds the map used by getStatus and by status events. A state stuck in disconnecting or
   * connecting for over 15 seconds while no connection is wanted is rewritten to disconnected and
   * logged first. Example: connecting, last updated 20 s ago and desiredConnected false gives
   * disconnected.
   */
  private fun readStatusMap(): WritableMap {
    var state = VpnStateStore.loadState(appContext)
    val stateName = state.optString("state", "disconnected")
    // A missing timestamp reads as 0, which makes the age the whole current epoch time, so such a
    // state always counts as stale.
    val stateAge = System.currentTimeMillis() - state.optLong("stateUpdatedAt", 0L)
    val controlPreferences = appContext.getSharedPreferences(
      "fastvpn-service-control",
      Context.MODE_PRIVATE
    )
    val desiredConnected = state.optBoolean(
      "desiredConnected",
      controlPreferences.getBoolean("connection-requested", false)
    )
    if (stateName == "disconnecting" && !desiredConnected && stateAge > 15_000L) {
      DiagnosticsLog.writeLogEntry(
        appContext,
        "MODULE",
        "stale_disconnect_recovered",
        "ageMs=$stateAge"
      )
      VpnStateStore.saveState(appContext, "disconnected", null, 0L, null, null, null)
      state = VpnStateStore.loadState(appContext)
    } else if (stateName == "connecting" && !desiredConnected && stateAge > 15_000L) {
      DiagnosticsLog.writeLogEntry(
        appContext,
        "MODULE",
        "stale_connect_cancelled",
        "ageMs=$stateAge"
      )
      VpnStateStore.saveState(appContext, "disconnected", null, 0L, null, null, null)
      state = VpnStateStore.loadState(appContext)
    }
    val stateValue = state.optString("state")
    // Server id and name are reported only while connected or connecting, falling back to the
    // saved settings when the state lacks them.
    val showActiveServer = stateValue == "connected" || stateValue == "connecting"
    val settings = VpnStateStore.loadSettings(appContext)
    val result = Arguments.createMap()
    result.putString("state", state.optString("state", "disconnected"))
    result.putString("error", state.optString("error").ifBlank { null })
    result.putDouble("connectedAt", state.optLong("connectedAt", 0L).toDouble())
    result.putDouble("revision", state.optLong("revision", 0L).toDouble())
    result.putBoolean("desiredConnected", desiredConnected)
    result.putString(
      "serverId",
      if (!showActiveServer) null
      else state.optString("serverId").ifBlank { settings.optString("serverId") }.ifBlank { null }
    )
    result.putString(
      "serverName",
      if (!showActiveServer) null
      else state.optString("serverName").ifBlank { settings.optString("serverName") }.ifBlank { null }
    )
    result.putString("desiredServerId", settings.optString("serverId").ifBlank { null })
    result.putString("desiredConfigId", settings.optString("desiredConfigId").ifBlank { null })
    result.putString("activeConfigId", state.optString("activeConfigId").ifBlank { null })
    // rollbackServerId is the saved server id only when the desired config id is non-blank and
    // equals lastRollbackConfigId. Otherwise it is null.
    val rollbackServerId = settings.optString("serverId")
    val rollbackConfigId = settings.optString("desiredConfigId")
    result.putString("rollbackServerId", rollbackServerId.takeIf {
      rollbackConfigId.isNotBlank() && rollbackConfigId == settings.optString("lastRollbackConfigId")
    })
    return result
  }

  private fun saveSettings(settings: ReadableMap, explicitServerId: String? = null, explicitServerName: String? = null) {
    val packages = JSONArray()
    // Null entries in perAppPackages are skipped, and a missing array stores an empty list.
    settings.takeIf { it.hasKey("perAppPackages") }?.getArray("perAppPackages")?.let { values ->
      for (index in 0 until values.size()) values.getString(index)?.let(packages::put)
    }
    VpnStateStore.updateSettings(appContext) { current ->
      current
        .put("dns", settings.takeIf { it.hasKey("dns") }?.getString("dns") ?: "1.1.1.1")
        .put("mtu", if (settings.hasKey("mtu")) settings.getInt("mtu") else 1500)
        .put("ipv6", settings.hasKey("ipv6") && settings.getBoolean("ipv6"))
        .put("autoReconnect", !settings.hasKey("autoReconnect") || settings.getBoolean("autoReconnect"))
        .put("backgroundMode", !settings.hasKey("backgroundMode") || settings.getBoolean("backgroundMode"))
        .put("keepAwake", settings.hasKey("keepAwake") && settings.getBoolean("keepAwake"))
        .put("showSpeedInNotification", !settings.hasKey("showSpeedInNotification") || settings.getBoolean("showSpeedInNotification"))
        .put("killSwitch", settings.hasKey("killSwitch") && settings.getBoolean("killSwitch"))
        .put("allowLan", !settings.hasKey("allowLan") || settings.getBoolean("allowLan"))
        .put("perAppMode", if (settings.hasKey("perAppMode")) settings.getString("perAppMode") else "off")
        .put("perAppPackages", packages)
        .put("serverId", explicitServerId?.trim()?.take(120) ?: current.optString("serverId", ""))
        .put("serverName", explicitServerName?.trim()?.take(120) ?: current.optString("serverName", ""))
    }
  }

}
