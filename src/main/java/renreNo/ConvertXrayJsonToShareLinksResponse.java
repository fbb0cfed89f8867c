/*
 * Carries the Links string back to Java, stored in a Go struct reached through refnum. The
 * package-private constructor wraps a struct that already exists, and the public one allocates a
 * fresh one through __New.
 */
package renreNo;

import go.Seq;

// ConvertXrayJsonToShareLinksResponse returns converted share links.
public final class ConvertXrayJsonToShareLinksResponse implements Seq.Proxy {
	private final int refnum;
	
	static { RenreNo.touch(); }
	
	// New creates a new Go struct.
	private static native int __New();

	ConvertXrayJsonToShareLinksResponse(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}
	
	public ConvertXrayJsonToShareLinksResponse() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	public final native String getLinks();
	public final native void setLinks(String v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof ConvertXrayJsonToShareLinksResponse)) {
			return false;
		}
		ConvertXrayJsonToShareLinksResponse that = (ConvertXrayJsonToShareLinksResponse)o;
		{ String a = getLinks(); String b = that.getLinks(); if (a == null) { if (b != null) { return false; } } else if (!a.equals(b)) { return false; } }
		return true;
	}

	@Override public int hashCode() {
		// Hashes a single-element array: a null Links gives 31 * 1 + 0 = 31, otherwise the result
		// is 31 + Links.hashCode().
		return java.util.Arrays.hashCode(new Object[] {getLinks()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ConvertXrayJsonToShareLinksResponse").append("{");
		// Output ends with a trailing comma, for example
		// ConvertXrayJsonToShareLinksResponse{Links:null,} when the value is null.
		b.append("Links:").append(getLinks()).append(",");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
}
