package wt.facade.ixb.logging;

import java.util.List;

public interface Loggable {

	public List<String> asLog();

	public Loggable fromLog(List<String> logs);

	public List<String> userLog();
}
