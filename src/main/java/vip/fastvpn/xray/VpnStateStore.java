/*
 * Keeps two JSON documents in the app files directory, one for connection state and traffic and
 * one for settings. Every change is a read-modify-write: load the whole object, update some keys,
 * then replace the file through AtomicFile. The state file carries a revision counter that
 * saveState and setDesiredConnected both increment, while traffic and error-clearing updates leave
 * it unchanged. A missing or unreadable file reads as an empty object, so the next write starts
 * from scratch. IO and JSON failures reach callers, some of them unchecked.
 */
package vip.fastvpn.xray;

import android.content.Context;
import android.util.AtomicFile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists VPN state and settings as JSON files. Every method holds the class monitor for threads
 * and a sibling-file lock for other processes.
 */
public final class VpnStateStore {
  /**
   * Exists for callers that expect an instance; every member is static, so it holds no state.
   */
  public static final VpnStateStore INSTANCE = new VpnStateStore();

  private VpnStateStore() {}

  @NonNull
  private static File stateFile(@NonNull Context context) {
    return new File(context.getFilesDir(), "fastvpn-vpn-state.json");
  }

  @NonNull
  private static File settingsFile(@NonNull Context context) {
    return new File(context.getFilesDir(), "fastvpn-vpn-settings.json");
  }

  // Межпроцессная блокировка через соседний файл с суффиксом .lock.
  @NonNull
  private static FileChannel lockChannel(@NonNull File file) throws IOException {
    // The lock lives on a separate file because AtomicFile replaces the data file by rename, so a
    // lock taken on the data file itself would not cover the file that replaces it.
    File lockFile = new File(file.getParentFile(), file.getName() + ".lock");
    return new RandomAccessFile(lockFile, "rw").getChannel();
  }

  // Пробрасывает проверяемое исключение без объявления его в сигнатуре метода.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast to T is erased, so a checked IOException or JSONException escapes undeclared; the
    // RuntimeException return type only lets callers write throw rethrowUnchecked(...) so the
    // compiler sees the branch end.
    throw (T) thrown;
  }

  @NonNull
  private static JSONObject readJson(@NonNull File file) {
    try {
      // A missing file and any read or parse failure both give an empty object, so an unreadable
      // file is replaced by the next write.
      if (!file.isFile()) return new JSONObject();
      String json = new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8);
      return new JSONObject(json);
    } catch (Throwable error) {
      return new JSONObject();
    }
  }

  private static void writeJson(@NonNull File file, @NonNull JSONObject json) throws IOException {
    AtomicFile atomicFile = new AtomicFile(file);
    FileOutputStream output = atomicFile.startWrite();
    // startWrite opens a new file; finishWrite syncs it and moves it over the base file, while
    // failWrite discards it so the previous content stays intact before the error is rethrown.
    try {
      output.write(json.toString().getBytes(StandardCharsets.UTF_8));
      atomicFile.finishWrite(output);
    } catch (Throwable error) {
      atomicFile.failWrite(output);
      throw error;
    }
  }

  @NonNull
  public static Set<String> toStringSet(@Nullable JSONArray array) {
    // Blank entries are skipped and duplicates collapse, keeping first-seen order, e.g. ["a","
    // ","b","a"] gives {a, b}; a null array gives an empty set. The built set is read-only.
    Set<String> result = SetsKt.createSetBuilder();
    if (array == null) return SetsKt.build(result);
    for (int index = 0; index < array.length(); index++) {
      String value = array.optString(index);
      if (value != null && !StringsKt.isBlank(value)) result.add(value);
    }
    return SetsKt.build(result);
  }

  public static synchronized void saveState(
      @NonNull Context context,
      @NonNull String state,
      @Nullable String error,
      long connectedAtElapsedMs,
      @Nullable String serverId,
      @Nullable String serverName,
      @Nullable String selectedConfigId) {
    File file = stateFile(context);
    try (FileChannel channel = lockChannel(file);
        FileLock ignored = channel.lock()) {
      JSONObject json = readJson(file);
      // One more than the stored value, or 1 when absent, e.g. a stored 4 becomes 5;
      // setDesiredConnected raises the same counter, so every state or control write increases it.
      long revision = json.optLong("revision", 0L) + 1L;
      // stateUpdatedAt is wall-clock milliseconds; connectedAt is stored exactly as passed.
      json.put("state", state)
          .put("connectedAt", connectedAtElapsedMs)
          .put("stateUpdatedAt", System.currentTimeMillis())
          .put("revision", revision);
      // Only null removes the error, so a blank error string is stored as given; the three ids
      // below are removed when blank instead.
      if (error == null) {
        json.remove("error");
      } else {
        json.put("error", error);
      }
      if (serverId == null || StringsKt.isBlank(serverId)) {
        json.remove("serverId");
      } else {
        json.put("serverId", serverId);
      }
      if (serverName == null || StringsKt.isBlank(serverName)) {
        json.remove("serverName");
      } else {
        json.put("serverName", serverName);
      }
      if (selectedConfigId == null || StringsKt.isBlank(selectedConfigId)) {
        // The selectedConfigId parameter is stored under the key activeConfigId.
        json.remove("activeConfigId");
      } else {
        json.put("activeConfigId", selectedConfigId);
      }
      writeJson(file, json);
    } catch (IOException | JSONException failure) {
      // After an IO or JSON error, AtomicFile leaves the file as it was, and the error reaches the
      // caller unchecked although the signature declares neither.
      throw rethrowUnchecked(failure);
    }
  }

  /**
   * Removes only the error key and rewrites the file even when no error was stored; revision is
   * not bumped, and IOException is declared here instead of being rethrown unchecked.
   */
  public static synchronized void clearError(@NonNull Context context) throws IOException {
    File file = stateFile(context);
    try (FileChannel channel = lockChannel(file);
        FileLock ignored = channel.lock()) {
      JSONObject json = readJson(file);
      json.remove("error");
      writeJson(file, json);
    }
  }

  public static synchronized void updateTraffic(
      @NonNull Context context,
      long downloadBytes,
      long uploadBytes,
      long downloadBps,
      long uploadBps) {
    File file = stateFile(context);
    try (FileChannel channel = lockChannel(file);
        FileLock ignored = channel.lock()) {
      // Overwrites the four counters and leaves revision and every other key untouched; a missing
      // state file yields a document holding only these keys.
      JSONObject json = readJson(file)
          .put("downloadBytes", downloadBytes)
          .put("uploadBytes", uploadBytes)
          .put("downloadRate", downloadBps)
          .put("uploadRate", uploadBps);
      writeJson(file, json);
    } catch (IOException | JSONException failure) {
      throw rethrowUnchecked(failure);
    }
  }

  public static synchronized void updateSettings(
      @NonNull Context context, @NonNull Function1<JSONObject, JSONObject> transform) {
    File file = settingsFile(context);
    try (FileChannel channel = lockChannel(file);
        FileLock ignored = channel.lock()) {
      // transform receives the current settings, empty when the file is missing or unreadable, and
      // runs with both locks held; whatever object it returns is written back whole.
      writeJson(file, transform.invoke(readJson(file)));
    } catch (IOException failure) {
      throw rethrowUnchecked(failure);
    }
  }

  @NonNull
  public static synchronized JSONObject loadState(@NonNull Context context) {
    File file = stateFile(context);
    try (FileChannel channel = lockChannel(file);
        FileLock ignored = channel.lock()) {
      // Each call parses a new object, so changes made to the result reach the file only if they
      // are written back through this class.
      return readJson(file);
    } catch (IOException failure) {
      throw rethrowUnchecked(failure);
    }
  }

  @NonNull
  public static synchronized JSONObject loadSettings(@NonNull Context context) {
    File file = settingsFile(context);
    try (FileChannel channel = lockChannel(file);
        FileLock ignored = channel.lock()) {
      return readJson(file);
    } catch (IOException failure) {
      throw rethrowUnchecked(failure);
    }
  }

  public static synchronized void setDesiredConnected(@NonNull Context context, boolean desiredConnected)
      throws IOException, JSONException {
    File file = stateFile(context);
    try (FileChannel channel = lockChannel(file);
        FileLock ignored = channel.lock()) {
      JSONObject json = readJson(file);
      // Records the requested connection flag and the wall-clock time of the change, and bumps the
      // shared revision the same way saveState does.
      json.put("desiredConnected", desiredConnected)
          .put("controlUpdatedAt", System.currentTimeMillis())
          .put("revision", json.optLong("revision", 0L) + 1L);
      writeJson(file, json);
    }
  }
}
