package wt.introspection;

public enum DataType {
	DEFAULT,
	USER;

	public DataType priority(DataType other) {
		if (other == null || other.ordinal() < ordinal()) {
			return this;
		}
		return other;
	}
}
