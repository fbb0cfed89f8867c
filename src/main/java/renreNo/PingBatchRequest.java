/*
 * Bundles the shared settings for a batch of pings: a timeout as a long plus URL, method and mode
 * strings, all kept in a Go struct reached through refnum. Java holds no copy of these values, so
 * each getter and setter crosses into Go. Equality, hashing and printing visit the four fields in
 * the same order: timeout, URL, method, mode.
 */
package renreNo;

import go.Seq;

public final class PingBatchRequest implements Seq.Proxy {
	/**
	 * Handle of the Go struct; it is final, so one proxy never changes which struct it reads.
	 */
	private final int refnum;
	
	static { RenreNo.touch(); }
	
	// New creates a new Go struct.
	private static native int __New();

	PingBatchRequest(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}
	
	public PingBatchRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	public final native long getTimeout();
	public final native void setTimeout(long v);

	public final native String getURL();
	public final native void setURL(String v);

	public final native String getMethod();
	public final native void setMethod(String v);

	public final native String getMode();
	public final native void setMode(String v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof PingBatchRequest)) {
			return false;
		}
		// Timeout compares as a primitive; the three strings use null-aware equality, where null
		// matches only null.
		PingBatchRequest that = (PingBatchRequest)o;
		{ long a = getTimeout(); long b = that.getTimeout(); if (a != b) { return false; } }
		{ String a = getURL(); String b = that.getURL(); if (a == null) { if (b != null) { return false; } } else if (!a.equals(b)) { return false; } }
		{ String a = getMethod(); String b = that.getMethod(); if (a == null) { if (b != null) { return false; } } else if (!a.equals(b)) { return false; } }
		{ String a = getMode(); String b = that.getMode(); if (a == null) { if (b != null) { return false; } } else if (!a.equals(b)) { return false; } }
		return true;
	}

	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {getTimeout(), getURL(), getMethod(), getMode()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("PingBatchRequest").append("{");
		// Each field is followed by a comma, the last one included, so the output ends with ",}".
		b.append("Timeout:").append(getTimeout()).append(",");
		b.append("URL:").append(getURL()).append(",");
		b.append("Method:").append(getMethod()).append(",");
		b.append("Mode:").append(getMode()).append(",");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
}
