package wt.util;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BlockDataInputStream extends FilterInputStream
{
	private final DataInputStream data;
	private int remaining;
	private boolean ended;

	public BlockDataInputStream(InputStream in)
	{
		super(in);
		data = new DataInputStream(in);
	}

	private boolean nextBlock() throws IOException
	{
		while (!ended && remaining == 0)
		{
			remaining = data.readInt();
			if (remaining == 0)
			{
				ended = true;
			}
		}
		return !ended;
	}

	@Override
	public int read() throws IOException
	{
		if (!nextBlock())
		{
			return -1;
		}
		remaining--;
		return data.readUnsignedByte();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
		{
			return 0;
		}
		if (!nextBlock())
		{
			return -1;
		}
		int n = data.read(b, off, Math.min(len, remaining));
		if (n > 0)
		{
			remaining -= n;
		}
		return n;
	}

	@Override
	public int available() throws IOException
	{
		return ended ? 0 : Math.min(remaining, data.available());
	}

	@Override
	public void close() throws IOException
	{
		byte[] rest = new byte[4096];
		while (read(rest, 0, rest.length) >= 0)
		{
		}
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}
}
