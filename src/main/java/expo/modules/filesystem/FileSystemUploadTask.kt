/*
 * Uploads a local file over HTTP and suspends until the server answers, sending throttled byte
 * progress along the way. upload clears the cancel flag, buildRequest checks the file and wraps
 * its body so that writes call emitProgress, and executeUpload enqueues the call on the shared
 * client and turns its callback into a resumed or failed continuation. activeCall and cancelled
 * are shared with cancelUpload, which both Z0 and coroutine cancellation call, so a cancel during
 * the request makes onFailure fail with K_2 instead of I_2.
 */
package expo.modules.filesystem

import e4.f_2

import expo.modules.kotlin.sharedobjects.SharedObject

import n7.I_2
import n7.K_2
import n7.t_2

import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import q7.l_2

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.suspendCancellableCoroutine

class FileSystemUploadTask : SharedObject() {
  private var activeCall: okhttp3.Call? = null

  /**
   * Volatile because cancelUpload may set it on a different thread from the OkHttp callback thread
   * that reads it.
   */
  @Volatile
  private var cancelled = false

  private val progressIntervalMs = 100.milliseconds

  /**
   * Starts at 0, so the first progress call always passes the throttle.
   */
  private var lastProgressUpdate: Long = 0

  private suspend fun executeUpload(request: Request): UploadTaskResult =
    suspendCancellableCoroutine { continuation ->
      val completed = AtomicBoolean(false)

      // Only the first outcome resumes the continuation.
      fun finishFailure(error: Exception) {
        if (completed.compareAndSet(false, true)) {
          continuation.resumeWithException(error)
        }
      }

      fun finishSuccess(result: UploadTaskResult) {
        if (completed.compareAndSet(false, true)) {
          continuation.resume(result)
        }
      }

      activeCall = httpClient.newCall(request)
      activeCall?.enqueue(
        object : Callback {
          override fun onFailure(call: okhttp3.Call, error: IOException) {
            if (cancelled) {
              finishFailure(K_2())
              return
            }

            finishFailure(I_2(error.message ?: "Upload failed"))
          }

          override fun onResponse(call: okhttp3.Call, response: Response) {
            try {
              val body = response.body?.string() ?: ""
              // Keeps only the first value for each header name: two Set-Cookie headers yield just
              // the first, and an empty list gives an empty string.
              val headers = response.headers.toMultimap().mapValues { it.value.firstOrNull() ?: "" }

              finishSuccess(
                UploadTaskResult().apply {
                  this.body = body
                  this.status = response.code
                  this.headers = headers
                },
              )
            } catch (error: Exception) {
              // Covers failures while reading the body, so the caller still gets an outcome.
              finishFailure(I_2(error.message ?: "Failed to read response"))
            }
          }
        },
      )

      // Cancelling the awaiting coroutine sets cancelled and cancels the call, so the later
      // onFailure takes the K_2 branch.
      continuation.invokeOnCancellation {
        cancelUpload()
      }
    }

  private fun buildRequest(
    url: String,
    file: FileSystemFile,
    options: UploadTaskOptions,
  ): Request {
    val tempFile = file.q1()

    // Checked before any body is built, so a missing file makes upload throw I_2 without making a
    // request.
    if (!tempFile.exists()) {
      throw I_2("File does not exist")
    }

    val requestBody =
      when (options.uploadType) {
        UploadType.MULTIPART -> {
          a_2(t_2.c(tempFile, options)) { bytesWritten, totalBytes ->
            emitProgress(bytesWritten, totalBytes)
          }
        }
        UploadType.BINARY_CONTENT -> {
          createBinaryBody(tempFile)
        }
      }

    val requestBuilder = Request.Builder().url(url)

    options.headers?.forEach { (headerName, headerValue) ->
      requestBuilder.a(headerName, headerValue)
    }

    return requestBuilder
      .method(options.httpMethod, requestBody)
      .build()
  }

  private fun createBinaryBody(file: l_2): RequestBody {
    val body = t_2.a(file, null)
    return a_2(body) { bytesWritten, totalBytes ->
      emitProgress(bytesWritten, totalBytes)
    }
  }

  // Throttles progress events; the final one is always sent.
  private fun emitProgress(
    bytesSent: Long,
    totalBytes: Long,
  ) {
    val now = System.currentTimeMillis()

    // Drops a call made less than 100 ms after the last one sent, unless it is the final byte.
    // With the last send at 1000 ms, a call at 1050 ms reporting 500 of 1000 bytes is dropped, one
    // at 1120 ms is sent, and 1000 of 1000 bytes is always sent.
    if (now - lastProgressUpdate < progressIntervalMs.inWholeMilliseconds && bytesSent != totalBytes) {
      return
    }

    lastProgressUpdate = now

    q("progress", mapOf("bytesSent" to bytesSent, "totalBytes" to totalBytes))
  }

  /**
   * Cancels the active upload request.
   */
  fun cancelUpload() {
    cancelled = true
    activeCall?.cancel()
  }

  override fun Z0() {
    cancelUpload()
  }

  suspend fun upload(
    url: String,
    file: FileSystemFile,
    options: UploadTaskOptions,
  ): UploadTaskResult {
    // Cleared first so that a cancel from an earlier upload on this object doesn't mark a new
    // failure as cancelled.
    cancelled = false
    val request = buildRequest(url, file, options)
    return executeUpload(request)
  }

  companion object {
    /**
     * Built once in the companion object and shared by every task, with three 60-second settings.
     */
    private val httpClient =
      f_2
        .c()
        .f(60, TimeUnit.SECONDS)
        .Q(60, TimeUnit.SECONDS)
        .S(60, TimeUnit.SECONDS)
        .build()
  }
}
