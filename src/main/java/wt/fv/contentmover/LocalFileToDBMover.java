package wt.fv.contentmover;

import java.io.IOException;
import java.io.InputStream;

import wt.content.StreamData;
import wt.fv.Revaultable;
import wt.util.WTException;

public class LocalFileToDBMover extends ContentMover {

    private final LocalFileItem source;

    public LocalFileToDBMover(LocalFileItem source) {
	this.source = source;
    }

    public Revaultable move() throws WTException {
	InputStream in = source.retrieveStream();
	try {
	    return (Revaultable) StreamData.newStreamData().storeStream(null, null, in);
	} finally {
	    try {
		in.close();
	    } catch (IOException e) {
		getLogger().debug("closing " + source, e);
	    }
	}
    }

    public boolean isIndexable() {
	return true;
    }
}
