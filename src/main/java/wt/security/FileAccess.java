package wt.security;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;

public class FileAccess
{
	private static final FileAccess INSTANCE = new FileAccess();

	private String reason;

	public static FileAccess getFileAccess() {
		return INSTANCE;
	}

	public static FileAccess getFileAccess(Frame parent) {
		return INSTANCE;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public boolean exists(File file) {
		return file.exists();
	}

	public boolean canWrite(File file) {
		return file.canWrite();
	}

	public boolean canRead(File file) {
		return file.canRead();
	}

	public boolean isFile(File file) {
		return file.isFile();
	}

	public boolean isDirectory(File file) {
		return file.isDirectory();
	}

	public boolean mkdirs(File file) {
		return file.mkdirs();
	}

	public FileOutputStream getFileOutputStream(File file) throws FileNotFoundException {
		return new FileOutputStream(file);
	}

	public FileInputStream getFileInputStream(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}

	public long length(File file) {
		return file.length();
	}

	public boolean delete(File file) {
		return file.delete();
	}

	public JFileChooser newJFileChooser() {
		return new JFileChooser();
	}

	public FileDialog newFileDialog(Frame parent) {
		return new FileDialog(parent);
	}

	public void FileDialog_show(FileDialog dialog) {
		dialog.setVisible(true);
	}
}
