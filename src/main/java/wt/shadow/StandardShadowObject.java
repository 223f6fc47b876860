package wt.shadow;

import java.io.Serializable;
import java.util.Objects;

import wt.method.MethodContext;

public class StandardShadowObject implements ShadowObject, Serializable {

	private static final long serialVersionUID = 1L;

	static final String INCLUDE_CHECKSUM_IN_EQUALS = "INCLUDECHECKSUMINEQUALS";

	private final String classType;
	private final long id;
	private final long updateCount;
	private final long checkSum;
	private final long primaryKey;
	private boolean includeChecksumInEquals;

	public StandardShadowObject(String classType, long id, long updateCount, long checkSum) {
		this(classType, id, updateCount, checkSum, 0L);
	}

	public StandardShadowObject(String classType, long id, long updateCount, long checkSum, long primaryKey) {
		this.classType = classType;
		this.id = id;
		this.updateCount = updateCount;
		this.checkSum = checkSum;
		this.primaryKey = primaryKey;
	}

	public String getClassType() {
		return classType;
	}

	public long getID() {
		return id;
	}

	public long getUpdateCount() {
		return updateCount;
	}

	public Long getCheckSum() {
		return Long.valueOf(checkSum);
	}

	public long getPrimaryKey() {
		return primaryKey;
	}

	public void setIncludeChecksumInEquals(boolean includeChecksumInEquals) {
		this.includeChecksumInEquals = includeChecksumInEquals;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof StandardShadowObject))
			return false;
		StandardShadowObject that = (StandardShadowObject) other;
		if (id != that.id || !Objects.equals(classType, that.classType))
			return false;
		return !(includeChecksumInEquals && that.includeChecksumInEquals && checksumCompared()) || checkSum == that.checkSum;
	}

	private static boolean checksumCompared() {
		MethodContext context = MethodContext.getContext(Thread.currentThread());
		return context == null || !Boolean.FALSE.equals(context.get(INCLUDE_CHECKSUM_IN_EQUALS));
	}

	@Override
	public int hashCode() {
		return Objects.hash(classType, Long.valueOf(id));
	}

	@Override
	public String toString() {
		return classType + ":" + id + " (update count " + updateCount + ", checksum " + checkSum + ", baseline " + primaryKey + ")";
	}
}
