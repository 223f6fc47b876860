/*
 * Runs a server-side object import from load-file parameters. It reads the target container, the
 * data file name, an optional rule file and three flags, puts them into an ObjectImportParameters
 * and hands that to the import service. File names resolve under the install home, which is read
 * once when the class loads.
 */
package wt.load;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.ObjectImportParameters;
import wt.ixb.serveraccess.IXBSvrHelper;
import wt.ixb.serveraccess.IXBSvrStreamer;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class LoadImport {
	private static final String WTHOME;
	private static final String DIRSEP;

	static {
		// Any failure while reading the properties aborts class initialization, so the class can't
		// be used at all.
		try {
			WTProperties prop = WTProperties.getLocalProperties();
			WTHOME = prop.getProperty("wt.home");
			DIRSEP = prop.getProperty("dir.sep");
		} catch (Throwable t) {
			System.err.println("Error initializing " + LoadImport.class.getName());
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	public static boolean executeImport(Hashtable parameters,
			Hashtable hidden, Vector messages) {
		try {
			WTContainerRef container = (WTContainerRef) LoadServerHelper.getTargetContainer(parameters, hidden);
			String dataFile = (String)LoadServerHelper.getValue("importFilename", parameters, hidden, 0);
			String ruleFile = (String)LoadServerHelper.getValue("importRules", parameters, hidden, 1);

			String perform = (String)LoadServerHelper.getValue("importValidate", parameters, hidden, 1);
			String detail = (String)LoadServerHelper.getValue("importDetailedLog", parameters, hidden, 1);
			String override = (String)LoadServerHelper.getValue("importOverrideConflicts", parameters, hidden, 1);

			ObjectImportParameters iopp = new ObjectImportParameters();
			iopp.setContainer(container);
			// The name is joined directly onto the home and separator, so it must be relative:
			// home "/opt/wt", separator "/" and "imp.jar" give "/opt/wt/imp.jar".
			iopp.setDataFile( new IXBSvrStreamer( new File( WTHOME + DIRSEP + dataFile ) ) );

			if ( ruleFile != null )
				iopp.setRuleFile( new IXBSvrStreamer( new File( WTHOME + DIRSEP + ruleFile ) ) );

			// An absent flag means true; otherwise only a case-insensitive "true" gives true, so
			// "yes" gives false.
			iopp.setDetailedLog(detail == null ? true : Boolean.valueOf(detail).booleanValue());
			iopp.setValidation(perform == null ? true : Boolean.valueOf(perform).booleanValue());
			iopp.setOverrideConflicts(override == null ? true : Boolean.valueOf(override).booleanValue());

			// The method returns true only if this call returns without throwing; vetoes and
			// WTExceptions are printed and give false.
			IXBSvrHelper.service.doImport( iopp, true );
		} catch (WTPropertyVetoException e) {
			LoadServerHelper.printMessage("WTPropertyVetoException: " + e);
			e.printStackTrace();
			return false;
		} catch (WTException e) {
			LoadServerHelper.printMessage("WTException: " + e);
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
