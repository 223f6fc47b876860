package wt.fv.contentmover;

import java.io.IOException;
import java.io.InputStream;

import wt.fv.FvFileAlreadyExists;
import wt.fv.FvFileCanNotBeStored;
import wt.fv.fvResource;
import wt.fv.uploadtocache.BackupedFile;
import wt.fv.uploadtocache.BackupedFileOutputStream;
import wt.util.WTException;

public class FvFileStreamWriter {

	protected static final String FV_RESOURCE = "wt.fv.fvResource";

	private static final int BUFFER_SIZE = 8192;

	private boolean writeException;

	public boolean isWriteException() {
		return writeException;
	}

	public long storeStream(InputStream in, BackupedFile file, String fileName, long expectedSize, boolean allowRemoveOfOldFile)
			throws WTException {
		if (file.exists()) {
			if (!allowRemoveOfOldFile)
				throw new FvFileAlreadyExists(FV_RESOURCE, fvResource.FILE_ALREADY_EXISTS, new Object[] { fileName });
			file.delete();
		}
		long written = write(in, file, fileName, false, -1, null);
		checkSize(file, fileName, written, expectedSize);
		return written;
	}

	public long storeStream(InputStream in, BackupedFile file, String fileName, long expectedSize, long[] readStatus, int retries)
			throws WTException {
		if (retries > 0 && file.exists())
			file.delete();
		long written = write(in, file, fileName, false, -1, readStatus);
		checkSize(file, fileName, written, expectedSize);
		return written;
	}

	public long storeChunkedStream(InputStream in, BackupedFile file, String fileName, long offset, long length, long contentSize)
			throws WTException {
		if (offset == 0 && file.exists())
			throw new FvFileAlreadyExists(FV_RESOURCE, fvResource.FILE_ALREADY_EXISTS, new Object[] { fileName });
		if (offset > 0 && file.getFileSize() != offset)
			throw new FvFileCanNotBeStored(FV_RESOURCE, fvResource.FILE_SIZE_MISMATCH, new Object[] { fileName, Long.valueOf(file.getFileSize()), Long.valueOf(offset) });
		long written = write(in, file, fileName, offset > 0, length, null);
		if (contentSize >= 0 && offset + written > contentSize) {
			file.delete();
			throw new FvFileCanNotBeStored(FV_RESOURCE, fvResource.FILE_SIZE_MISMATCH, new Object[] { fileName, Long.valueOf(offset + written), Long.valueOf(contentSize) });
		}
		return written;
	}

	protected long write(InputStream in, BackupedFile file, String fileName, boolean append, long limit, long[] progress)
			throws WTException {
		writeException = false;
		BackupedFileOutputStream out;
		try {
			out = new BackupedFileOutputStream(file, append);
		}
		catch (IOException e) {
			writeException = true;
			throw new FvFileCanNotBeStored(e, FV_RESOURCE, fvResource.FILE_WRITE_FAILED, new Object[] { fileName });
		}
		long written = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			while (limit < 0 || written < limit) {
				int toRead = limit < 0 ? buffer.length : (int) Math.min(buffer.length, limit - written);
				int n;
				try {
					n = in.read(buffer, 0, toRead);
				}
				catch (IOException e) {
					throw new FvFileCanNotBeStored(e, FV_RESOURCE, fvResource.FILE_WRITE_FAILED, new Object[] { fileName });
				}
				if (n < 0)
					break;
				try {
					out.write(buffer, 0, n);
				}
				catch (IOException e) {
					writeException = true;
					throw new FvFileCanNotBeStored(e, FV_RESOURCE, fvResource.FILE_WRITE_FAILED, new Object[] { fileName });
				}
				written += n;
				if (progress != null)
					progress[0] += n;
				onProgress(written);
			}
		}
		finally {
			try {
				out.close();
			}
			catch (IOException e) {
				writeException = true;
				throw new FvFileCanNotBeStored(e, FV_RESOURCE, fvResource.FILE_WRITE_FAILED, new Object[] { fileName });
			}
		}
		return written;
	}

	protected void onProgress(long written) {
	}

	private static void checkSize(BackupedFile file, String fileName, long written, long expectedSize) throws WTException {
		if (expectedSize > 0 && written != expectedSize) {
			file.delete();
			throw new FvFileCanNotBeStored(FV_RESOURCE, fvResource.FILE_SIZE_MISMATCH, new Object[] { fileName, Long.valueOf(written), Long.valueOf(expectedSize) });
		}
	}
}
