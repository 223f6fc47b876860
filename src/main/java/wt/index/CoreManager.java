package wt.index;

public interface CoreManager {

	boolean isIndexEnabled(String coreName);
}
