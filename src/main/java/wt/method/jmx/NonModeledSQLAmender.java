package wt.method.jmx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * An application that updates Windchill database schema creation script files for non-modeled tables so that the configured tablespaces are used for BLOBs and indices. This application amends the script files in situ, keeping a backup of each original file. A file that was already amended in an earlier invocation is amended again from its backup.
 */
public final class NonModeledSQLAmender {

	/** Logger for recording logging messages emitted by this class. */
	private static final Logger logger = LogR.getLogger(NonModeledSQLAmender.class.getName());

	/** The UTF-8 character set. */
	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	/** An application for amending tablespace settings in Windchill database schema creation scripts. It takes either no arguments, in which case the settings are read from wt.properties, or exactly three arguments ordered as follows. The first is the path to wt.home. The second is the name of the database tablespace for storing BLOBs, and the third is the name of the database tablespace for storing indices.
	 * 
	 * @param args the array of string command-line arguments to this application
	 * 
	 * @throws IllegalArgumentException if wrong number of arguments is received.
	 * @throws IOException if an error arises in accessing a file.
	 */
	public static void main(final String[] args) throws IOException {
		// The level is forced to ALL for this command-line run, so the progress messages are
		// logged whatever the configuration says.
		logger.setLevel(Level.ALL);
		if (args == null || args.length == 0)
			NonModeledSQLAmender.amendNonModeledSQL();
		else if (args.length == 3)
			NonModeledSQLAmender.amendNonModeledSQL(new File(args[0]), args[1], args[2]);
		else
			throw new IllegalArgumentException("NonModeledSQLAmender either takes no arguments or: wtHome blobsTablespaceName indxTablespaceName");
	}

	/**
	 * Amends the database schema creation scripts for Windchill non-modeled tables, replacing the default tablespace names with the tablespace names for BLOBs and indices as per wt.properties.
	 * 
	 * @throws IOException if an error arises in accessing any file.
	 */
	public static void amendNonModeledSQL() throws IOException {
		final WTProperties wtProps = WTProperties.getLocalProperties();
		final String wtHome = wtProps.getProperty("wt.home");
		if (wtHome == null)
			throw new NullPointerException("wt.properties does not specify wt.home");

		// When the properties do not set the tablespace names, the defaults equal the names the
		// patterns search for, so no line changes and no file is written.
		amendNonModeledSQL(new File(wtHome), wtProps.getProperty("wt.generation.sql.BLOBTablespaceName", "BLOBS"), wtProps.getProperty("wt.generation.sql.indexTablespaceName", "INDX"));
	}

	/**
	 * Amends the database schema creation scripts for Windchill non-modeled tables, replacing the default tablespace names with the tablespace names for BLOBs and indices as specified by the parameter arguments.
	 * 
	 * @param wtHome the designated file for wt.home.
	 * @param blobsTablespaceName the name of the database tablespace for storing BLOBs.
	 * @param indexTablespaceName the name of the database tablespace for storing indices.
	 * 
	 * @throws IOException if an error arises in accessing any file.
	 */
	public static void amendNonModeledSQL(final File wtHome, final String blobsTablespaceName, final String indexTablespaceName) throws IOException {
		// Every directory of every database type is visited; directories that do not exist are
		// skipped further down.
		for (final DBType dbType : DBType.values())
			for (final String nonModeledTablesDir : dbType.getNonModeledDirs())
				amendNonModeledSQLDir(dbType, new File(wtHome, correctFilePath(nonModeledTablesDir)), blobsTablespaceName, indexTablespaceName);
	}

	/** Corrects the given file path by substituting the proper file separator character if the original '/' character needs to be replaced.
	 * 
	 * @param filePath
	 * 
	 * @return a file path with the proper file separator character.
	 */
	private static String correctFilePath(final String filePath) {
		// The relative paths are kept with '/' in DBType and converted here, so the same constants
		// work on Windows.
		return File.separatorChar == '/' ? filePath : filePath.replace('/', File.separatorChar);
	}

	/**
	 * Amends the database schema creation scripts in the given directory, replacing the default tablespace names with the tablespace name(s) for BLOBs and indices as per parameter arguments. A directory that does not exist is skipped.
	 * 
	 * @param dbType the database type relative to which to perform amendment.
	 * @param dir the directory containing database schema creation scripts.
	 * @param blobsTablespaceName the name of the database tablespace for storing BLOBs.
	 * @param indexTablespaceName the name of the database tablespace for storing indices.
	 * 
	 * @throws IOException if an error arises in accessing any file.
	 */
	private static void amendNonModeledSQLDir(final DBType dbType, final File dir, final String blobsTablespaceName, final String indexTablespaceName) throws IOException {
		// A missing path, or a path that is a plain file, is skipped silently, so a home without
		// some database's scripts still runs.
		if (!dir.isDirectory())
			return;

		if (logger.isInfoEnabled())
			logger.info("Processing directory: " + dir);

		final File[] sqlFiles = dir.listFiles(AcceptSQLFiles.instance);
		// listFiles returns null on an I/O failure even after isDirectory succeeded; that is
		// reported here rather than treated as an empty directory.
		if (sqlFiles == null)
			throw new IOException("Could not list contents for directory: " + dir);

		for (final File sqlFile : sqlFiles) {
			amendNonModeledSQLFile(dbType, sqlFile, blobsTablespaceName, indexTablespaceName);
		}
	}

	/** An implementation of FilenameFilter that accepts files whose names end with the file extension ".sql". */
	private static final class AcceptSQLFiles implements FilenameFilter {
		static final AcceptSQLFiles instance = new AcceptSQLFiles();

		/**
		 * Tests if a specified file is to be included in a file list. A file is accepted if and only if its name ends with the file extension ".sql".
		 * 
		 * @param dir The directory in which the file was found.
		 * @param name The name of the file.
		 * 
		 * @return <code>true</code> if and only if the name should be included in the file list; <code>false</code> otherwise.
		 */
		@Override
		public boolean accept(final File dir, final String name) {
			// The match is case-sensitive, so ".SQL" files are not processed.
			return name.endsWith(".sql");
		}
	}

	/**
	 * Amends a database schema creation script, replacing the default tablespace names with the tablespace name(s) for BLOBs and indices as per parameter arguments.
	 * <p>
	 * If the file does not start with the "already processed" comment, it is amended; if nothing could be amended, the file is left untouched. Otherwise the original is saved as a backup, and the amended text, headed by the "already processed" comment, replaces the file. If the file does start with that comment, its backup (which must exist) is amended instead and the result replaces the file; if the backup cannot be amended, the file is restored from the backup.
	 * 
	 * @param dbType the database type relative to which to perform amendment.
	 * @param sqlFile a Windchill database schema creation script.
	 * @param blobsTablespaceName the name of the database tablespace for storing BLOBs.
	 * @param indexTablespaceName the name of the database tablespace for storing indices.
	 * 
	 * @throws IOException if an error arises in accessing any file.
	 */
	private static void amendNonModeledSQLFile(final DBType dbType, final File sqlFile, final String blobsTablespaceName, final String indexTablespaceName) throws IOException {
		// The backup name is the script name plus ".original", so a backup never ends in ".sql"
		// and is never picked up by the directory filter as a script of its own.
		final File sqlFileBackup = new File(sqlFile.toString() + ".original");
		final List<String> sqlTextOriginal = getTextLines(sqlFile);
		List<String> sqlText;
		boolean revert = false;
		// A file without the marker comment is taken as an unamended original; a file with it is
		// never amended on its own text, because its tablespace names may already differ from the
		// defaults the patterns look for.
		if (!alreadyAmended(dbType, sqlTextOriginal)) {
			sqlText = amendSQL(dbType, sqlTextOriginal, blobsTablespaceName, indexTablespaceName);
			// Nothing matched, so neither the backup nor the script is written; a later run sees
			// the same unmarked file and tries again.
			if (sqlText == null)
				return;
			if (logger.isInfoEnabled())
				logger.info("Backing up " + sqlFile + " to " + sqlFileBackup);
			// The backup is written before the script is overwritten, so a failure writing the
			// script still leaves the untouched original on disk.
			saveTextLines(sqlFileBackup, sqlTextOriginal);
		} else {
			// The amended text is always rebuilt from the backup, so running again with different
			// tablespace names replaces the defaults rather than names set by an earlier run.
			if (sqlFileBackup.exists()) {
				final List<String> sqlTextBackup = getTextLines(sqlFileBackup);
				sqlText = amendSQL(dbType, sqlTextBackup, blobsTablespaceName, indexTablespaceName);
				if (sqlText == null) {
					// The backup yields no amendment, so the script is overwritten with the
					// backup's text and carries no marker comment.
					revert = true;
					sqlText = sqlTextBackup;
				}
			} else
				throw new IOException("Cannot perform replacement for " + sqlFile + " as no backup of original file exists");
		}
		if (revert) {
			if (logger.isInfoEnabled())
				logger.info("Reverting file to original: " + sqlFile);
		} else {
			// The marker and a blank line go first; alreadyAmended only tests line 0, so the
			// marker must stay on the very first line.
			sqlText.addAll(0, Arrays.asList(dbType.getAlreadyProcessedComment(), ""));
			if (logger.isInfoEnabled())
				logger.info("Writing amended file: " + sqlFile);
		}
		saveTextLines(sqlFile, sqlText);
	}

	/**
	 * Returns a list of text lines from the given file, using UTF-8 encoding.
	 * 
	 * @param file a text file.
	 * 
	 * @return a list of text lines from the given file; this method fails if the given file does not exist, so it does not return null.
	 * 
	 * @throws IOException if an error arises in accessing the file.
	 */
	private static List<String> getTextLines(final File file) throws IOException {
		final List<String> lines = new ArrayList<>();
		//@formatter:off
		try (FileInputStream fileStream = new FileInputStream(file);
				BufferedInputStream bufferedStream = new BufferedInputStream(fileStream, 8 * 1024);  // 8K buffer size
					InputStreamReader inputReader = new InputStreamReader(bufferedStream, UTF8_CHARSET);
					BufferedReader bufferedReader = new BufferedReader(inputReader)) {
			//@formatter:on
			String line;
			// readLine drops the line terminators, and saveTextLines puts the platform separator
			// back, so a rewritten file may change line endings and always ends with a separator.
			while ((line = bufferedReader.readLine()) != null)
				lines.add(line);
		}
		return lines;
	}

	/**
	 * Saves the given lines of text to the designated file, using UTF-8 encoding and the platform's line separator.
	 * <p>
	 * The designated file is overwritten without warning.
	 * 
	 * @param file the file whose contents will henceforth match the designated lines of text.
	 * @param lines the designated lines of text; the file's new contents are these exact lines of text.
	 * 
	 * @throws IOException if an error arises in accessing the file.
	 */
	private static void saveTextLines(final File file, final List<String> lines) throws IOException {
		//@formatter:off
		try (FileOutputStream fileStream = new FileOutputStream(file);
				BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream, 8 * 1024);  // 8K buffer size
					OutputStreamWriter writer = new OutputStreamWriter(bufferedStream, UTF8_CHARSET)) {
			//@formatter:on
			for (final String line : lines) {
				writer.write(line);
				// A separator follows every line, including the last.
				writer.write(System.lineSeparator());
			}
		}
	}

	/**
	 * Detects whether the given database schema creation script has already been amended by an invocation of this application.
	 * 
	 * @param dbType the database type relative to which to test to detect an already-performed amendment.
	 * @param lines the text lines of a database schema creation script.
	 * 
	 * @return <code>true</code> if and only if the first line is the "already processed" comment; <code>false</code> otherwise.
	 */
	private static boolean alreadyAmended(final DBType dbType, final List<String> lines) {
		// An empty file cannot carry the marker and is treated as unamended.
		if (lines == null)
			return false;
		if (lines.isEmpty())
			return false;
		// matches() requires the whole first line to be the marker, give or take surrounding white
		// space; a marker further down the file, or with extra text, is not recognised.
		return dbType.getAlreadyProcessedPattern().matcher(lines.get(0)).matches();
	}

	/**
	 * Returns an amended version of the database schema creation script whose text is taken verbatim from the given lines, but which is amended to replace the default tablespace specifications with those for storing BLOBs and indices as per parameter arguments.
	 * <p>
	 * If no line could be amended, then this routine returns <code>null</code>.
	 * 
	 * @param dbType the database type relative to which to perform amendment.
	 * @param lines the text lines of a database schema creation script.
	 * @param blobsTablespaceName the name of the database tablespace for storing BLOBs.
	 * @param indexTablespaceName the name of the database tablespace for storing indices.
	 * 
	 * @return the text of the database schema creation script amended to reference the designated database tablespaces; however, if no line could be amended, this routine returns <code>null</code>.
	 */
	private static List<String> amendSQL(final DBType dbType, final List<String> lines, final String blobsTablespaceName, final String indexTablespaceName) {
		List<String> amendedLines = null;

		int lineIndex = 0;

		final Pattern blobsTablespacePattern = dbType.getBlobsTablespacePattern();
		final Pattern indexTablespacePattern = dbType.getIndexTablespacePattern();

		for (final String line : lines) {
			String amendedLine;
			// The BLOB pattern is tried first, and a line amended for BLOBs is never also tested
			// for the index name, so at most one replacement is made per line.
			if ((amendedLine = replace(line, blobsTablespacePattern, blobsTablespaceName)) == null)
				amendedLine = replace(line, indexTablespacePattern, indexTablespaceName);

			if (amendedLine != null) {
				// The copy is made lazily on the first changed line, so the null return stays
				// distinct from an unchanged list and the caller's list is never modified.
				if (amendedLines == null)
					amendedLines = new ArrayList<>(lines);
				// lineIndex counts every line, changed or not, so it stays aligned with the
				// position in the copy.
				amendedLines.set(lineIndex, amendedLine);
			}
			++lineIndex;
		}

		return amendedLines;
	}

	/**
	 * Amends a text line by replacing the specified location of a designated regular expression pattern with a supplied replacement string.
	 * 
	 * @param line a text line to be amended.
	 * @param pattern a pattern for matching in the line, which must have exactly one capturing group, and the <code>substitution</code> string is substituted for the location of that capturing group.
	 * @param substitution the string that replaces the specified location in the <code>line</code> parameter argument.
	 * 
	 * @return the amended text line, or <code>null</code> if the pattern does not match or the line would be unchanged.
	 */
	private static String replace(final String line, final Pattern pattern, final String substitution) {
		final Matcher lineMatcher = pattern.matcher(line);
		// matches() must cover the whole line; the optional lead and tail groups are what let the
		// clause sit anywhere in it.
		if (!lineMatcher.matches())
			return null;

		final int blobsTabGroupStart = lineMatcher.start(1);
		final int blobsTabGroupEnd = lineMatcher.end(1);
		// Only capture group 1 is spliced, so the keyword and everything around it are kept
		// verbatim. For "  tablespace BLOBS" with name "MYBLOBS", start(1) is 13 and end(1) is 18,
		// giving "  tablespace MYBLOBS".
		final String amendedLine = line.substring(0, blobsTabGroupStart) + substitution + line.substring(blobsTabGroupEnd);
		// Replacing with the default name itself yields an equal line, which counts as no
		// amendment.
		return amendedLine.equals(line) ? null : amendedLine;
	}

	/**
	 * Enumeration of database types for which to perform amendments. Each constant overrides the database-specific settings as needed.
	 */
	private enum DBType {

		/** Amendments for Oracle. */
		ORACLE {
			/** For Oracle, non-modeled table definitions are in these directories. */
			private final String[] nonModeledDirs = {"db/sql/wnc/Foundation/nonmodeled/tables", "db/sql3/wnc/Foundation/nonmodeled/tables",};

			/** Fetches the non-modeled table definition directories containing SQL files to be amended relative to this database type.
			 * 
			 * @return the non-modeled table definition directories containing SQL files to be amended relative to this database type. Each non-modeled table definition directories is specified as a relative file path.
			 */
			@Override
			String[] getNonModeledDirs() {
				return nonModeledDirs;
			}

			/** Fetches the linguistic comment prefix, in terms of special characters at the head of the line for a comment line.
			 * 
			 * @return the linguistic comment prefix, in terms of special characters at the head of the line for a comment line.
			 */
			@Override
			String getCommentPrefix() {
				return "REM ";
			}

		},

		/** Amendments for Microsoft SQL Server. */
		SQL_SERVER {
			/** For Microsoft SQL Server, non-modeled table definitions are in this directory. */
			private final String[] nonModeledDirs = {"db/sqlServer/wnc/Foundation/nonmodeled/tables",};

			/** Fetches the non-modeled table definition directories containing SQL files to be amended relative to this database type.
			 * 
			 * @return the non-modeled table definition directories containing SQL files to be amended relative to this database type. Each non-modeled table definition directories is specified as a relative file path.
			 */
			@Override
			String[] getNonModeledDirs() {
				return nonModeledDirs;
			}

			/** The pattern is "(?:.*?\W)?textimage_on (BLOBS)(?:\W.*)?" with the group capturing the blobsTablespaceName substring. */
			private final Pattern blobsTablespacePattern = Pattern.compile("(?:.*?\\W)?textimage_on (BLOBS)(?:\\W.*)?");

			/** For Microsoft SQL Server, the blobs tablespace is specified by a trailing "textimage_on BLOBS" clause which can be amended to the designated blobsTablespaceName by replacing the "BLOBS" substring with that name. */
			@Override
			Pattern getBlobsTablespacePattern() {
				return blobsTablespacePattern;
			}

			/** The pattern is "(?:.*?\W)?on (INDX)(?:\W.*)?" with the group capturing the indexTablespaceName substring. */
			private final Pattern indexTablespacePattern = Pattern.compile("(?:.*?\\W)?on (INDX)(?:\\W.*)?");

			/** For Microsoft SQL Server, the index tablespace is specified by a trailing "on INDX" clause which can be amended to the designated indexTablespaceName by replacing the "INDX" substring with that name. */
			@Override
			Pattern getIndexTablespacePattern() {
				return indexTablespacePattern;
			}
		},

		/** Amendments for PostgreSQL. */
		POSTGRES {
			/** For PostgreSQL, non-modeled table definitions are in this directory. */
			private final String[] nonModeledDirs = {"db/postgreSQL/wnc/Foundation/nonmodeled/tables",};

			/** Fetches the non-modeled table definition directories containing SQL files to be amended relative to this database type.
			 * 
			 * @return the non-modeled table definition directories containing SQL files to be amended relative to this database type. Each non-modeled table definition directories is specified as a relative file path.
			 */
			@Override
			String[] getNonModeledDirs() {
				return nonModeledDirs;
			}
		};

		/** Fetches the non-modeled table definition directories containing SQL files to be amended relative to this database type. Each non-modeled table definition directories is specified as a relative file path.
		 * 
		 * @return the non-modeled table definition directories containing SQL files to be amended relative to this database type.
		 */
		abstract String[] getNonModeledDirs();

		/** Fetches the linguistic comment prefix, in terms of special characters at the head of the line for a comment line. Subclasses should override this routine as necessary.
		 * 
		 * @return the linguistic comment prefix, in terms of special characters at the head of the line for a comment line.
		 */
		String getCommentPrefix() {
			// Oracle overrides this with "REM ", so the marker differs per database type and a
			// file is only recognised as amended by the type that wrote it.
			return "-- ";
		}

		/** The pattern is "(?:.*?\W)?tablespace (BLOBS)(?:\W.*)?" with the group capturing the blobsTablespaceName substring. */
		private final Pattern blobsTablespacePattern = Pattern.compile("(?:.*?\\W)?tablespace (BLOBS)(?:\\W.*)?");

		/** On encountering the parenthesized BLOBS group matched by this pattern, simply replace its extent with the designated blobsTablespaceName.
		 * 
		 * @return the pattern to match for finding the blobs tablespace specification.
		 */
		Pattern getBlobsTablespacePattern() {
			return blobsTablespacePattern;
		}

		/** The pattern is "(?:.*?\W)?tablespace (INDX)(?:\W.*)?" with the group capturing the indexTablespaceName substring. */
		private final Pattern indexTablespacePattern = Pattern.compile("(?:.*?\\W)?tablespace (INDX)(?:\\W.*)?");

		/** On encountering the parenthesized INDX group matched by this pattern, simply replace its extent with the designated indexTablespaceName.
		 * 
		 * @return the pattern to match for finding index tablespace specification.
		 */
		Pattern getIndexTablespacePattern() {
			return indexTablespacePattern;
		}

		/** The comment line inserted as the first line of an amended file. */
		private final String alreadyProcessedComment = getCommentPrefix() + "Updated by " + NonModeledSQLAmender.class.getSimpleName();

		/** Fetches the comment line inserted as the first line of an amended file. */
		final String getAlreadyProcessedComment() {
			return alreadyProcessedComment;
		}

		/** The pattern is any line equal to alreadyProcessedComment except perhaps for leading or trailing white space characters. */
		private final Pattern alreadyProcessedPattern = Pattern.compile("\\s*" + getAlreadyProcessedComment() + "\\s*");

		/** The pattern matching any line that is equal to getAlreadyProcessedComment() except perhaps for leading or trailing white space characters. */
		final Pattern getAlreadyProcessedPattern() {
			return alreadyProcessedPattern;
		}

	}

}
