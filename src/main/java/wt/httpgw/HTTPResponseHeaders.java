package wt.httpgw;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

public class HTTPResponseHeaders extends Hashtable<String, Object> {
	static final long serialVersionUID = 1;

	public boolean invalidateSession = false;
	private int status = HttpServletResponse.SC_OK;
	private String reason = null;

	public boolean containsHeader(String lowerCaseHeaderName) {
		return containsKey(lowerCaseHeaderName);
	}

	public void setHeader(String hdrKey, String hdrValue) {
		put(hdrKey, hdrValue);
	}

	public void setDateHeader(String hdrKey, long dateAsMillis) {
		put(hdrKey, new Date(dateAsMillis));
	}

	public void setIntHeader(String hdrKey, int integerHeader) {
		put(hdrKey, Integer.valueOf(integerHeader));
	}

	public void setStatus(int status) {
		this.status = status;
		this.reason = null;
	}

	public void setStatus(int status, String reason) {
		this.status = status;
		this.reason = reason;
	}

	public int getStatus() {
		return status;
	}

	public void writeHeaders(HttpServletResponse response) {
		for (Iterator<Map.Entry<String, Object>> i = entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, Object> e = i.next();
			Object value = e.getValue();
			if (value instanceof Date)
				response.setDateHeader(e.getKey(), ((Date) value).getTime());
			else if (value instanceof Integer)
				response.setIntHeader(e.getKey(), ((Integer) value).intValue());
			else
				response.setHeader(e.getKey(), String.valueOf(value));
		}
		response.setStatus(status);
	}

	public void writeHeaders(OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("Status: ").append(status);
		if (reason != null)
			sb.append(' ').append(reason);
		sb.append("\r\n");
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		for (Iterator<Map.Entry<String, Object>> i = entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, Object> e = i.next();
			Object value = e.getValue();
			sb.append(e.getKey()).append(": ").append(value instanceof Date ? format.format((Date) value) : String.valueOf(value)).append("\r\n");
		}
		sb.append("\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
