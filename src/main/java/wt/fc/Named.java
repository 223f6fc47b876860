package wt.fc;

public interface Named {

	public String getName();
}
