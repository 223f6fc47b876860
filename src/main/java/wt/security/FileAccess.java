package wt.security;

import java.io.File;

import javax.swing.JFileChooser;

public class FileAccess
{
	private static final FileAccess INSTANCE = new FileAccess();

	public static FileAccess getFileAccess() {
		return INSTANCE;
	}

	public boolean exists(File file) {
		return file.exists();
	}

	public boolean delete(File file) {
		return file.delete();
	}

	public JFileChooser newJFileChooser() {
		return new JFileChooser();
	}
}
