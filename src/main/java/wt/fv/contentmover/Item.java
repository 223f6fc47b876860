package wt.fv.contentmover;

import java.io.InputStream;

import wt.fv.StoredItem;
import wt.util.WTException;

public interface Item {

    InputStream retrieveStream() throws WTException;

    StoredItem storeStream(InputStream targetStream) throws WTException;

    String getURLOfContent(Boolean useGZipPipeCompression) throws WTException;
}
