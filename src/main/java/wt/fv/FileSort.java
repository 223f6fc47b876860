package wt.fv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class FileSort {

	private FileSort() {
	}

	public static File sortFile(File listFile) throws IOException {
		long[] values = new long[(int) Math.min(Integer.MAX_VALUE - 8, Math.max(16, listFile.length() / 8))];
		int count = 0;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(listFile)))) {
			while (true) {
				long value;
				try {
					value = in.readLong();
				}
				catch (EOFException e) {
					break;
				}
				if (count == values.length)
					values = Arrays.copyOf(values, values.length * 2);
				values[count++] = value;
			}
		}
		Arrays.sort(values, 0, count);
		File sorted = File.createTempFile(listFile.getName(), ".sorted", listFile.getAbsoluteFile().getParentFile());
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(sorted)))) {
			for (int i = 0; i < count; i++)
				out.writeLong(values[i]);
		}
		return sorted;
	}
}
