package wt.content;

import java.io.InputStream;

import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface Streamed extends Persistable {

	long getStreamId();

	void setStreamId(long streamId);

	long getFileSize();

	void setFileSize(long fileSize);

	long getDbFileSize();

	boolean isLocal();

	boolean isQuarantined();

	void setQuarantined(boolean quarantined) throws WTPropertyVetoException;

	long getRevaultSessionId();

	void setRevaultSessionId(long revaultSessionId) throws WTPropertyVetoException;

	String getInternalStorageLocation() throws WTException;

	Streamed storeStream(ContentHolder holder, ApplicationData data, InputStream stream) throws WTException;

	InputStream retrieveStream() throws WTException;

	void removeStream() throws WTException;
}
