package wt.intersvrcom;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import wt.util.WTException;

public class PullUpdateFromMaster {

	private PullUpdateFromMaster() {
	}

	public static InputStream findStream(String fileName, Integer fileType) throws WTException {
		String baseDir;
		switch (fileType) {
		case 0:
			baseDir = InterSvrComConstants.CCS_INSTALL_DIR;
			break;
		case 1:
			baseDir = InterSvrComConstants.CCS_UPGRADE_DIR;
			break;
		case 3:
			baseDir = InterSvrComConstants.CCS_THIRD_PARTY_INSTALL_DIR;
			break;
		default:
			throw new WTException("Invalid file type - " + fileType);
		}
		try {
			File dir = new File(baseDir).getCanonicalFile();
			File file = new File(dir, fileName).getCanonicalFile();
			if (!dir.equals(file.getParentFile())) {
				throw new WTException("Invalid file name - " + fileName);
			}
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new WTException(e);
		}
	}
}
