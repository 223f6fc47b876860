/*
 * Opens a jar archive and answers queries on its entry names, entry sizes and entry streams. Names
 * are read once, lazily, into entryHash on the first getFileNames, getNonImportable or getSize
 * call. The same pass sets hasMetadataDir when any name contains "METADATA". The filter methods
 * select from that name list by extension and by prefixes such as "CONTENTS/", "METADATA" and
 * "TAG-". The caller must call close to release the JarFile; getEntryTable closes it itself when
 * enumeration fails.
 */
package wt.ixb.clientAccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;

public class IXBJarReader {
	
	private static final String RESOURCE = "wt.ixb.clientAccess.clientAccessResource";
	/**
	 * Prefixes that mark entries the non-importable listings leave out; matched only at the start
	 * of a name.
	 */
	private static final String[] nonImportableTokens = { "Resources/", "importData/", "_readme.txt", "index.html", "manifest.txt" };
	JarFile jf;
	long jarSize;
	File tmpJarFile;
	Hashtable entryHash;
	/**
	 * Set only by getEntryTable, so it is meaningful only after the entry table has been built.
	 */
	boolean hasMetadataDir;

	/**
	 * The size is the file length at construction time. Opening the JarFile here makes a missing
	 * or unreadable file fail immediately with IOException.
	 */
	public IXBJarReader(final File tmpJarFile) throws IOException {
		this.jf = null;
		this.jarSize = 0L;
		this.tmpJarFile = null;
		this.entryHash = null;
		this.hasMetadataDir = false;
		this.tmpJarFile = tmpJarFile;
		this.jarSize = tmpJarFile.length();
		this.jf = new JarFile(tmpJarFile);
	}

	public IXBJarReader(final String s) throws IOException {
		this.jf = null;
		this.jarSize = 0L;
		this.tmpJarFile = null;
		this.entryHash = null;
		this.hasMetadataDir = false;
		this.tmpJarFile = new File(s);
		this.jarSize = this.tmpJarFile.length();
		this.jf = new JarFile(this.tmpJarFile);
	}

	/**
	 * On any failure the jar is closed before the error is rethrown as WTException, so later reads
	 * from this reader will fail too. A name appearing twice keeps its last entry.
	 */
	private Hashtable getEntryTable() throws WTException {
		JarEntry jarEntry = null;

		Hashtable<String, JarEntry> entryTable = new Hashtable<String, JarEntry>();

		try {
			Enumeration<JarEntry> entries = jf.entries();

			while (entries.hasMoreElements()) {
				jarEntry = entries.nextElement();

				if (!(this.hasMetadataDir) && (jarEntry.getName().contains("METADATA"))) {
					this.hasMetadataDir = true;
				}
				entryTable.put(jarEntry.getName(), jarEntry);
			}
		} catch (Exception ex) {
			try {
				this.close();
			} catch (IOException ioex) {
				LogHelper.devExc(ioex, "failed to close jar reader...");
			}
			throw new WTException(ex, RESOURCE, "CANT_EXTRACT_FILE_NAMES", null);
		}
		return entryTable;

	}

	/**
	 * Synchronized so that concurrent first calls build entryHash only once. Names come back in
	 * Hashtable order, not archive order.
	 */
	public synchronized String[] getFileNames() throws WTException {
		if (this.entryHash == null) {
			this.entryHash = getEntryTable();
		}

		Object[] objArr = this.entryHash.keySet().toArray();
		int objLen = objArr.length;

		String[] filenames = new String[objLen];

		System.arraycopy(objArr, 0, filenames, 0, objLen);

		return filenames;
	}

	/**
	 * The extension is given without its dot, so "xml" matches "a/b.xml" but not "a/bxml".
	 */
	public String[] getFileNamesByExtension(final String s) throws WTException {
		String s2 = "." + s;
		Vector<String> vector = new Vector<String>();
		String[] fileNames = this.getFileNames();
		for (int length = fileNames.length, i = 0; i < length; ++i) {
			if (fileNames[i].endsWith(s2)) {
				vector.addElement(fileNames[i]);
			}
		}
		Object[] array = vector.toArray();
		int length2 = array.length;
		String[] array2 = new String[length2];
		System.arraycopy(array, 0, array2, 0, length2);
		return array2;
	}

	public String[] getContentFilenames() throws WTException {
		String[] fileNames = this.getFileNames();
		int length = fileNames.length;
		Vector<String> vector = new Vector<String>();
		for (int i = 0; i < length; i++) {
			if (fileNames[i].startsWith("CONTENTS/")) {
				vector.addElement(fileNames[i]);
			}
		}
		Object[] array = vector.toArray();
		int length2 = array.length;
		String[] array2 = new String[length2];
		System.arraycopy(array, 0, array2, 0, length2);
		return array2;
	}

	/**
	 * With a METADATA entry present, only names starting "METADATA" that end with the extension
	 * are returned. Otherwise any matching name outside "CONTENTS/" is returned. hasMetadataDir is
	 * read only after getFileNames has built the table.
	 */
	public String[] getNonContentFileNamesByExtension(final String s) throws WTException {
		String s2 = "." + s;
		Vector<String> vector = new Vector<String>();
		String[] fileNames = this.getFileNames();
		for (int length = fileNames.length, i = 0; i < length; ++i) {
			if (this.hasMetadataDir) {
				if (fileNames[i].endsWith(s2) && fileNames[i].startsWith("METADATA")) {
					vector.addElement(fileNames[i]);
				}
			} else if (fileNames[i].endsWith(s2) && !fileNames[i].startsWith("CONTENTS/")) {
				vector.addElement(fileNames[i]);
			}
		}
		Object[] array = vector.toArray();
		int length2 = array.length;
		String[] array2 = new String[length2];
		System.arraycopy(array, 0, array2, 0, length2);
		return array2;
	}

	/**
	 * Returns the entries that are neither XML outside "CONTENTS/" nor under a non-importable
	 * prefix. For example, "CONTENTS/a.xml" and "CONTENTS/a.pdf" are kept, while "doc.xml" and
	 * "Resources/x.gif" are dropped.
	 */
	public String[] getNonImportableFileNames() throws WTException {
		String xml = ".xml";

		if (entryHash == null) {
			entryHash = getEntryTable();
		}

		Set<String> nonImportableFiles = entryHash.keySet();

		ArrayList fileList = new ArrayList();
		// Works on a copy because removing through the key set itself would delete entries from
		// the cached entryHash.
		fileList.addAll(nonImportableFiles);

		Iterator iter = fileList.iterator();

		while (iter.hasNext()) {
			String fileName = (String) iter.next();
			if ((fileName.endsWith(xml))
					&& (!fileName.startsWith("CONTENTS/"))) {
				iter.remove();
				continue;
			}

			if (!(isNonImportableItem(fileName))) {
				continue;
			}
			iter.remove();
		}

		Object[] array = fileList.toArray();
		int length = array.length;
		String[] strArray = new String[length];
		System.arraycopy(array, 0, strArray, 0, length);

		return strArray;
	}

	/**
	 * Stricter than getNonImportableFileNames: every XML name and everything under "CONTENTS/" is
	 * dropped, as well as the non-importable prefixes.
	 */
	public String[] getNonImportableWithoutContentFileNames() throws WTException {
		String xml = ".xml";

		if (this.entryHash == null) {
			this.entryHash = getEntryTable();
		}

		Set<String> nonImportableFiles = this.entryHash.keySet();

		ArrayList<String> fileList = new ArrayList<String>();
		fileList.addAll(nonImportableFiles);

		Iterator<String> iter = fileList.iterator();

		while (iter.hasNext()) {
			String fileName = (String) iter.next();
			if ((fileName.endsWith(xml))
					|| (fileName.startsWith("CONTENTS/"))) {
				iter.remove();
				continue;
			}

			if (!(isNonImportableItem(fileName))) {
				continue;
			}
			iter.remove();
		}

		Object[] array = fileList.toArray();
		int length = array.length;
		String[] strArray = new String[length];
		System.arraycopy(array, 0, strArray, 0, length);

		return strArray;
	}

	private boolean isNonImportableItem(String emItem) {
		boolean isNonImportable = false;

		for (String element : nonImportableTokens) {
			if (emItem.startsWith(element)) {
				isNonImportable = true;
				break;
			}
		}
		return isNonImportable;
	}

	/**
	 * Only names that start with "TAG-" and end with the extension are returned.
	 */
	public String[] getNonContentFileNamesByExtension(String extension, boolean isResource) throws WTException {
		String s2 = "." + extension;
		Vector<String> vector = new Vector<String>();
		String[] fileNames = this.getFileNames();
		for (int length = fileNames.length, i = 0; i < length; ++i) {
			if (fileNames[i].endsWith(s2)
					&& !(fileNames[i].startsWith("CONTENTS/"))
					&& (fileNames[i].startsWith("TAG-"))) {
				vector.addElement(fileNames[i]);
			}
		}
		Object[] array = vector.toArray();
		int length2 = array.length;
		String[] array2 = new String[length2];
		System.arraycopy(array, 0, array2, 0, length2);
		return array2;
	}

	/**
	 * Returns a Vector instead of an array, and ignores hasMetadataDir: any matching name outside
	 * "CONTENTS/" is included.
	 */
	public Vector getNonContentFileNamesByExtension2(final String s) throws WTException {
		String s2 = "." + s;
		Vector<String> vector = new Vector<String>();
		String[] fileNames = this.getFileNames();
		for (int length = fileNames.length, i = 0; i < length; ++i) {
			if (fileNames[i].endsWith(s2) && !fileNames[i].startsWith("CONTENTS/")) {
				vector.addElement(fileNames[i]);
			}
		}
		return vector;
	}

	public Vector getNonContentFileNamesByExtension2(final String s, final boolean b) throws WTException {
		String s2 = "." + s;
		Vector<String> vector = new Vector<String>();
		String[] fileNames = this.getFileNames();
		for (int length = fileNames.length, i = 0; i < length; ++i) {
			if (fileNames[i].endsWith(s2) && !fileNames[i].startsWith("CONTENTS/") && fileNames[i].startsWith("TAG-")) {
				vector.addElement(fileNames[i]);
			}
		}
		return vector;
	}

	/**
	 * A '*' splits the pattern into the text before the first star, the text between the first and
	 * last star, and the text after the last star. Each part is matched anywhere in a name, not
	 * anchored, and the first name in table order wins. For "TAG-*.xml" the parts are "TAG-", ""
	 * and ".xml". With no match the pattern itself is looked up, which normally finds no entry.
	 */
	public InputStream getStreamByName(String s) throws IOException, WTException {
		int index = s.indexOf("*");
		int index2 = s.lastIndexOf("*");
		if (index >= 0) {
			String s2 = "";
			String s3 = "";
			String s4 = "";
			if (index > 0) {
				s2 = s.substring(0, index);
			}
			if (index2 >= 0) {
				s3 = s.substring(index2 + 1);
			}
			if (index2 > index) {
				s4 = s.substring(index + 1, index2);
			}
			String[] fileNames = this.getFileNames();
			for (int i = 0; i < fileNames.length; ++i) {
				if ((s2.equals("") || fileNames[i].indexOf(s2) >= 0) && (s4.equals("") || fileNames[i].indexOf(s4) >= 0) && (s3.equals("") || fileNames[i].indexOf(s3) >= 0)) {
					s = fileNames[i];
					break;
				}
			}
		}
		return this.getStreamFromJarEntry(s);
	}

	private InputStream getStreamFromJarEntry(String emEntryStr) throws IOException, WTException {
		return getStreamFromZipEntry(emEntryStr);
	}
	

	/**
	 * Uses the cached table once it is built and asks the jar directly otherwise. Returns null
	 * when there is no entry of that name.
	 */
	private InputStream getStreamFromZipEntry(String emEntryStr) throws IOException, WTException {
		InputStream emInputStream = null;
		JarEntry emEntry = null;

		if (entryHash != null) {
			emEntry = (JarEntry) entryHash.get(emEntryStr);
		} else {
			emEntry = jf.getJarEntry(emEntryStr);
		}

		if (emEntry != null) {
			emInputStream = jf.getInputStream(emEntry);
		}

		return emInputStream;
	}

	public void close() throws IOException {
		if (this.jf != null) {
			this.jf.close();
		}
	}

	public long getJarSize() {
		return this.jarSize;
	}

	/**
	 * Returns -1 for a name not in the archive. JarEntry.getSize also gives -1 when the archive
	 * does not record the size.
	 */
	public synchronized long getSize(String s) throws WTException {
		long n = -1L;
		try {
			if (this.entryHash == null) {
				this.entryHash = this.getEntryTable();
			}
			if (this.entryHash.containsKey(s)) {
				JarEntry entry = (JarEntry) this.entryHash.get(s);
				if (entry != null) {
					n = entry.getSize();
				}
			}
		} catch (Exception ex) {
			throw new WTException(ex);
		}
		return n;
	}
}
