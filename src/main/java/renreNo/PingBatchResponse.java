/*
 * Wraps a Go struct that exposes no fields to Java, leaving only the handle, Seq registration and
 * value-free equality.
 */
package renreNo;

import go.Seq;

public final class PingBatchResponse implements Seq.Proxy {
	private final int refnum;
	
	static { RenreNo.touch(); }
	
	// New creates a new Go struct.
	private static native int __New();

	PingBatchResponse(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}
	
	public PingBatchResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof PingBatchResponse)) {
			return false;
		}
		PingBatchResponse that = (PingBatchResponse)o;
		// With nothing to compare, any two PingBatchResponse objects are equal.
		return true;
	}

	@Override public int hashCode() {
		// The hash of an empty array is 1 for every instance.
		return java.util.Arrays.hashCode(new Object[] {});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("PingBatchResponse").append("{");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
}
