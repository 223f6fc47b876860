package wt.fv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import wt.util.WTException;

public class ZipChapteredContentDelegate implements ChapteredContentReadWriteDelegate {

	private ZipFile input;
	private ZipOutputStream output;

	@Override
	public void setInput(File file) throws WTException {
		try {
			input = new ZipFile(file);
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}

	@Override
	public void setOuput(OutputStream out) {
		output = new ZipOutputStream(out);
	}

	@Override
	public List<String> getAllChapterNames() {
		List<String> names = new ArrayList<String>();
		for (Enumeration<? extends ZipEntry> e = input.entries(); e.hasMoreElements();) {
			ZipEntry entry = e.nextElement();
			if (!entry.isDirectory())
				names.add(entry.getName());
		}
		return names;
	}

	@Override
	public InputStream getChapter(String chapterName) throws WTException {
		ZipEntry entry = input.getEntry(chapterName);
		if (entry == null)
			return null;
		try {
			return input.getInputStream(entry);
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}

	@Override
	public long getChapterSize(String chapterName) {
		ZipEntry entry = input.getEntry(chapterName);
		return entry == null ? -1 : entry.getSize();
	}

	@Override
	public long addChapter(String chapterName, InputStream in, long size, String checksum) throws IOException {
		output.putNextEntry(new ZipEntry(chapterName));
		long total = 0;
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			output.write(buffer, 0, n);
			total += n;
		}
		output.closeEntry();
		return total;
	}

	@Override
	public void finish() throws WTException {
		try {
			if (output != null) {
				output.finish();
				output.close();
				output = null;
			}
			if (input != null) {
				input.close();
				input = null;
			}
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}
}
