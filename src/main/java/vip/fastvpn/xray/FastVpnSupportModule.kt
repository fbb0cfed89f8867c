/*
 * Exposes support-chat functions to React Native as FastVpnSupport. configure stores the session
 * in preferences and registers for support pushes, while request, upload and download hand off to
 * SupportRequests. pickImage opens a system image picker, and its result comes back through the
 * activity listener added in init. That listener matches the result by request code 4921 and
 * settles the single pending promise held in picker. invalidate removes the listener and rejects
 * any pick still waiting.
 */
package vip.fastvpn.xray

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.MediaStore

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class FastVpnSupportModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Holds at most one pending pick; pickImage rejects a second call while this is set.
     */
    private var picker: Promise? = null

    override fun getName() = "FastVpnSupport"

    private val listener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != 4921) return
            // Clears picker before settling so that the next pickImage is accepted.
            val promise = picker ?: return
            picker = null
            val uri = data?.data
            // A cancelled pick or a missing uri resolves with null rather than rejecting.
            if (resultCode != Activity.RESULT_OK || uri == null) return promise.resolve(null)
            val type = context.contentResolver.getType(uri).orEmpty()
            if (!type.startsWith("image/")) return promise.reject("SUPPORT_IMAGE", "Выберите изображение")
            // Only png, webp and gif keep their own extension; image/jpeg and any other image type
            // become image.jpg.
            val ext = when (type) {
                "image/png" -> "png"; "image/webp" -> "webp"; "image/gif" -> "gif"; else -> "jpg"
            }
            promise.resolve(Arguments.createMap().apply {
                putString("uri", uri.toString()); putString("type", type); putString("name", "image.$ext")
            })
        }
    }

    init {
        context.addActivityEventListener(listener)
    }

    @ReactMethod
    fun configure(token: String, scope: String, hwid: String, promise: Promise) {
        // The token must be exactly 64 lowercase hex characters and the scope 36 characters of hex
        // digits and hyphens; hwid is stored unchecked.
        if (!Regex("[a-f0-9]{64}").matches(token) || !Regex("[a-f0-9-]{36}").matches(scope)) {
            return promise.reject("SUPPORT_SESSION", "Некорректная сессия")
        }
        context.getSharedPreferences("fastvpn_settings", Context.MODE_PRIVATE).edit()
            .putString("supportToken", token).putString("supportScope", scope).putString("supportHwid", hwid).apply()
        FastVpnNotifier.registerSupportPush(context)
        promise.resolve(true)
    }

    @ReactMethod
    fun request(path: String, method: String, body: String?, token: String, promise: Promise) {
        SupportRequests.request(context, path, method, body, token, promise)
    }

    @ReactMethod
    fun pickImage(promise: Promise) {
        val activity = context.currentActivity ?: return promise.reject("SUPPORT_IMAGE", "Экран приложения недоступен")
        if (picker != null) return promise.reject("SUPPORT_IMAGE", "Выбор уже открыт")
        picker = promise
        try {
            // Android 13 (TIRAMISU) and later use the PICK_IMAGES action, while older versions
            // pick from external image storage.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Intent("android.provider.action.PICK_IMAGES").setType("image/*")
                         else Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivityForResult(intent, 4921)
        } catch (_: Exception) {
            // If starting the picker throws, picker is cleared so that later picks aren't blocked.
            picker = null
            promise.reject("SUPPORT_IMAGE", "На устройстве нет приложения для выбора картинок")
        }
    }

    @ReactMethod
    fun upload(uri: String, name: String, type: String, token: String, promise: Promise) {
        SupportRequests.upload(context, uri, name, type, token, promise)
    }

    @ReactMethod
    fun download(path: String, token: String, promise: Promise) {
        SupportRequests.download(context, path, token, promise)
    }

    override fun invalidate() {
        context.removeActivityEventListener(listener)
        // Settles a pending pick so the JavaScript caller isn't left waiting after the module goes
        // away.
        picker?.reject("SUPPORT_CANCELLED", "Выбор отменён"); picker = null
        super.invalidate()
    }
}
