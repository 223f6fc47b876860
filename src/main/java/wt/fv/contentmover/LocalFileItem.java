package wt.fv.contentmover;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import wt.fv.FvFileDoesNotExist;
import wt.fv.fvResource;
import wt.util.WTException;

public class LocalFileItem {

    private final File file;

    public LocalFileItem(String fileName) {
	this.file = new File(fileName);
    }

    public InputStream retrieveStream() throws WTException {
	try {
	    return new FileInputStream(file);
	} catch (IOException e) {
	    throw new FvFileDoesNotExist("wt.fv.fvResource", fvResource.FILE_DOES_NOT_EXIST, new Object[] { file.getAbsolutePath() });
	}
    }
}
