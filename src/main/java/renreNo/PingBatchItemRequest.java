/*
 * Names one target for a batched ping by pairing a config path with an outbound tag, both strings
 * held in a Go struct behind refnum. Equality and hashing use both fields together, so two items
 * differ if either string differs.
 */
package renreNo;

import go.Seq;

// PingBatchItemRequest identifies one outbound config to ping.
public final class PingBatchItemRequest implements Seq.Proxy {
	private final int refnum;
	
	static { RenreNo.touch(); }
	
	// New creates a new Go struct.
	private static native int __New();

	PingBatchItemRequest(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}
	
	public PingBatchItemRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	public final native String getConfigPath();
	public final native void setConfigPath(String v);

	public final native String getOutboundTag();
	public final native void setOutboundTag(String v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof PingBatchItemRequest)) {
			return false;
		}
		// Fields compare in order, path then tag; each comparison treats two nulls as equal and
		// returns false at the first mismatch.
		PingBatchItemRequest that = (PingBatchItemRequest)o;
		{ String a = getConfigPath(); String b = that.getConfigPath(); if (a == null) { if (b != null) { return false; } } else if (!a.equals(b)) { return false; } }
		{ String a = getOutboundTag(); String b = that.getOutboundTag(); if (a == null) { if (b != null) { return false; } } else if (!a.equals(b)) { return false; } }
		return true;
	}

	@Override public int hashCode() {
		// Two-element hash: with both fields null it is (31 * 1 + 0) * 31 + 0 = 961.
		return java.util.Arrays.hashCode(new Object[] {getConfigPath(), getOutboundTag()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("PingBatchItemRequest").append("{");
		b.append("ConfigPath:").append(getConfigPath()).append(",");
		b.append("OutboundTag:").append(getOutboundTag()).append(",");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
}
