/*
 * Carries an APIVersion long in a Go struct, readable and writable only through native accessors
 * keyed by the handle this proxy owns.
 */
package renreNo;

import go.Seq;

public final class RenreNoInvokeRequest implements Seq.Proxy {
	private final int refnum;
	
	static { RenreNo.touch(); }
	
	// New creates a new Go struct.
	private static native int __New();

	RenreNoInvokeRequest(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}
	
	public RenreNoInvokeRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	public final native long getAPIVersion();
	public final native void setAPIVersion(long v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof RenreNoInvokeRequest)) {
			return false;
		}
		// Equality depends only on APIVersion, so two proxies over different Go structs are equal
		// when their versions match.
		RenreNoInvokeRequest that = (RenreNoInvokeRequest)o;
		{ long a = getAPIVersion(); long b = that.getAPIVersion(); if (a != b) { return false; } }
		return true;
	}

	@Override public int hashCode() {
		// A version of 2 hashes to 31 + 2 = 33.
		return java.util.Arrays.hashCode(new Object[] {getAPIVersion()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("RenreNoInvokeRequest").append("{");
		b.append("APIVersion:").append(getAPIVersion()).append(",");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
}
