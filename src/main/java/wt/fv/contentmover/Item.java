package wt.fv.contentmover;

import java.io.InputStream;

import wt.util.WTException;

public interface Item {

    InputStream retrieveStream() throws WTException;

    String getURLOfContent(Boolean useGZipPipeCompression) throws WTException;
}
