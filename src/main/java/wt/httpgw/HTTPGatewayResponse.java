package wt.httpgw;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

final class HTTPGatewayResponse extends HTTPResponse implements Externalizable
{
	static final long serialVersionUID = 1;

	private static final int BUFSIZ = 8192;

	private Integer gatewayId;
	private HTTPResponseHeaders hdrs = new HTTPResponseHeaders();
	private transient ByteArrayOutputStream body;
	private transient Method respTargetMethod;
	private transient Object[] respTargetArgs;
	private transient String remoteHost;

	public HTTPGatewayResponse()
	{
	}

	HTTPGatewayResponse(Integer gatewayId)
	{
		this.gatewayId = gatewayId;
	}

	public OutputStream getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
		}
		return body;
	}

	public void setRespTarget(Method theMethod, Object[] theArgs)
	{
		respTargetMethod = theMethod;
		respTargetArgs = theArgs;
	}

	public void setRemoteHost(String host)
	{
		remoteHost = host;
	}

	public boolean containsHeader(String lowerCaseHeaderName)
	{
		return hdrs.containsHeader(lowerCaseHeaderName.toLowerCase());
	}

	public Enumeration keys()
	{
		return hdrs.keys();
	}

	public Object get(String hdrName)
	{
		return hdrs.get(hdrName.toLowerCase());
	}

	public void setHeader(String hdrKey, String hdrValue)
	{
		hdrs.setHeader(hdrKey.toLowerCase(), hdrValue);
	}

	public void setDateHeader(String hdrKey, long dateAsMillis)
	{
		hdrs.setDateHeader(hdrKey.toLowerCase(), dateAsMillis);
	}

	public void setIntHeader(String hdrKey, int integerHeader)
	{
		hdrs.setIntHeader(hdrKey.toLowerCase(), integerHeader);
	}

	public void setStatus(int status)
	{
		hdrs.setStatus(status);
	}

	public void setStatus(int status, String reason)
	{
		hdrs.setStatus(status, reason);
	}

	void invoke()
	{
		if (!containsHeader("content-type"))
		{
			setHeader("content-type", "text/html");
		}
		if (!containsHeader("expires"))
		{
			setDateHeader("expires", 0);
		}
		try
		{
			respTargetMethod.invoke(null, respTargetArgs);
		}
		catch (InvocationTargetException e)
		{
			respException = e.getTargetException();
		}
		catch (Exception | LinkageError e)
		{
			respException = e;
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(gatewayId);
		out.writeObject(hdrs);
		out.writeObject(respException);
		byte[] bytes = (body == null) ? new byte[0] : body.toByteArray();
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		gatewayId = (Integer) in.readObject();
		hdrs = (HTTPResponseHeaders) in.readObject();
		respException = (Throwable) in.readObject();
		int length = in.readInt();
		HTTPGateway gateway = (respException == null) ? HTTPGateway.get(gatewayId) : null;
		OutputStream out = null;
		if (gateway != null)
		{
			gateway.writeHdrs(hdrs);
			out = gateway.getOutputStream();
		}
		byte[] buffer = new byte[BUFSIZ];
		while (length > 0)
		{
			int len = in.read(buffer, 0, Math.min(length, BUFSIZ));
			if (len < 0)
			{
				throw new java.io.EOFException();
			}
			if (out != null)
			{
				out.write(buffer, 0, len);
			}
			length -= len;
		}
	}
}
