package wt.meeting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.activation.DataSource;

public class StringDataSource implements DataSource {

	private final String data;
	private final boolean calendar;
	private final boolean request;

	public StringDataSource(String data, boolean calendar, boolean request) {
		this.data = data;
		this.calendar = calendar;
		this.request = request;
	}

	public String getContentType() {
		if (!calendar) {
			return "text/plain; charset=UTF-8";
		}
		return "text/calendar; method=" + (request ? "REQUEST" : "CANCEL") + "; charset=UTF-8";
	}

	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException(getName() + " is read only");
	}

	public String getName() {
		return "mycalendar.ics";
	}
}
