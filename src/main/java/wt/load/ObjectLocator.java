package wt.load;

public interface ObjectLocator {

	Object locate(String key);
}
