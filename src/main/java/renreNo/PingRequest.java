/*
 * Describes one ping as a config path, a timeout, a target URL and a proxy string, each held in a
 * Go struct and read or written through native calls keyed by refnum. The public constructor
 * allocates that struct through __New, and the package-private one adopts a handle that already
 * exists. Both register this proxy with Seq so the Java object and its handle are tracked
 * together.
 */
package renreNo;

import go.Seq;

public final class PingRequest implements Seq.Proxy {
	private final int refnum;
	
	static { RenreNo.touch(); }
	
	// New creates a new Go struct.
	private static native int __New();

	PingRequest(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}
	
	public PingRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	public final native String getConfigPath();
	public final native void setConfigPath(String v);

	public final native long getTimeout();
	public final native void setTimeout(long v);

	public final native String getURL();
	public final native void setURL(String v);

	public final native String getProxy();
	public final native void setProxy(String v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof PingRequest)) {
			return false;
		}
		// Fields are checked in declaration order and the first mismatch returns false; the string
		// fields treat two nulls as equal.
		PingRequest that = (PingRequest)o;
		{ String a = getConfigPath(); String b = that.getConfigPath(); if (a == null) { if (b != null) { return false; } } else if (!a.equals(b)) { return false; } }
		{ long a = getTimeout(); long b = that.getTimeout(); if (a != b) { return false; } }
		{ String a = getURL(); String b = that.getURL(); if (a == null) { if (b != null) { return false; } } else if (!a.equals(b)) { return false; } }
		{ String a = getProxy(); String b = that.getProxy(); if (a == null) { if (b != null) { return false; } } else if (!a.equals(b)) { return false; } }
		return true;
	}

	@Override public int hashCode() {
		// Timeout is boxed to Long here; a timeout of 5, for example, contributes Long.hashCode(5)
		// = 5 at its position in the four-field fold.
		return java.util.Arrays.hashCode(new Object[] {getConfigPath(), getTimeout(), getURL(), getProxy()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("PingRequest").append("{");
		b.append("ConfigPath:").append(getConfigPath()).append(",");
		b.append("Timeout:").append(getTimeout()).append(",");
		b.append("URL:").append(getURL()).append(",");
		b.append("Proxy:").append(getProxy()).append(",");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
}
