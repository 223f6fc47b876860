package wt.fv.uploadtocache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BackupedFileOutputStream extends OutputStream
{
	private final FileOutputStream[] streams;

	public BackupedFileOutputStream(BackupedFile file) throws IOException
	{
		this(file, false);
	}

	public BackupedFileOutputStream(BackupedFile file, boolean append) throws IOException
	{
		File[] files = file.getFiles();
		streams = new FileOutputStream[files.length];
		try
		{
			for (int i = 0; i < files.length; i++)
				streams[i] = new FileOutputStream(files[i], append);
		}
		catch (IOException e)
		{
			close();
			throw e;
		}
	}

	public void write(int b) throws IOException
	{
		for (FileOutputStream stream : streams)
			stream.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		for (FileOutputStream stream : streams)
			stream.write(b, off, len);
	}

	public void flush() throws IOException
	{
		for (FileOutputStream stream : streams)
			stream.flush();
	}

	public void close() throws IOException
	{
		IOException failure = null;
		for (FileOutputStream stream : streams)
		{
			if (stream == null)
				continue;
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				failure = e;
			}
		}
		if (failure != null)
			throw failure;
	}
}
