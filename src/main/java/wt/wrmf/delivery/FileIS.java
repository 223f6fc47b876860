package wt.wrmf.delivery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileIS extends InputStream {

	private final File file;
	private InputStream in;

	public FileIS(File file) {
		this.file = file;
	}

	private InputStream in() throws IOException {
		if (in == null) {
			in = new FileInputStream(file);
		}
		return in;
	}

	public int read() throws IOException {
		return in().read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in().read(b, off, len);
	}

	public long skip(long n) throws IOException {
		return in().skip(n);
	}

	public int available() throws IOException {
		return in().available();
	}

	public void close() throws IOException {
		if (in != null) {
			in.close();
		}
	}
}
