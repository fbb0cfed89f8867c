/*
 * Holds one text value in a Go-side struct and exposes it to Java through native accessors, while
 * the Java object keeps only the integer handle refnum. Construction either allocates a new Go
 * struct via __New or wraps a handle passed in, and both paths register the proxy with Seq.
 * Equality, hashing and printing all read the text back through getText on each call.
 */
package renreNo;

import go.Seq;

// ConvertShareLinksToXrayJsonRequest converts share links into an Xray JSON config.
public final class ConvertShareLinksToXrayJsonRequest implements Seq.Proxy {
	private final int refnum;
	
	static { RenreNo.touch(); }
	
	// New creates a new Go struct.
	private static native int __New();

	/**
	 * Wraps a handle that already exists on the Go side; only code in this package can call it
	 * with a raw refnum.
	 */
	ConvertShareLinksToXrayJsonRequest(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}
	
	public ConvertShareLinksToXrayJsonRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	public final native String getText();
	public final native void setText(String v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof ConvertShareLinksToXrayJsonRequest)) {
			return false;
		}
		ConvertShareLinksToXrayJsonRequest that = (ConvertShareLinksToXrayJsonRequest)o;
		{ String a = getText(); String b = that.getText(); if (a == null) { if (b != null) { return false; } } else if (!a.equals(b)) { return false; } }
		return true;
	}

	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {getText()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ConvertShareLinksToXrayJsonRequest").append("{");
		b.append("Text:").append(getText()).append(",");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
}
