package vip.fastvpn.xray;

import F7.a_2;

import Q7.m;

import java.io.File;
import java.util.Comparator;

// Newest first, by the timestamp before the first '-' of the file name, else by modification time.
public final class LogFileTimeComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        File second = (File) obj2;
        m.c(second);
        Long secondStamp = k9.r_2.v(k9.r_2.e1(M7.j_2.v(second), '-', null, 2, null));
        long secondTime = secondStamp != null ? secondStamp.longValue() : second.lastModified();
        File first = (File) obj;
        m.c(first);
        Long firstStamp = k9.r_2.v(k9.r_2.e1(M7.j_2.v(first), '-', null, 2, null));
        // Second is compared against first, giving descending order. Swapping them would list the
        // oldest session first.
        return a_2.a(Long.valueOf(secondTime), firstStamp != null ? firstStamp.longValue() : first.lastModified());
    }
}
