package wt.shadow;

public interface ShadowObject {

	String getClassType();

	long getID();

	long getUpdateCount();

	Long getCheckSum();

	long getPrimaryKey();
}
