/*
 * Keeps per-connection log sessions in a directory under the app's files dir. Each session is a
 * JSON index file, named by its start time, plus two log files that the index names. startSession
 * creates the logs and the index, then cleanup prunes to the newest eight sessions and deletes
 * unreferenced logs. getSessionsJson reads sessions back newest first, and removeSession and
 * clearLogs prune or trim them. Each of the four public manager methods is synchronized on the
 * single INSTANCE, so their file work does not interleave within one process, and a malformed
 * index is caught and skipped rather than failing the call.
 */
package vip.fastvpn.xray;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class XraySessionManager {
    /**
     * Together with the private constructor this makes one shared instance, and the synchronized
     * methods lock on it.
     */
    public static final XraySessionManager INSTANCE = new XraySessionManager();

    /**
     * Immutable handle for a started session, whose equality and hash cover all four fields while
     * only the two log files are exposed.
     */
    public final static class Session {
        private final String sessionId;
        private final String configId;
        private final File errorFile;
        private final File tunnelFile;

        public Session(String id, String configId, File errorFile, File tunnelFile) {
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(configId, "configId");
            Intrinsics.checkNotNullParameter(errorFile, "errorFile");
            Intrinsics.checkNotNullParameter(tunnelFile, "tunnelFile");
            this.sessionId = id;
            this.configId = configId;
            this.errorFile = errorFile;
            this.tunnelFile = tunnelFile;
        }

        public final File getErrorFile() {
            return this.errorFile;
        }

        public final File getTunnelFile() {
            return this.tunnelFile;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Session)) {
                return false;
            }
            Session session = (Session) other;
            if (!Intrinsics.areEqual(this.sessionId, session.sessionId)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.configId, session.configId)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.errorFile, session.errorFile)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.tunnelFile, session.tunnelFile)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return ((this.sessionId.hashCode() * 31 + this.configId.hashCode()) * 31 + this.errorFile.hashCode()) * 31
                    + this.tunnelFile.hashCode();
        }

        @Override
        public String toString() {
            return "Session(id=" + this.sessionId + ", configId=" + this.configId + ", errorFile=" + this.errorFile
                    + ", tunnelFile=" + this.tunnelFile + ")";
        }
    }
    private XraySessionManager() {
    }

    /**
     * The id has the form "1000-" plus 12 hex digits hashed from configId and the start time. It
     * therefore sorts by time under LogFileTimeComparator, and two configs started in the same
     * millisecond still get different names.
     */
    public final synchronized Session startSession(Context context, String configId, String serverId, String serverName, String configJson) throws IOException, NoSuchAlgorithmException, JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(configId, "configId");
        Intrinsics.checkNotNullParameter(serverId, "serverId");
        Intrinsics.checkNotNullParameter(serverName, "serverName");
        Intrinsics.checkNotNullParameter(configJson, "configJson");
        File logDir = getLogDir(context);
        long startTimestamp = System.currentTimeMillis();
        String sessionId = startTimestamp + "-" + shortHash(configId + ":" + startTimestamp);
        File errorFile = new File(logDir, sessionId + "-xray.log");
        File tunnelFile = new File(logDir, sessionId + "-tunnel.log");
        // An existing file is left as it is, and the boolean result of createNewFile is ignored.
        errorFile.createNewFile();
        tunnelFile.createNewFile();
        List<String> hosts = extractHosts(configJson);
        JSONObject metadata = new JSONObject();
        metadata.put("id", sessionId);
        // Stored fields are cut to 160 and 120 characters, but the returned Session still carries
        // the full configId.
        metadata.put("configId", StringsKt.take(configId, 160));
        metadata.put("serverId", StringsKt.take(serverId, 120));
        metadata.put("serverName", StringsKt.take(serverName, 120));
        metadata.put("startedAt", startTimestamp);
        // Holds at most ten distinct hosts from the config, which getSessionsJson later returns
        // with the rest of the metadata.
        metadata.put("hosts", new JSONArray(hosts));
        metadata.put("errorFile", errorFile.getName());
        metadata.put("tunnelFile", tunnelFile.getName());
        File indexFile = new File(logDir, sessionId + ".json");
        FilesKt.writeText(indexFile, metadata.toString(), Charsets.UTF_8);
        // cleanup must run after the index is written, because it deletes every .log file not
        // named by an index and would otherwise remove the two logs just created. The new index
        // stays among the eight kept as long as no other index name carries a later timestamp.
        cleanup(context);
        return new Session(sessionId, configId, errorFile, tunnelFile);
    }

    /**
     * Keeps at most one session: the newest whose stored configId equals configId. That session's
     * index stays and its logs are emptied, while every other session's index and logs are
     * deleted. With a null or blank configId, or no match, all sessions are deleted.
     */
    public final synchronized void removeSession(Context context, String configId) {
        Intrinsics.checkNotNullParameter(context, "context");
        List<File> sessions = listSessionFiles(context);
        File sessionIndex = null;
        if (configId != null && !StringsKt.isBlank(configId)) {
            Iterator<File> it = sessions.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                File candidate = it.next();
                Object matches;
                try {
                    // A read or parse failure counts as no match instead of aborting the search.
                    matches = (Intrinsics.areEqual(new JSONObject(FilesKt.readText(candidate, Charsets.UTF_8)).optString("configId"), configId));
                } catch (Throwable th) {
                    matches = ResultKt.createFailure(th);
                }
                if (matches instanceof Result.Failure) {
                    matches = Boolean.FALSE;
                }
                if (((Boolean) matches).booleanValue()) {
                    sessionIndex = candidate;
                    // The list is newest first, so breaking at the first match picks the most
                    // recent matching session.
                    break;
                }
            }
        }
        Iterator<File> indexIterator = sessions.iterator();
        while (indexIterator.hasNext()) {
            File indexFile = indexIterator.next();
            Object parsed;
            try {
                parsed = (new JSONObject(FilesKt.readText(indexFile, Charsets.UTF_8)));
            } catch (Throwable th) {
                parsed = ResultKt.createFailure(th);
            }
            if (parsed instanceof Result.Failure) {
                parsed = null;
            }
            // metadata is null for an unreadable index, so both names become empty, nothing
            // resolves and only the index itself is deleted.
            JSONObject metadata = (JSONObject) parsed;
            for (String logName : CollectionsKt.listOf(new String[]{metadata != null ? metadata.optString("errorFile") : null, metadata != null ? metadata.optString("tunnelFile") : null})) {
                // Only plain names directly inside the log directory resolve to a file.
                File logFile = resolveChildFile(indexFile.getParentFile(), logName != null ? logName : "");
                if (logFile != null) {
                    if (Intrinsics.areEqual(indexFile, sessionIndex)) {
                        // The matching session keeps its log files, only emptied.
                        try {
                            // Opening a FileOutputStream without append cuts the file to zero
                            // bytes, so closing it at once leaves it empty; a failure here is
                            // swallowed.
                            CloseableKt.closeFinally(new FileOutputStream(logFile), null);
                        } catch (Throwable th) {
                            ResultKt.createFailure(th);
                        }
                    } else {
                        logFile.delete();
                    }
                }
            }
            // The matching index is kept so its emptied logs stay referenced and listed.
            if (!Intrinsics.areEqual(indexFile, sessionIndex)) {
                indexFile.delete();
            }
        }
    }

    /**
     * Returns a JSON array string of index objects, newest first, each extended with "active",
     * "bytes" and "content". An empty directory gives "[]".
     */
    public final synchronized String getSessionsJson(Context context, String activeConfigId) {
        Intrinsics.checkNotNullParameter(context, "context");
        ArrayList<JSONObject> sessions = new ArrayList<>();
        for (File metaFile : listSessionFiles(context)) {
            Object sessionObj;
            try {
                JSONObject metadata = new JSONObject(FilesKt.readText(metaFile, Charsets.UTF_8));
                File errorFile = resolveChildFile(metaFile.getParentFile(), metadata.optString("errorFile"));
                File tunnelFile = resolveChildFile(metaFile.getParentFile(), metadata.optString("tunnelFile"));
                List<String> parts = new ArrayList<>();
                // readLogContent first trims the file on disk to its last 512 KiB, so the "bytes"
                // value computed below reflects the trimmed sizes.
                String errorContent = readLogContent(errorFile);
                if (errorContent != null && !StringsKt.isBlank(errorContent)) {
                    parts.add("XRAY\n" + errorContent);
                }
                String tunnelContent = readLogContent(tunnelFile);
                if (tunnelContent != null && !StringsKt.isBlank(tunnelContent)) {
                    parts.add("TUNNEL\n" + tunnelContent);
                }
                // True only when activeConfigId is non-blank and equals the stored configId, so
                // several sessions sharing that id are all marked active.
                boolean active = activeConfigId != null && !StringsKt.isBlank(activeConfigId) && Intrinsics.areEqual(metadata.optString("configId"), activeConfigId);
                metadata.put("active", active);
                long bytes = (errorFile != null ? errorFile.length() : 0L) + (tunnelFile != null ? tunnelFile.length() : 0L);
                metadata.put("bytes", bytes);
                // Sections are joined with a blank line, with no size limit; when neither log has
                // non-blank text, a fixed placeholder message is stored instead.
                sessionObj = (metadata.put("content", parts.isEmpty() ? "Событий ядра пока нет" : CollectionsKt.joinToString(parts, "\n\n", "", "", -1, "...", null)));
            } catch (Throwable th) {
                sessionObj = ResultKt.createFailure(th);
            }
            // Any failure for one index, such as unreadable JSON, drops that entry instead of
            // failing the whole list.
            if (sessionObj instanceof Result.Failure) {
                sessionObj = null;
            }
            JSONObject session = (JSONObject) sessionObj;
            if (session == null) {
                continue;
            }
            sessions.add(session);
        }
        return new JSONArray(sessions).toString();
    }

    /**
     * Log files are not emptied here: each .log file is cut to its last 512 KiB, and then cleanup
     * prunes old sessions and orphaned logs.
     */
    public final synchronized void clearLogs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File[] logFiles = getLogDir(context).listFiles();
        if (logFiles != null) {
            ArrayList<File> logs = new ArrayList<>();
            for (File file : logFiles) {
                if (file.isFile() && Intrinsics.areEqual(FilesKt.getExtension(file), "log")) {
                    logs.add(file);
                }
            }
            Iterator<File> it = logs.iterator();
            while (it.hasNext()) {
                truncateToTail(it.next());
            }
        }
        cleanup(context);
    }

    /**
     * Creates the directory on first use and throws IllegalArgumentException if that fails; the
     * exception propagates out of every public method, since none of them catch it.
     */
    private final File getLogDir(Context context) {
        File file = new File(context.getFilesDir(), "fastvpn-connection-logs");
        if (!file.exists() && !file.mkdirs()) {
            throw new IllegalArgumentException("Не удалось создать хранилище логов");
        }
        return file;
    }

    // Session index files, newest first.
    private final List<File> listSessionFiles(Context context) {
        // listFiles returns null when the directory can't be read, and that case yields an empty
        // list.
        File[] files = getLogDir(context).listFiles();
        List<File> sorted;
        if (files != null) {
            Collection<File> indexFiles = new ArrayList<>();
            for (File file : files) {
                if (file.isFile() && Intrinsics.areEqual(FilesKt.getExtension(file), "json")) {
                    indexFiles.add(file);
                }
            }
            sorted = CollectionsKt.sortedWith(indexFiles, new LogFileTimeComparator());
        } else {
            sorted = null;
        }
        return sorted == null ? CollectionsKt.emptyList() : sorted;
    }

    /**
     * Collects, from each outbound, server addresses, the TLS and Reality server names, the gRPC
     * authority, the XHTTP host and the WebSocket Host header. The result keeps first-seen order
     * without duplicates and is capped at ten. Parse errors are swallowed, so malformed JSON
     * returns whatever was collected before the error, possibly nothing.
     */
    private final List<String> extractHosts(String configJson) {
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        try {
            JSONArray outbounds = new JSONObject(configJson).optJSONArray("outbounds");
            if (outbounds == null) {
                outbounds = new JSONArray();
            }
            int length = outbounds.length();
            for (int i = 0; i < length; i++) {
                JSONObject outbound = outbounds.optJSONObject(i);
                if (outbound != null) {
                    JSONObject settings = outbound.optJSONObject("settings");
                    // Both arrays are checked for addresses; a missing key is replaced by an empty
                    // array, so the inner loop just does nothing.
                    for (String key : CollectionsKt.listOf(new String[]{"vnext", "servers"})) {
                        JSONArray servers;
                        if (settings == null || (servers = settings.optJSONArray(key)) == null) {
                            servers = new JSONArray();
                        }
                        int serverCount = servers.length();
                        for (int j = 0; j < serverCount; j++) {
                            JSONObject server = servers.optJSONObject(j);
                            // optString yields "" for a missing key, which addHost discards as
                            // blank.
                            addHost(hosts, server != null ? server.optString("address") : null);
                        }
                    }
                    JSONObject streamSettings = outbound.optJSONObject("streamSettings");
                    if (streamSettings != null) {
                        JSONObject tls = streamSettings.optJSONObject("tlsSettings");
                        addHost(hosts, tls != null ? tls.optString("serverName") : null);
                        JSONObject reality = streamSettings.optJSONObject("realitySettings");
                        addHost(hosts, reality != null ? reality.optString("serverName") : null);
                        JSONObject grpc = streamSettings.optJSONObject("grpcSettings");
                        addHost(hosts, grpc != null ? grpc.optString("authority") : null);
                        JSONObject xhttp = streamSettings.optJSONObject("xhttpSettings");
                        addHost(hosts, xhttp != null ? xhttp.optString("host") : null);
                        JSONObject ws = streamSettings.optJSONObject("wsSettings");
                        JSONObject headers = ws != null ? ws.optJSONObject("headers") : null;
                        addHost(hosts, headers != null ? headers.optString("Host") : null);
                    }
                }
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        return CollectionsKt.take(hosts, 10);
    }

    // Removes all but the newest eight sessions, then any log file no session refers to.
    private final void cleanup(Context context) {
        // Index files past the first eight in newest-first order are deleted with their logs; with
        // ten sessions, the two oldest go.
        for (File file : CollectionsKt.drop(listSessionFiles(context), 8)) {
            Object parsed;
            try {
                parsed = (new JSONObject(FilesKt.readText(file, Charsets.UTF_8)));
            } catch (Throwable th) {
                parsed = ResultKt.createFailure(th);
            }
            if (parsed instanceof Result.Failure) {
                parsed = null;
            }
            JSONObject metadata = (JSONObject) parsed;
            File parentFile = file.getParentFile();
            // For an unreadable index the names fall back to "", which resolves to null, so only
            // the index is deleted here; its logs are then removed below as orphans.
            String errorName = metadata != null ? metadata.optString("errorFile") : null;
            if (errorName == null) {
                errorName = "";
            }
            File errorFile = resolveChildFile(parentFile, errorName);
            if (errorFile != null) {
                errorFile.delete();
            }
            String tunnelName = metadata != null ? metadata.optString("tunnelFile") : null;
            File tunnelFile = resolveChildFile(parentFile, tunnelName != null ? tunnelName : "");
            if (tunnelFile != null) {
                tunnelFile.delete();
            }
            file.delete();
        }
        // The directory is listed again after the deletions, so only surviving indexes contribute
        // names.
        List<File> sessionFiles = listSessionFiles(context);
        ArrayList<String> liveFiles = new ArrayList<>();
        for (File indexFile : sessionFiles) {
            Object parsed;
            try {
                parsed = (new JSONObject(FilesKt.readText(indexFile, Charsets.UTF_8)));
            } catch (Throwable th) {
                parsed = ResultKt.createFailure(th);
            }
            if (parsed instanceof Result.Failure) {
                parsed = null;
            }
            JSONObject metadata = (JSONObject) parsed;
            CollectionsKt.addAll(liveFiles, CollectionsKt.listOfNotNull(new String[]{metadata != null ? metadata.optString("errorFile") : null, metadata != null ? metadata.optString("tunnelFile") : null}));
        }
        Set<String> liveNames = CollectionsKt.toSet(liveFiles);
        File[] logFiles = getLogDir(context).listFiles();
        if (logFiles != null) {
            List<File> orphaned = new ArrayList<>();
            int length = logFiles.length;
            int i = 0;
            while (i < length) {
                File logFile = logFiles[i];
                i++;
                // Any .log file not named by a surviving index is deleted, including stray files
                // and logs of unreadable indexes.
                if (logFile.isFile() && Intrinsics.areEqual(FilesKt.getExtension(logFile), "log") && !liveNames.contains(logFile.getName())) {
                    orphaned.add(logFile);
                }
            }
            Iterator<File> it = orphaned.iterator();
            while (it.hasNext()) {
                it.next().delete();
            }
        }
    }

    /**
     * Returns null for a missing or empty file. Otherwise it trims the file on disk to 512 KiB and
     * returns at most its last 200000 characters.
     */
    private final String readLogContent(File file) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return null;
        }
        truncateToTail(file);
        String content = FilesKt.readText(file, Charsets.UTF_8);
        return StringsKt.takeLast(content, 200000);
    }

    // Keeps only the last 512 KiB of a larger file.
    private final void truncateToTail(File file) {
        // For example, a 600000-byte file is read from offset 75712 and rewritten with the
        // remaining 524288 bytes. The cut falls at a byte offset, not at a line boundary.
        if (!file.isFile() || file.length() <= 524288) {
            return;
        }
        try {
            byte[] tail = new byte[524288];
            RandomAccessFile source = new RandomAccessFile(file, "r");
            try {
                source.seek(source.length() - 524288);
                source.readFully(tail);
            } catch (Throwable th) {
                // closeFinally closes the file and rethrows, and the outer catch swallows every
                // error, so a failed read leaves the file unchanged.
                CloseableKt.closeFinally(source, th);
                throw th;
            }
            CloseableKt.closeFinally(source, null);
            // Opening without append truncates the file before the saved tail is written back.
            FileOutputStream target = new FileOutputStream(file);
            try {
                target.write(tail);
            } catch (Throwable th) {
                CloseableKt.closeFinally(target, th);
                throw th;
            }
            CloseableKt.closeFinally(target, null);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    private final void addHost(Set<String> hosts, String value) {
        String host = StringsKt.take(StringsKt.removeSuffix(StringsKt.removePrefix(StringsKt.trim((CharSequence) value != null ? value : "").toString(), "["), "]"), 253);
        if (StringsKt.isBlank(host) || Intrinsics.areEqual(host, "127.0.0.1") || Intrinsics.areEqual(host, "localhost")) {
            return;
        }
        hosts.add(host);
    }

    /**
     * Returns null for a null directory, a blank name, or any name containing '/' or '\', so
     * callers only get files directly inside the directory.
     */
    private final File resolveChildFile(File directory, String name) {
        if (directory == null || StringsKt.isBlank(name) || StringsKt.contains(name, '/', false) || StringsKt.contains(name, '\\', false)) {
            return null;
        }
        return new File(directory, name);
    }

    // First six bytes of the SHA-256 digest as lowercase hex.
    private final String shortHash(String value) throws NoSuchAlgorithmException {
        // Six bytes give 12 hex characters, which form the part after the dash in session ids.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] digest = messageDigest.digest(value.getBytes(Charsets.UTF_8));
        return CollectionsKt.joinToString(ArraysKt.take(digest, 6), "", "", "", -1, "...", item -> formatByte(item));
    }

    private static final CharSequence formatByte(byte b) {
        // For a Byte argument %x prints the unsigned value, so a negative byte still gives two
        // digits; for example, -1 gives "ff".
        return String.format("%02x", b);
    }
}
