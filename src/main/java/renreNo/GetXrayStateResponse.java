/*
 * Reports a single Running flag kept in a Go struct; Java reads and writes it only through the
 * native getter and setter keyed by refnum.
 */
package renreNo;

import go.Seq;

// GetXrayStateResponse returns current Xray state.
public final class GetXrayStateResponse implements Seq.Proxy {
	private final int refnum;
	
	static { RenreNo.touch(); }
	
	// New creates a new Go struct.
	private static native int __New();

	GetXrayStateResponse(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}
	
	public GetXrayStateResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	public final native boolean getRunning();
	public final native void setRunning(boolean v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof GetXrayStateResponse)) {
			return false;
		}
		GetXrayStateResponse that = (GetXrayStateResponse)o;
		{ boolean a = getRunning(); boolean b = that.getRunning(); if (a != b) { return false; } }
		return true;
	}

	@Override public int hashCode() {
		// Boolean hashes to 1231 for true and 1237 for false, giving 1262 or 1268 after the
		// array's seed of 31 * 1.
		return java.util.Arrays.hashCode(new Object[] {getRunning()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("GetXrayStateResponse").append("{");
		b.append("Running:").append(getRunning()).append(",");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		// Raises the Go-side reference count for this handle before returning it, so each handle
		// given out is matched by a count.
		Seq.incGoRef(refnum, this);
		return refnum;
	}
}
