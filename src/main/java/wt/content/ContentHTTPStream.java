package wt.content;

import java.io.IOException;
import java.io.InputStream;

import wt.util.MPInputStreamIfc;

public class ContentHTTPStream extends InputStream {

	private final MPInputStreamIfc stream;

	public ContentHTTPStream(MPInputStreamIfc stream) {
		this.stream = stream;
	}

	public boolean hasMoreObjectBodies() throws IOException {
		return stream.hasMoreObjectBodies();
	}

	public String getBodyHeader(String name) {
		return stream.getBodyHeader(name);
	}

	public String readString() throws IOException {
		return stream.readString();
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = stream.read(one, 0, 1);
		return n <= 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return stream.read(buffer, offset, length);
	}
}
