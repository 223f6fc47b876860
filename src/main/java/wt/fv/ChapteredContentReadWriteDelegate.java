package wt.fv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import wt.util.WTException;

public interface ChapteredContentReadWriteDelegate {

	void setInput(File input) throws WTException;

	void setOuput(OutputStream output) throws WTException;

	List<String> getAllChapterNames() throws WTException;

	InputStream getChapter(String chapterName) throws WTException;

	long getChapterSize(String chapterName) throws WTException;

	long addChapter(String chapterName, InputStream in, long size, String checksum) throws IOException;

	void finish() throws WTException;
}
