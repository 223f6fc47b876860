package wt.workflow.utility;

import java.io.IOException;
import java.io.Writer;

public class WfLogger {

	private final Writer out;

	public WfLogger(Writer out) {
		this.out = out;
	}

	public void print(String message) throws IOException {
		out.write(message);
		out.flush();
	}
}
