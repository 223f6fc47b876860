package wt.fv;

import java.io.InputStream;

import wt.content.Streamed;
import wt.util.WTException;

public class RetrieveStreamHelper {

	/**
	 * The content of a stored item, read from the database or from the file of its vault folder.
	 */
	public static InputStream getStream(Streamed item) throws WTException {
		return item.retrieveStream();
	}
}
