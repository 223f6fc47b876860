package wt.content.upgrade;

import java.io.InputStream;

import wt.util.WTException;

public interface ContentReader {

	Object readContent(InputStream input) throws WTException;
}
