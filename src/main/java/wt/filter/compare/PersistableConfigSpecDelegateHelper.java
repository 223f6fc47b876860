package wt.filter.compare;

public final class PersistableConfigSpecDelegateHelper {

	private PersistableConfigSpecDelegateHelper() {
	}

	public static boolean equals(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}
}
