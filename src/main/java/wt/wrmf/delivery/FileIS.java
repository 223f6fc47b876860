package wt.wrmf.delivery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileIS extends FileInputStream {

	public FileIS(File file) throws FileNotFoundException {
		super(file);
	}
}
