package wt.load.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.load.DataMap;
import wt.util.WTException;

public class PrepMapFile {

	private static final String DELIMITER = "~";
	private static final String OPERATION = "create";

	private final String mapFileName;
	private DataMap map;

	public PrepMapFile(String mapFileName) {
		this.mapFileName = mapFileName;
	}

	public void processFile() throws WTException {
		map = new DataMap(mapFileName, DELIMITER);
	}

	public StringBuffer processCsvBuffer(StringBuffer csvBuff) throws IOException, WTException {
		if (map == null)
			processFile();
		StringBuffer xml = new StringBuffer("<NmLoader>\n");
		BufferedReader reader = new BufferedReader(new StringReader(csvBuff.toString()));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().length() == 0 || line.trim().startsWith("#"))
				continue;
			Vector values = new Vector();
			String[] fields = line.split(",", -1);
			for (int i = 1; i < fields.length; i++)
				values.addElement(fields[i].trim());
			String token = fields[0].trim();
			Hashtable nv = map.makeNvHash(token, OPERATION, values);
			if (nv == null)
				throw new WTException("No line for " + token + " in " + mapFileName);
			xml.append("<csv").append(token).append(" handler=\"").append(escape(map.getCallMap(token, OPERATION))).append("\">\n");
			for (Enumeration names = nv.keys(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				xml.append("<csv").append(name).append('>').append(escape((String) nv.get(name))).append("</csv").append(name).append(">\n");
			}
			xml.append("</csv").append(token).append(">\n");
		}
		return xml.append("</NmLoader>\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
