/*
 * Returns a single Delay, a long held in a Go struct, to Java through the native getDelay and
 * setDelay pair.
 */
package renreNo;

import go.Seq;

public final class PingResponse implements Seq.Proxy {
	private final int refnum;
	
	static { RenreNo.touch(); }
	
	// New creates a new Go struct.
	private static native int __New();

	PingResponse(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}
	
	public PingResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	public final native long getDelay();
	public final native void setDelay(long v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof PingResponse)) {
			return false;
		}
		// Delay is compared as a primitive, so there is no null case.
		PingResponse that = (PingResponse)o;
		{ long a = getDelay(); long b = that.getDelay(); if (a != b) { return false; } }
		return true;
	}

	@Override public int hashCode() {
		// A delay of 120 hashes to 31 + 120 = 151.
		return java.util.Arrays.hashCode(new Object[] {getDelay()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("PingResponse").append("{");
		// A delay of 120 prints as PingResponse{Delay:120,}.
		b.append("Delay:").append(getDelay()).append(",");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
}
