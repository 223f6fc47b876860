/*
 * Keeps one logical file as same-named copies in several directories, built from a ";"-separated
 * directory list, and applies File operations to every copy. Queries and operations loop over the
 * copy array and combine the results, either requiring every copy or accepting any one. Size,
 * getFirstFile and the move to ".unreferenced" act on the first copy, which the constructor pairs
 * with firstPath.
 */
package wt.fv.uploadtocache;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class BackupedFile
{

	private File[] files;
	private String firstPath;

	private static Logger logger = LogR.getLogger(BackupedFile.class.getName());

	public BackupedFile(String strPath, String strName)
	{
		PP("BackupedFile constructed path=" + strPath + ", name=" + strName);

		StringTokenizer st = new StringTokenizer(strPath,
				BACKUPED_FILE_NAMES_DELIMITER);
		// StringTokenizer drops empty tokens, so "/a;;/b" yields two copies; an empty list yields
		// none, and then any call that reads files[0] throws.
		files = new File[st.countTokens()];
		int i = 0;

		while (st.hasMoreTokens())
		{
			String path = st.nextToken();
			if (i == 0) firstPath = path;
			files[i] = new File(path, strName);
			i++;
			PP("BackupedFile constructed path_i=<" + path + ">");
		}
	}

	/**
	 * Return all files paths separated by ";"
	 * */
	public String getAbsolutePath()
	{
		// With directories "/a;/b" and name "x", the result is "/a/x;/b/x".
		String res = "";

		for (int i = 0; i < files.length; i++)
		{
			if (res.length() > 0) res += BACKUPED_FILE_NAMES_DELIMITER;
			res += files[i].getAbsolutePath();
		}
		PP("getAbsolutePath res=" + res);

		return res;
	}

	/**
	 * Return all files paths separated by ";"
	 * */
	public String getCanonicalPath() throws IOException
	{
		String res = "";

		for (int i = 0; i < files.length; i++)
		{
			if (res.length() > 0) res += BACKUPED_FILE_NAMES_DELIMITER;
			res += files[i].getCanonicalPath();
		}

		return res;
	}

	/**
	 * All files should be directories.
	 * */
	public boolean isDirectory()
	{
		// Starts true, so an empty copy list counts as a directory.
		boolean res = true;

		for (int i = 0; i < files.length; i++)
		{

			if (!files[i].isDirectory())
			{
				res = false;
				break;
			}

		}
		PP("isDirectory res=" + res);

		return res;
	}

	/**
	 * At lease a single file should exist
	 * */
	public boolean exists()
	{
		// Does not break early; every copy is checked, though any single existing copy is enough
		// for true.
		boolean res = false;

		for (int i = 0; i < files.length; i++)
		{
			if (files[i].exists()) res = true;
		}
		PP("exists res=" + res);
		return res;
	}

	public boolean allFilesExist()
	{
		// Starts true, so this holds for an empty copy list, unlike exists().
		boolean res = true;

		for (int i = 0; i < files.length; i++)
		{
			if (!files[i].exists())
			{
				res = false;
				break;
			}
		}

		PP("all files exists res=" + res);

		return res;
	}

	public boolean mkdir()
	{
		boolean res = true;
		// number of directories created so far
		int i = 0;
		File[] filesCreated = new File[files.length];
		for (int k = 0; k < files.length; k++)
		{
			// On a failure every directory made so far is deleted and the loop stops, so
			// directories after the failed one are not created.
			if (!files[k].mkdir())
			{
				for (int j = 0; j < i; j++)
				{
					filesCreated[j].delete();
				}
				res = false;
				break;
			}
			else
			{
				filesCreated[i] = files[k];
				i++;
			}
		}
		PP("exists res=" + res);

		return res;
	}

	public boolean delete()
	{
		// True when at least one existing copy was deleted; copies that are already missing
		// neither count nor cause failure.
		boolean res = false;

		for (int i = 0; i < files.length; i++)
		{
			if (files[i].exists())
			{
				PP("deleting file " + files[i].getAbsolutePath());
				if (files[i].delete())
                    res = true;
			}
		}
		PP("delete res=" + res);

		return res;
	}

	public File[] getFiles()
	{
		// Hands out the internal array itself, so changing its elements changes this object.
		return files;
	}

	public long getFileSize()
	{
		// Reads only the first copy, assuming all copies have the same content.
		return files[0].length();
	}

	private static void PP(String toPrint)
	{
		LogHelper.devLog("BackupedFile: " + toPrint);
	}

	public File getFirstFile()
	{
		return files[0];
	}

	private static final String UNREFERENCED_DIRECTORY = ".unreferenced";
	private static final String BACKUPED_FILE_NAMES_DELIMITER = ";";


	public boolean moveToUnreferenced()
	{
		// The ".unreferenced" directory sits under the first listed directory, next to the copy
		// that gets moved.
		String localUnreferencedDirectory =  firstPath + File.separator + UNREFERENCED_DIRECTORY;
		if( !checkOrCreateUnreferenencedDirectory(localUnreferencedDirectory))
		{
			logger.error("Failed to create " + localUnreferencedDirectory);
			return false;
		}
		// The timestamp suffix keeps repeated moves of the same name from colliding in
		// ".unreferenced".
		String unreferencedName = getNewFileName(files[0]);
		File unreferenencedFile = new File(localUnreferencedDirectory, unreferencedName);
		logger.warn("Attempting to move file " + files[0].getPath()  + " to " + unreferenencedFile.getPath());			
		// Only the first copy is kept, by renaming it; the other copies are deleted only if this
		// rename succeeds.
		if ( !files[0].renameTo(unreferenencedFile))
		{			
			logger.error("Failed to rename " + files[0].getPath()  + " to " + unreferenencedFile.getPath());				
			return false;
		}
		else
		{
			boolean deleted = true;
			for( int i = 1 ; i < files.length ; i++)
			{
				// Missing copies are skipped and a failed delete does not stop the others; the moved
				// file stays in ".unreferenced".
				if( files[i].exists() && !files[i].delete())
				{
					logger.error("Failed to delete file " + files[i]);
					deleted = false;
				}				
			}			
			if (!deleted) return false;
		}
		logger.info("File moved to unreferened successfully");
		return true;
	}

	boolean checkOrCreateUnreferenencedDirectory( String directoryName)
	{
		boolean created = true;
		File unreferencedDir =  new File(directoryName);
		// A path that already exists returns true without checking that it is a directory; mkdir
		// creates only the last level, so the parent must exist.
		if (!unreferencedDir.exists())
		{
			logger.info("Unreferenced directory does not exist , creating: " +  directoryName);
			created = unreferencedDir.mkdir();
		}
		return created;
	}


	String getNewFileName( File file)
	{
		Date curTime = new Date(System.currentTimeMillis());
		// The suffix joins month, day, year, hour, minute, second, millisecond and time zone with
		// underscores.
		SimpleDateFormat formatter = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss_SSS_z");
		return files[0].getName() + "." +  formatter.format(curTime) ;
	}
}
