package wt.fedInfra.logging;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;

public class FedInfraLogAppender extends FileAppender {

	@Override
	public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
		File parent = new File(fileName).getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		super.setFile(fileName, append, bufferedIO, bufferSize);
	}
}
