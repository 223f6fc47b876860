package wt.lite;

public interface InnerObjectState {

	String getKey();
}
