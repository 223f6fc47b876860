package wt.content;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.load.LoadServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class LoadDataFormat {

	public static boolean createDataFormat(Hashtable nv, Hashtable cmd_line, Vector return_objects) throws WTException {
		String formatName = LoadServerHelper.getValue(DataFormat.FORMAT_NAME, nv, cmd_line, LoadServerHelper.REQUIRED);
		if (formatName == null) {
			return false;
		}
		DataFormat format = DataFormat.newDataFormat(formatName);
		setAttributes(format, nv, cmd_line);
		format = (DataFormat) PersistenceHelper.manager.save(format);
		return_objects.addElement(format);
		return true;
	}

	public static boolean updateDataFormat(Hashtable nv, Hashtable cmd_line, Vector return_objects) throws WTException {
		String formatName = LoadServerHelper.getValue(DataFormat.FORMAT_NAME, nv, cmd_line, LoadServerHelper.REQUIRED);
		if (formatName == null) {
			return false;
		}
		DataFormat format = ContentHelper.service.getFormatByName(formatName);
		setAttributes(format, nv, cmd_line);
		format = (DataFormat) PersistenceHelper.manager.modify(format);
		return_objects.addElement(format);
		return true;
	}

	private static void setAttributes(DataFormat format, Hashtable nv, Hashtable cmd_line) throws WTException {
		try {
			String value = LoadServerHelper.getValue(DataFormat.MIME_TYPE, nv, cmd_line, LoadServerHelper.NOT_REQUIRED);
			if (value != null) {
				format.setMimeType(value);
			}
			value = LoadServerHelper.getValue(DataFormat.DESCRIPTION, nv, cmd_line, LoadServerHelper.NOT_REQUIRED);
			if (value != null) {
				format.setDescription(value);
			}
			value = LoadServerHelper.getValue(DataFormat.INDEXABLE, nv, cmd_line, LoadServerHelper.NOT_REQUIRED);
			if (value != null) {
				format.setIndexable(Boolean.valueOf(value).booleanValue());
			}
			value = LoadServerHelper.getValue(DataFormat.FILE_FORMAT_ONLY, nv, cmd_line, LoadServerHelper.NOT_REQUIRED);
			if (value != null) {
				format.setFileFormatOnly(Boolean.valueOf(value).booleanValue());
			}
			value = LoadServerHelper.getValue(DataFormat.STANDARD_ICON_STR, nv, cmd_line, LoadServerHelper.NOT_REQUIRED);
			if (value != null) {
				format.setStandardIconStr(value);
			}
			value = LoadServerHelper.getValue(DataFormat.EXTENSIONS, nv, cmd_line, LoadServerHelper.NOT_REQUIRED);
			if (value != null) {
				Vector extensions = new Vector();
				StringTokenizer tokens = new StringTokenizer(value, " ");
				while (tokens.hasMoreTokens()) {
					extensions.addElement(tokens.nextToken());
				}
				format.setExtensions(extensions);
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}
}
