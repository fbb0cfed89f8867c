/*
 * Compares two files by a time value, taken from the leading part of the name or, failing that,
 * from the file system.
 */
package vip.fastvpn.xray;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Newest first, by the timestamp before the first '-' of the file name, else by modification time.
public final class LogFileTimeComparator implements Comparator<File> {
    @Override
    public final int compare(File first, File second) {
        Intrinsics.checkNotNull(second);
        Long secondStamp = StringsKt.toLongOrNull(StringsKt.substringBefore(FilesKt.getNameWithoutExtension(second), '-', FilesKt.getNameWithoutExtension(second)));
        long secondTime = secondStamp != null ? secondStamp.longValue() : second.lastModified();
        Intrinsics.checkNotNull(first);
        Long firstStamp = StringsKt.toLongOrNull(StringsKt.substringBefore(FilesKt.getNameWithoutExtension(first), '-', FilesKt.getNameWithoutExtension(first)));
        // The arguments go in as (second, first), which reverses the natural order. For example,
        // "1000-ab.json" and "2000-cd.json" give stamps 1000 and 2000, compare returns a positive
        // value, and the 2000 file sorts first. A name with no '-' uses its whole base name, and a
        // non-numeric part falls back to lastModified.
        return ComparisonsKt.compareValues(Long.valueOf(secondTime), firstStamp != null ? firstStamp.longValue() : first.lastModified());
    }
}
