package wt.viewmarkup;

import java.io.Serializable;

public class AssemblyFeatureBitmask implements Serializable {

	static final long serialVersionUID = 1;

	private final int bitmask;

	public AssemblyFeatureBitmask() {
		this(0);
	}

	public AssemblyFeatureBitmask(int bitmask) {
		this.bitmask = bitmask;
	}

	public int intValue() {
		return bitmask;
	}

	public boolean isAssemblyFeatureUnknown() {
		return bitmask < 0;
	}

	public boolean hasAnyAssemblyFeatures() {
		return bitmask > 0;
	}

	public String toBinaryString() {
		return Integer.toBinaryString(bitmask);
	}

	public boolean equals(Object other) {
		return other instanceof AssemblyFeatureBitmask && ((AssemblyFeatureBitmask) other).bitmask == bitmask;
	}

	public int hashCode() {
		return bitmask;
	}

	public String toString() {
		return String.valueOf(bitmask);
	}
}
