package wt.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BlockDataOutputStream extends FilterOutputStream
{
	private static final int HEADER = 4;

	private boolean closed;

	public BlockDataOutputStream(OutputStream out)
	{
		super(out);
	}

	@Override
	public void write(int b) throws IOException
	{
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (len <= 0)
		{
			return;
		}
		byte[] block = new byte[HEADER + len];
		System.arraycopy(b, off, block, HEADER, len);
		writeThrough(block, HEADER, len);
	}

	public void writeThrough(byte[] buffer, int off, int len) throws IOException
	{
		if (off < HEADER)
		{
			throw new IllegalArgumentException("offset " + off + " leaves no room for the block header");
		}
		if (len <= 0)
		{
			return;
		}
		writeHeader(buffer, off - HEADER, len);
		out.write(buffer, off - HEADER, len + HEADER);
	}

	@Override
	public void close() throws IOException
	{
		if (!closed)
		{
			closed = true;
			byte[] end = new byte[HEADER];
			out.write(end, 0, HEADER);
			out.flush();
		}
	}

	private static void writeHeader(byte[] buffer, int pos, int len)
	{
		buffer[pos] = (byte) (len >>> 24);
		buffer[pos + 1] = (byte) (len >>> 16);
		buffer[pos + 2] = (byte) (len >>> 8);
		buffer[pos + 3] = (byte) len;
	}
}
