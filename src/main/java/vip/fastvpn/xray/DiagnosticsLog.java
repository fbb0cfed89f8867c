/*
 * Writes timestamped diagnostic lines to a size-capped log file, and reads or clears that file.
 * Every public path ends in a synchronized method that takes the class monitor and then an
 * exclusive lock on the sibling lock file before it touches the log. Each write first trims the
 * file, then flattens and truncates the caller's text into one pipe-separated line and appends it,
 * optionally forcing it to disk. Write and clear failures are dropped silently, while a read
 * failure comes back as message text.
 */
package vip.fastvpn.xray;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

/**
 * Process-wide singleton that appends one-line entries to a log file in the app files directory. A
 * lock on a sibling file makes writers in separate processes take turns; within a process, the
 * class lock does, as a file lock is held per process.
 */
public final class DiagnosticsLog {
  /**
   * Exists for callers that expect an instance; every member is static, so it holds no state.
   */
  public static final DiagnosticsLog INSTANCE = new DiagnosticsLog();

  private static final String LOG_FILE_NAME = "fastvpn-diagnostics.log";

  private DiagnosticsLog() {}

  @NonNull
  private static File logFile(@NonNull Context context) {
    return new File(context.getFilesDir(), LOG_FILE_NAME);
  }

  // Межпроцессная блокировка через соседний файл с суффиксом .lock.
  @NonNull
  private static FileChannel lockChannel(@NonNull File file) throws IOException {
    File lockFile = new File(file.getParentFile(), file.getName() + ".lock");
    // Mode "rw" creates the lock file if it is absent; callers close the channel through
    // try-with-resources, which releases the lock.
    return new RandomAccessFile(lockFile, "rw").getChannel();
  }

  @NonNull
  private static String flattenAndTruncate(@NonNull String value, int maxChars) {
    // Line breaks are replaced first so an entry never spans lines; then whitespace runs collapse
    // and the ends are trimmed, e.g. "  a\n\tb " becomes "a b".
    String flat = value.replace('\n', ' ').replace('\r', ' ');
    flat = StringsKt.trim((CharSequence) flat.replaceAll("\\s+", " ")).toString();
    // The limit counts UTF-16 chars of the already collapsed text.
    return StringsKt.take(flat, maxChars);
  }

  private static void trimLogFile(@NonNull File file) throws IOException {
    // Trims only once the file is larger than 512 KiB; a missing or smaller file is left alone.
    if (!file.isFile() || file.length() <= 512L * 1024L) return;
    // Given the check above, the min always yields 320 KiB, e.g. a 600 KiB file keeps bytes from
    // offset 280 KiB onward; the cut is by byte offset, not at a line boundary.
    int retainedBytes = (int) Math.min(320L * 1024L, file.length());
    byte[] tail = new byte[retainedBytes];
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      input.seek(input.length() - retainedBytes);
      input.readFully(tail);
    }
    // Replaces the file contents with the tail; the caller's lock keeps other processes from
    // appending between the read and this write.
    FilesKt.writeBytes(file, tail);
  }

  /**
   * Trim, format and append all run under both locks. Because trimming happens before the append,
   * the file can sit above 512 KiB by at most the latest line. The line holds timestamp, uptime in
   * ms, pid, thread name, source, event and an optional detail, joined by " | ".
   */
  public static synchronized void writeLogEntry(
      @NonNull Context context,
      @NonNull String source,
      @NonNull String event,
      @Nullable String detail,
      boolean durable) {
    File file = logFile(context);
    try (FileChannel channel = lockChannel(file);
        FileLock ignored = channel.lock()) {
      trimLogFile(file);
      // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
      // threads; it uses the default time zone.
      String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
          .format(new Date());
      String safeSource = flattenAndTruncate(source, 40);
      String safeEvent = flattenAndTruncate(event, 80);
      String safeDetail = detail == null ? null : flattenAndTruncate(detail, 1_000);
      // A detail that flattens to blank is dropped, so no empty trailing column is written.
      if (safeDetail != null && StringsKt.isBlank(safeDetail)) safeDetail = null;
      StringBuilder line = new StringBuilder()
          .append(timestamp)
          .append(" | uptime=").append(SystemClock.elapsedRealtime())
          .append(" | pid=").append(android.os.Process.myPid())
          .append(" | ").append(Thread.currentThread().getName())
          .append(" | ").append(safeSource)
          .append(" | ").append(safeEvent);
      if (safeDetail != null) line.append(" | ").append(safeDetail);
      line.append('\n');

      // Append mode; when durable is true, sync forces the bytes to storage before returning.
      try (FileOutputStream output = new FileOutputStream(file, true)) {
        output.write(line.toString().getBytes(StandardCharsets.UTF_8));
        if (durable) output.getFD().sync();
      }
    } catch (Throwable error) {
      // Ошибки записи диагностики игнорируются.
    }
  }

  /**
   * Non-durable shorthand, identical to the four-argument writeLogEntry overload.
   */
  public static void logEvent(
      @NonNull Context context,
      @NonNull String source,
      @NonNull String event,
      @Nullable String detail) {
    writeLogEntry(context, source, event, detail, false);
  }

  public static void writeLogEntry(
      @NonNull Context context, @NonNull String source, @NonNull String event, @Nullable String detail) {
    writeLogEntry(context, source, event, detail, false);
  }

  public static void writeLogEntry(@NonNull Context context, @NonNull String source, @NonNull String event) {
    writeLogEntry(context, source, event, null, false);
  }

  /**
   * Empties the log under the same locks; an absent file is not created.
   */
  public static synchronized void clearLog(@NonNull Context context) {
    File file = logFile(context);
    try (FileChannel channel = lockChannel(file);
        FileLock ignored = channel.lock()) {
      if (file.exists()) FilesKt.writeText(file, "", StandardCharsets.UTF_8);
    } catch (Throwable ignored) {}
  }

  @NonNull
  public static synchronized String readLog(@NonNull Context context) {
    try {
      File file = logFile(context);
      try (FileChannel channel = lockChannel(file);
          FileLock ignored = channel.lock()) {
        // A missing or empty file yields a fixed placeholder message rather than an empty string.
        if (!file.isFile() || file.length() == 0L) return "Диагностические события пока отсутствуют";
        String content = FilesKt.readText(file, StandardCharsets.UTF_8);
        // Returns at most the last 512*1024 characters; this counts chars, not bytes.
        return StringsKt.takeLast(content, 512 * 1024);
      }
    } catch (Throwable error) {
      // Any failure, lock errors included, becomes readable text; the exception's simple class
      // name is used when it has no message.
      String message = error.getMessage();
      return "Не удалось прочитать диагностику: "
          + (message == null ? error.getClass().getSimpleName() : message);
    }
  }
}
