package wt.fv;

import java.util.StringTokenizer;

public class BackupedPath
{
	private static final String BACKUPED_FILE_NAMES_DELIMITER = ";";

	private final String[] paths;

	public BackupedPath(String strPath, String strName, String separator)
	{
		StringTokenizer st = new StringTokenizer(strPath, BACKUPED_FILE_NAMES_DELIMITER);
		paths = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens())
		{
			String path = st.nextToken();
			paths[i++] = path.endsWith(separator) ? path + strName : path + separator + strName;
		}
	}

	public String getAbsolutePath()
	{
		StringBuilder res = new StringBuilder();
		for (String path : paths)
		{
			if (res.length() > 0) res.append(BACKUPED_FILE_NAMES_DELIMITER);
			res.append(path);
		}
		return res.toString();
	}
}
