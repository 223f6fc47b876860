package wt.clients.checker;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import wt.boot.BootUtilities;
import wt.security.FileAccess;
import wt.security.PropAccess;
import wt.util.WTMessage;

/**
    Client checker that sets the boot socket factory system properties and
	installs or updates the boot.jar extension.  By default, this class installs
	the boot.jar extension into the first java.ext.dirs directory when no local
	boot jar is found.

	The following values are read from the remote wt/boot/boot.properties and
	copied into the system properties:

 	wt.boot.socketFactory.<codebase host> - host-specific socket factory value.

 	wt.boot.socketFactory - value to use for desired wt.boot.socketFactory 
	                        property.

	wt.boot.postChunkLength - value to use for the desired postChunkLength boot
	                          property; only set if not already defined.

	This behavior may be modified with the following properties:

	bootVersionCheck - boolean value that, if true, causes the boot jar to be
	                   updated if a newer version is available from the webserver.
	                   Default value of bootVersionCheck is "false".

	alwaysInstallBootJar - boolean value that, if false causes the boot jar installation
	                       to be dependent on the bootVersionCheck value.  If 
	                       alwaysInstallBootJar is not "false", then the boot jar
	                       will be installed into the extension directory if no
	                       local boot jar is found.  If this property is not set,
	                       then it defaults to "true".

	install.jar - the name of the boot jar installation file (default
	              "install/boot.jar").  This name is loaded as a resource of this
	              class and copied into the desired JAR directory on disk.

	install.jar.local - the name of the boot jar installation file *on disk*.  If not
	                    specified, then the name of the installed JAR file will be the
	                    same name part of the source jar specified by the install.jar
	                    property.

	showSeparateConfirmDialog - boolean value that, if specified and "true", causes 
	                            a separate dialog (with a cancel option) to be shown
	                            to ask the user if they want the boot.jar installed.
*/
public class RMIConnectChecker extends Checkable {

	// boot properties used by this class
	private static final String BOOT_PROPERTIES = "wt/boot/boot.properties";
	private static final String VERSION = "version";
	private static final String BOOT_SOCKET_FACTORY_PROPERTY =
		"wt.boot.socketFactory";
	private static final String POST_CHUNK_LENGTH_PROPERTY =
		"wt.boot.postChunkLength";

	private Frame parentFrame;

	// objects for doing the wt.security accesses
	private PropAccess propAccess;
	private FileAccess fileAccess;

	// properties of the local boot jar
	private Properties localJarProperties;

	// properties of the remote boot jar
	private Properties remoteJarProperties;

	// constants for doing the byte copies
	private static final int CP_BUFFER_SIZE = 8192;

	/**
	 * Returns at once for an example codebase, so no properties are fetched and nothing is
	 * installed or changed.
	 */
	@Override
	public void configureClient (boolean exampleCodebase) {
		if (exampleCodebase) {
			return;
		}
		// Must run first, since every later step needs parentFrame and the access objects set
		// here.
		setUpSecurityJarAccessObjects();
		remoteJarProperties = getRemoteJarProperties();
		setBootSocketFactoryProperties();
		// bootVersionCheck is on only for an exact "true"; alwaysInstallBootJar is on unless
		// exactly "false", so an unset value means true.
		boolean bootVersionCheck =
			"true".equals(properties.getProperty("bootVersionCheck"));
		boolean alwaysInstallBootJar =
			!"false".equals(properties.getProperty("alwaysInstallBootJar"));
		if (alwaysInstallBootJar || bootVersionCheck) {
			// With alwaysInstallBootJar false and bootVersionCheck true, justUpdate is true: an
			// existing local jar may be updated but no new one is installed.
			installExtension(!alwaysInstallBootJar);
		}
	}

	private void setUpSecurityJarAccessObjects () {
		parentFrame = JOptionPane.getFrameForComponent(applet);
		propAccess = PropAccess.getPropAccess(parentFrame);
		fileAccess = FileAccess.getFileAccess(parentFrame);
	}

	private void setBootSocketFactoryProperties () {
		if (remoteJarProperties == null) {
			return;
		}
		// The host-specific key is the base name plus the codebase host, e.g.
		// "wt.boot.socketFactory.example.org".
		String httpPropName =
			BOOT_SOCKET_FACTORY_PROPERTY + '.' + applet.getCodeBase().getHost();
		String httpSFValue = remoteJarProperties.getProperty(httpPropName);
		String sfValue = remoteJarProperties.getProperty(BOOT_SOCKET_FACTORY_PROPERTY);
		String postChunkLengthValue = remoteJarProperties.getProperty(POST_CHUNK_LENGTH_PROPERTY);
		if (httpSFValue == null && sfValue == null && postChunkLengthValue == null) {
			return;
		}
		if (propAccess == null) {
			if (isVerbose()) {
				logMessage(
					"No wt.security access objects; can't set boot socket factory"
				);
			}
			return;
		}
		setPrivilegeRequestReason(rb.getString("17"));
		if (httpSFValue != null) {
			httpSFValue = httpSFValue.trim();
		}
		if (sfValue != null) {
			sfValue = sfValue.trim();
		}
		if (postChunkLengthValue != null) {
			postChunkLengthValue = postChunkLengthValue.trim();
		}
		Properties props = propAccess.getSystemProperties();
		if (httpSFValue != null) {
			props.setProperty(httpPropName, httpSFValue);
		}
		if (sfValue != null) {
			props.setProperty(BOOT_SOCKET_FACTORY_PROPERTY, sfValue);
		}
		// postChunkLength is written only when the system property is still unset, while both
		// socket factory values overwrite any existing value.
		if (postChunkLengthValue != null && props.getProperty(POST_CHUNK_LENGTH_PROPERTY) == null) {
			props.setProperty(POST_CHUNK_LENGTH_PROPERTY, postChunkLengthValue);
		}
	}

	private void installExtension (boolean justUpdate) {
		if (propAccess == null || fileAccess == null) {
			if (isVerbose()) {
				logMessage(
					"No wt.security access objects; can't install boot jar"
				);
			}
			return;
		}
		setPrivilegeRequestReason(rb.getString("14"));
		String install = properties.getProperty("install.jar", "install/boot.jar");
		URL bootResourceURL = BootUtilities.findLocalBootProperties();
		if (isVerbose()) {
			logMessage("Local boot properties found at URL: " + bootResourceURL);
		}
		// first, check if there is already an installed jar
		if (bootResourceURL != null && bootResourceURL.toString().startsWith("jar:file:")) {
			// An unreadable remote file gives no version to compare, so the local jar is kept
			// rather than replaced blindly.
			if (remoteJarProperties == null) {
				if (isVerbose()) {
					logMessage(
						"Could not read remote boot properties, so assume local boot jar is up-to-date"
					);
				}
				return;
			}
			localJarProperties = BootUtilities.getLocalBootProperties();
			// if the remote version is not newer, return
			if (!checkVersions()) {
				if (isVerbose()) {
					logMessage("Local boot jar is up to date");
				}
				return;
			}
			// Takes the text between "jar:" and the last "!", e.g.
			// "jar:file:/x/boot.jar!/wt/boot/boot.properties" gives "file:/x/boot.jar".
			String urlString = bootResourceURL.toString();
			File jarFile =
				getFileFromFileURIString(
					urlString.substring(
						"jar:".length(), urlString.lastIndexOf("!")
					)
				);
			if (isVerbose()) {
				logMessage("Existing local boot jar file: " + jarFile);
			}
			if (jarFile != null && userConfirms(true)) {
				logMessage("Updating existing boot jar: " + jarFile);
				// now do update
				install(install, jarFile, true);
			}
			return;
		}
		if (justUpdate) {
			if (isVerbose()) {
				logMessage("Only updating and no local boot jar found");
			}
			return;
		}
		if (!userConfirms(false)) {
			return;
		}
		// now, check if we know what the name of the installed jar file will be
		String install2 = properties.getProperty("install.jar.local", null);
		if (install2 == null) {
			int idx = install.lastIndexOf('/');
			if (idx >= 0) {
				install2 = install.substring(idx + 1);
			}
			else {
				install2 = install;
			}
		}
		// see if this application has access to the java.ext.dirs property; if so,
		// use this to determine the boot jar install dir
		String extDirPropValue = propAccess.getSystemProperty("java.ext.dirs");
		String[] javaExtDirs = null;
		if (extDirPropValue != null) {
			ArrayList extDirsList = new ArrayList(1);
			StringTokenizer tok = new StringTokenizer(extDirPropValue, File.pathSeparator);
			// Only the first entry of java.ext.dirs is collected, so at most one directory is
			// tried.
			if (tok.hasMoreTokens()) {
				extDirsList.add(tok.nextToken());
			}
			javaExtDirs = (String[])extDirsList.toArray(new String[extDirsList.size()]);
		}
		// try to install into each collected extension directory
		if (javaExtDirs != null) {
			for (int i = 0; i < javaExtDirs.length; i++) {
				String dirString = javaExtDirs[i];
				if (install(install, new File(dirString, install2), false)) {
					return;
				}
			}
		}
		return;
	}

	private void setPrivilegeRequestReason (String reason) {
		if (propAccess != null) {
			propAccess.setReason(reason);
		}
		if (fileAccess != null) {
			fileAccess.setReason(reason);
		}
	}

	private File getFileFromFileURIString (String uriString) {
		File file = null;
		try {	
			file = new File(new URI(uriString));
		}
		catch (Exception e) {
			if (isVerbose()) {
				logMessage("Failed to construct file from URI string: " + uriString);
			}
			logException(e);
		}
		return file;
	}

	/**
	 * Returns true without asking unless showSeparateConfirmDialog is exactly "true"; in either
	 * case it sets the privilege reason for the file writes that follow.
	 */
	private boolean userConfirms (boolean updating) {
		boolean ret = true;
		if ("true".equals(properties.getProperty("showSeparateConfirmDialog"))) {
			String message;
			if (updating) {
				message = WTMessage.getLocalizedMessage(
					RESOURCE, "10", null, locale
				);
			}
			else {
				message = WTMessage.getLocalizedMessage(
					RESOURCE, "3", null, locale
				);
			}
			String title = WTMessage.getLocalizedMessage(
				RESOURCE, "4", null, locale
			);
			int choice =
				JOptionPane.showConfirmDialog(
					parentFrame,
					message, title,
					JOptionPane.OK_CANCEL_OPTION
				);
			ret = (choice == JOptionPane.OK_OPTION);
		}
		setPrivilegeRequestReason(rb.getString(updating ? "16" : "15"));
		return ret;
	}

	/**
	 * installDir is the target jar file, not a directory. Returns true only once the bytes have
	 * been written.
	 */
	private boolean install (String bootJar, File installDir, boolean update) {
		boolean success = false;
		if (isVerbose()) {
			logMessage("installing [" + bootJar + "] to [" + installDir.getAbsolutePath() + "]...");
		}
		File parentDir = installDir.getParentFile(); 
		boolean installDirAlreadyExists = fileAccess.exists(installDir);
		// first, make sure we can write to the boot install dirs
		// create boot install dirs if necessary
		if (!installDirAlreadyExists && !fileAccess.exists(parentDir)) {
			fileAccess.mkdirs(parentDir);
		}
		// The write check applies to the parent directory, and to the target file only when it
		// already exists.
		if (!fileAccess.canWrite(parentDir) || 
			(installDirAlreadyExists && !fileAccess.canWrite(installDir))) {
			logMessage("can not write to " + installDir.getAbsolutePath());
		}
		else {
			// copy the boot jar to this place
			try {
				// allocate internal buffer.
				ByteArrayOutputStream baStream = new ByteArrayOutputStream(1024*165);

				// copy file to internal buffer
				if (isVerbose()) {
					logMessage("copying remote jar into internal buffer");
				}
				// If the resource is missing, the null stream makes cp throw, and the catch below
				// reports failure.
				cp(getClass().getClassLoader().getResourceAsStream(bootJar), baStream);
				byte[] bytes = baStream.toByteArray();

				// copy internal buffer to target using secure file access.
				if (isVerbose()) {
					logMessage("copying jar from internal buffer to " + installDir);
				}
				try (FileOutputStream outStream = fileAccess.getFileOutputStream(installDir)) {
					outStream.write(bytes);
				}
				success = true;
				logMessage("boot jar installed successfully to " + installDir);
			}
			catch (Exception e) {
				if (!success) {	// boot jar installation had caught an Exception.
					logMessage("boot jar installation failed at " + installDir.getAbsolutePath());
				}
				logException(e);
			}
		}
		return success;
	}

	/**
	 * Closes both streams in all cases, out first and then in, even when the copy or the first
	 * close throws.
	 */
	private static void cp (InputStream in, OutputStream out) throws IOException {
		try {
			try {
				byte[] buf = new byte[CP_BUFFER_SIZE];
				int count;
				while ((count = in.read(buf, 0, buf.length)) != -1) {
					out.write(buf, 0, count);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
	}

	// get remote jar properties using the default code base
	private Properties getRemoteJarProperties () {
		Properties props = null;
		try {
			props = getRemoteJarProperties(applet.getCodeBase());
		}
		catch (IOException e) {
			if (isVerbose()) {
				logMessage("Failed to get remote boot properties");
			}
			logException(e);
		}
		return props;
	}

	// get the remote boot jar properties
	private Properties getRemoteJarProperties (URL codeBaseURL) throws IOException {
		// Plain string concatenation, so the codebase URL needs a trailing '/' for the path to
		// join correctly.
		URL bootPropsURL = new URL(codeBaseURL.toString() + BOOT_PROPERTIES);
		if (isVerbose()) {
			logMessage(
				"Getting remote package properties from " +
				bootPropsURL.toExternalForm()
			);
		}
		Properties props = new Properties();
		URLConnection conn = bootPropsURL.openConnection();
		try {
			conn.setUseCaches(true);
			conn.connect();
			try (InputStream inStream = new BufferedInputStream(conn.getInputStream())) {
				props.load(inStream);
			}
		}
		finally {
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection)conn).disconnect();
			}
		}
		return props;
	}

	// check versions to see if the remote version is newer than the
	// local version (meaning that the local jar is out of date and
	// needs to be updated)
	private boolean checkVersions () {
		boolean versionMismatch = false;
		// get local version
		String localVersion = localJarProperties.getProperty(VERSION);
		if (localVersion == null) {
			localVersion = "0";
		}
		// get remote version
		String remoteVersion = remoteJarProperties.getProperty(VERSION);
		// compare
		if (isVerbose()) {
			logMessage(
				"checkVersions(): local " + localVersion + " remote " + remoteVersion
			);
		}
		try {
			int localVersionInt = Integer.parseInt(localVersion);
			int remoteVersionInt = Integer.parseInt(remoteVersion);
			if (remoteVersionInt > localVersionInt) {
				versionMismatch = true;
			}
		}
		catch (Exception e) {
			if (isVerbose()) {
				logException(e);
			}
		}
		return versionMismatch;
	}

	public static void main (String[] args) {
		RMIConnectChecker rmiC = new RMIConnectChecker();
		rmiC.setVerbose(true);
		rmiC.configureClient(false);
	}

}
