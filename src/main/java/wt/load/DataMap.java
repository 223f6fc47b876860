package wt.load;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import wt.util.WTException;
import wt.util.WTProperties;

public class DataMap {

	private final Hashtable<String, String> calls = new Hashtable<String, String>();
	private final Hashtable<String, List<String>> fields = new Hashtable<String, List<String>>();
	private final String delimiter;

	public DataMap(String mapFileName, String delimiter) throws WTException {
		this.delimiter = delimiter;
		File file = new File(mapFileName);
		try {
			if (!file.isAbsolute() && !file.exists())
				file = new File(WTProperties.getLocalProperties().getProperty("wt.home", ""), mapFileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					wtStringTokenizer st = new wtStringTokenizer(line, delimiter);
					List<String> entry = new ArrayList<String>();
					while (st.hasMoreTokens())
						entry.add(st.nextToken().trim());
					if (entry.size() < 3)
						continue;
					String key = entry.get(0) + delimiter + entry.get(1);
					calls.put(key, entry.get(2));
					fields.put(key, entry.subList(3, entry.size()));
				}
			}
			finally {
				reader.close();
			}
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}

	public String getCallMap(String token, String operation) {
		String call = calls.get(token + delimiter + operation);
		return call == null ? "" : call;
	}

	public Hashtable makeNvHash(String token, String operation, Vector values) {
		List<String> names = fields.get(token + delimiter + operation);
		if (names == null || values.size() > names.size())
			return null;
		Hashtable nv = new Hashtable();
		for (int i = 0; i < values.size(); i++)
			nv.put(names.get(i), values.elementAt(i));
		return nv;
	}
}
