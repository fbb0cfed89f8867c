/*
 * Holds the outcome of one batched ping as a success flag, a delay and an error string, all stored
 * in a Go struct and fetched through native getters. Every comparison, hash or print calls the
 * three getters again, so each result reflects the Go values at that moment.
 */
package renreNo;

import go.Seq;

// PingBatchItemResponse describes one batched ping result.
public final class PingBatchItemResponse implements Seq.Proxy {
	private final int refnum;
	
	static { RenreNo.touch(); }
	
	// New creates a new Go struct.
	private static native int __New();

	PingBatchItemResponse(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}
	
	public PingBatchItemResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	public final native boolean getSuccess();
	public final native void setSuccess(boolean v);

	public final native long getDelay();
	public final native void setDelay(long v);

	public final native String getError();
	public final native void setError(String v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof PingBatchItemResponse)) {
			return false;
		}
		// Checks run in the order success, delay, then error; only error can be null, and two null
		// errors compare equal.
		PingBatchItemResponse that = (PingBatchItemResponse)o;
		{ boolean a = getSuccess(); boolean b = that.getSuccess(); if (a != b) { return false; } }
		{ long a = getDelay(); long b = that.getDelay(); if (a != b) { return false; } }
		{ String a = getError(); String b = that.getError(); if (a == null) { if (b != null) { return false; } } else if (!a.equals(b)) { return false; } }
		return true;
	}

	@Override public int hashCode() {
		// Success is boxed to Boolean and Delay to Long before Arrays.hashCode folds them together
		// with Error in that order.
		return java.util.Arrays.hashCode(new Object[] {getSuccess(), getDelay(), getError()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("PingBatchItemResponse").append("{");
		b.append("Success:").append(getSuccess()).append(",");
		b.append("Delay:").append(getDelay()).append(",");
		b.append("Error:").append(getError()).append(",");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
}
