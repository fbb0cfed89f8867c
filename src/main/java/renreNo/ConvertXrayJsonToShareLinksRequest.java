/*
 * Mirrors the request that goes the other way: a single XrayJson string lives in a Go struct and
 * is read and written only through native calls keyed by refnum. Both constructors register the
 * proxy with Seq, and incRefnum raises the Go reference count before handing the handle back.
 */
package renreNo;

import go.Seq;

// ConvertXrayJsonToShareLinksRequest converts an Xray JSON config into share links.
public final class ConvertXrayJsonToShareLinksRequest implements Seq.Proxy {
	private final int refnum;
	
	static { RenreNo.touch(); }
	
	// New creates a new Go struct.
	private static native int __New();

	ConvertXrayJsonToShareLinksRequest(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}
	
	public ConvertXrayJsonToShareLinksRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	public final native String getXrayJson();
	public final native void setXrayJson(String v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof ConvertXrayJsonToShareLinksRequest)) {
			return false;
		}
		// Two null values count as equal; a null on one side only, or differing text, returns
		// false.
		ConvertXrayJsonToShareLinksRequest that = (ConvertXrayJsonToShareLinksRequest)o;
		{ String a = getXrayJson(); String b = that.getXrayJson(); if (a == null) { if (b != null) { return false; } } else if (!a.equals(b)) { return false; } }
		return true;
	}

	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {getXrayJson()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ConvertXrayJsonToShareLinksRequest").append("{");
		b.append("XrayJson:").append(getXrayJson()).append(",");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
}
