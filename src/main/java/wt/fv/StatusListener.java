package wt.fv;

public interface StatusListener {

	void status(String message);
}
