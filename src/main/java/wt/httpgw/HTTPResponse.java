package wt.httpgw;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;

public abstract class HTTPResponse
{
	Throwable respException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void setRespTarget(Method theMethod, Object[] theArgs);

	public abstract void setRemoteHost(String host);

	public abstract boolean containsHeader(String lowerCaseHeaderName);

	public abstract Enumeration keys();

	public abstract Object get(String hdrName);

	public abstract void setHeader(String hdrKey, String hdrValue);

	public abstract void setDateHeader(String hdrKey, long dateAsMillis);

	public abstract void setIntHeader(String hdrKey, int integerHeader);

	public abstract void setStatus(int status);

	public abstract void setStatus(int status, String reason);
}
