package wt.fv.contentmover;

import java.io.InputStream;

import wt.fv.uploadtocache.BackupedFile;
import wt.fv.uploadtocache.BuildStatus;
import wt.fv.uploadtocache.UploadByPullManager;
import wt.util.WTException;

public class ReconnectedFvFileStreamWriter extends FvFileStreamWriter {

	private long totalSize;
	private long alreadyWritten;
	private long transactionId;
	private String buildObject;
	private String masterURL;
	private int percent;

	public long storeStream(InputStream in, BackupedFile file, long length, long contentSize, long[] currentBytes, long retryId,
			String tid) throws WTException {
		return storeStream(in, file, length, contentSize, currentBytes, retryId, tid, null);
	}

	public long storeStream(InputStream in, BackupedFile file, long length, long contentSize, long[] currentBytes, long retryId,
			String tid, String masterURL) throws WTException {
		this.totalSize = length;
		this.transactionId = retryId;
		this.buildObject = tid;
		this.masterURL = masterURL;
		String fileName = file.getFirstFile().getName();
		boolean resume = currentBytes[0] > 0 && file.exists();
		if (!resume)
			currentBytes[0] = 0;
		alreadyWritten = currentBytes[0];
		percent = -1;
		write(in, file, fileName, resume, contentSize > 0 ? contentSize : -1, currentBytes);
		return currentBytes[0];
	}

	@Override
	protected void onProgress(long written) {
		int current = totalSize <= 0 ? 0 : (int) ((alreadyWritten + written) * 100 / totalSize);
		if (totalSize <= 0 || current == percent)
			return;
		percent = current;
		BuildStatus status = new BuildStatus();
		status.setTransactionId(transactionId);
		status.setBuildObjectReference(buildObject);
		status.setUploadStatus("In_Progress");
		status.setUploadProgress(current);
		UploadByPullManager.setUploadStatus(transactionId, status, masterURL);
	}
}
