package wt.content;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public final class ChecksumHelper
{
	private static final Logger logger = LogR.getLogger(ChecksumHelper.class.getName());

	private ChecksumHelper() {
	}

	public static long getChecksum(String path) throws FileNotFoundException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
			return getChecksum(in);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			logger.error("getChecksum: " + path, e);
			return -1L;
		}
	}

	public static long getChecksum(InputStream in) {
		CRC32 crc = new CRC32();
		byte[] buf = new byte[8192];
		try {
			int n;
			while ((n = in.read(buf)) >= 0) {
				crc.update(buf, 0, n);
			}
		} catch (IOException e) {
			logger.error("getChecksum", e);
			return -1L;
		}
		return crc.getValue();
	}
}
