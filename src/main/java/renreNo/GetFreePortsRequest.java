/*
 * Holds a Count, a Go-side long, for a free-ports query; the value never lives in Java and is
 * fetched by the native getCount on every equality check, hash or print.
 */
package renreNo;

import go.Seq;

// GetFreePortsRequest asks for one or more free ports.
public final class GetFreePortsRequest implements Seq.Proxy {
	private final int refnum;
	
	static { RenreNo.touch(); }
	
	// New creates a new Go struct.
	private static native int __New();

	GetFreePortsRequest(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}
	
	public GetFreePortsRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	public final native long getCount();
	public final native void setCount(long v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof GetFreePortsRequest)) {
			return false;
		}
		GetFreePortsRequest that = (GetFreePortsRequest)o;
		{ long a = getCount(); long b = that.getCount(); if (a != b) { return false; } }
		return true;
	}

	@Override public int hashCode() {
		// Count is boxed to Long, whose hash is (int)(v ^ (v >>> 32)); for a Count of 3 the result
		// is 31 + 3 = 34.
		return java.util.Arrays.hashCode(new Object[] {getCount()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("GetFreePortsRequest").append("{");
		// A Count of 3 prints as GetFreePortsRequest{Count:3,}.
		b.append("Count:").append(getCount()).append(",");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
}
