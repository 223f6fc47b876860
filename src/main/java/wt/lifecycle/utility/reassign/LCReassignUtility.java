package wt.lifecycle.utility.reassign;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;

/**
 * This class is an entry point to the LC Reassignment Utility.
 * @see LCReassignDoer
 * Ensure that a file "LCReassignParams.properties" exists in the directory where the utility is invoked from.
 */
public class LCReassignUtility {

		/**
		 * Runs inside the method server. main reaches it either directly or by a remote call made
		 * by name.
		 */
		public static class Server implements RemoteAccess {

    		public static void serveRemoteCall(Properties props)
        	{
        		try {
    	    		// The mode is trimmed and matched without regard to case. Any value other than
    	    		// report or reassign leaves doer null.
    	    		String modeArg = props.getProperty("mode").trim();
    	    		LCReassignAbstractUtility doer = null;
    	    		if("report".equalsIgnoreCase(modeArg))
    	    			doer = new LCReassignReport(props);
    	    		else if("reassign".equalsIgnoreCase(modeArg))
    	    			doer = new LCReassignDoer(props);
    	    		doer.doAction();
        		} catch (Exception e) {
        			e.printStackTrace();
        			throw new RuntimeException(e);
        		}
        	}
		}
		
        public static void main(String[] args) throws Exception
        {
        	Properties props = getPropertiesFile();
        	String mode = props.getProperty("mode");
        	if(validateMode(mode)) {
            	System.out.println("Starting the utilty for mode = " + mode);
	            // When this code already runs in the method server, the call is made directly;
	            // otherwise it goes through RemoteMethodServer.
	            if(RemoteMethodServer.ServerFlag)
	                Server.serveRemoteCall(props);
	            else
	            {
	                // Argument types must match the serveRemoteCall(Properties) signature, because
	                // the server looks up the method by name and parameter types.
	                Class ac[] = {
	                   java.util.Properties.class
	                };
	                Object av[] = {
	                   props
	                };
	                RemoteMethodServer.getDefault().invoke("serveRemoteCall", wt.lifecycle.utility.reassign.LCReassignUtility.Server.class.getName(),
	                        null, ac, av);
	            }
	        	// Reports and errors are written by the logger on the server side; a failed run
	        	// throws before the finish line below.
	        	System.out.println("Utility processing is completed. Please check the log file details at method server.");
        	}
        }
        
        /**
         * Loads properties file from the current working directory
         * @return Properties
         * @throws IOException
         */
        private static Properties getPropertiesFile() throws IOException {
        	// The properties file is read from the directory the JVM was started in.
        	String currDir = (String) System.getProperties().get("user.dir");
        	String fileSep = (String) System.getProperties().get("file.separator");
        	Properties props = new Properties();
        	FileInputStream in = null;
        	try {
            	in = new FileInputStream(currDir + fileSep + "LCReassignParams.properties");
				props.load(in);
			} catch (IOException e) {
	    		System.out.println(".............................................");
	    		System.out.println("Error while reading properties file.");
	    		System.out.println("Please create LCReassignParams.properties file in current working directory");
	    		System.out.println(".............................................");
	    		// The exception is rethrown so main stops before any mode is checked.
	    		throw e;
			} finally {
				if(in != null)
					in.close();
			}
			return props;
        }
        
        /**
         * Validates the utility mode
         * @param mode
         * @return boolean
         * @throws Exception
         */
        private static boolean validateMode(String mode) throws Exception {
        	try{
        		// A missing mode is rejected here. Only reassign or report pass, in any
        		// case and with surrounding spaces.
        		if(mode != null && (mode.trim().equalsIgnoreCase("reassign") || mode.trim().equalsIgnoreCase("report")))
        			return true;
        		System.out.println("The utility mode is not correct. The utility mode must be reassign or report");
        		return false;
        	} catch(Exception ex) {
        		System.out.println("Error while processing utility mode");
        		// An error while checking the mode counts as valid, and processing goes on.
        		return true;
        	}
        }
}
