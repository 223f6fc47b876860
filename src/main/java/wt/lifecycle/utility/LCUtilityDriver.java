/*
 * Runs a lifecycle utility in report or reassign mode, using settings read by
 * FileLogger.readProperties(). The chosen doer always runs inside the method server. When main
 * already runs there, it calls Server.serveRemoteCall directly. Otherwise it checks the mode
 * locally and invokes serveRemoteCall remotely by class name, passing the Properties object as the
 * only argument.
 */
package wt.lifecycle.utility;

import java.util.Properties;

import wt.lifecycle.utility.doer.ReassignDoer;
import wt.lifecycle.utility.doer.ReportDoer;
import wt.lifecycle.utility.doer.UtilityAbstractDoer;
import wt.lifecycle.utility.helper.FileLogger;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;

public class LCUtilityDriver {

	public static class Server implements RemoteAccess {
		
		public static void serveRemoteCall(Properties props) {
			try {
				// A missing mode defaults to report, and the value is trimmed and compared
				// case-insensitively, so " Reassign " selects ReassignDoer.
				String mode = props.getProperty("mode", "report");
				UtilityAbstractDoer doer = null;
				if (mode.trim().equalsIgnoreCase("reassign")) {
					doer = new ReassignDoer(props);
				} else if (mode.trim().equalsIgnoreCase("report")) {
					doer = new ReportDoer(props);
				} else {
					System.out.println("Invalid mode name specified. " + 
							"Valid modes are report & reassign");
					return;
				}
				doer.doAction();
			} catch (Exception e) {
				e.printStackTrace();
				// Wrapping in an unchecked exception lets a failure propagate out of
				// serveRemoteCall and back to the caller after the trace is printed.
				throw new RuntimeException(e);
			}
		}
	}

	
	public static void main(String[] args) throws Exception {
		
		// The $ binary name is required to address the nested Server class by name.
		String classname = "wt.lifecycle.utility.LCUtilityDriver$Server";				
		Properties props = FileLogger.readProperties();
		
		if (RemoteMethodServer.ServerFlag) {
			Server.serveRemoteCall(props);
		} else {
		    // These types must match serveRemoteCall's single Properties parameter for the remote
		    // invoke to locate the method.
		    Class[] argTypes = new Class[]{Properties.class};
		    Object[] argVals = new Object[]{props};
		    System.out.println();
			String mode = props.getProperty("mode", "report");
			if (mode.trim().equalsIgnoreCase("reassign") || 
					mode.trim().equalsIgnoreCase("report")) {
				System.out.println("Started Utility Run, mode=" + mode);
				RemoteMethodServer.getDefault().invoke("serveRemoteCall", classname,
					null, argTypes, argVals);
				System.out.println("Completed Utility Run, Please check Log file name from Method Server..");
			} else {
				System.out.println("Invalid mode name specified. Valid modes are report & reassign.");
			}
			// Exits explicitly once the remote call returns; a failed run throws before this.
			System.exit(0);
		}
	}
}
