/*
 * Wraps a Go struct with no exported fields, so Java sees only its handle and the reference
 * counting around it.
 */
package renreNo;

import go.Seq;

public final class GetFreePortsResponse implements Seq.Proxy {
	private final int refnum;
	
	static { RenreNo.touch(); }
	
	// New creates a new Go struct.
	private static native int __New();

	GetFreePortsResponse(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}
	
	public GetFreePortsResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof GetFreePortsResponse)) {
			return false;
		}
		GetFreePortsResponse that = (GetFreePortsResponse)o;
		// No field is compared, so any two instances of this class are equal whatever Go struct
		// they point to.
		return true;
	}

	@Override public int hashCode() {
		// An empty array hashes to 1, which keeps hashing consistent with every instance being
		// equal.
		return java.util.Arrays.hashCode(new Object[] {});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("GetFreePortsResponse").append("{");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
}
