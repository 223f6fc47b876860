/*
 * Command-line tool that writes five phone-home settings into a preference file. main parses
 * name=value arguments into the instance fields through the setters, then calls run. run opens the
 * file named by loadPoint with a PhoneHomePreferenceEditor, replaces the default value of each
 * matching preference definition, and writes the file once at the end. The editor field is created
 * only inside run, so calling setPreference with a non-empty value before run would fail on a null
 * editor. An empty or absent value leaves its preference untouched.
 */
package wt.util.preference;

import java.io.File;

public class UpdatePhoneHomePreferences {

    PhoneHomePreferenceEditor editor;

    private String theLoadPoint = null;
    private String theOptIn = null;
    private String theType = null;
    private String theEmailAddress = null;
    private String theCustomerName = null;
    private String theSalesOrderNumber = null;
    private String theLdapUserDn = null;
    
    public static void main(String[] args) throws Exception {
        
        UpdatePhoneHomePreferences driver = new UpdatePhoneHomePreferences();
      
        // usage always throws, so a wrong argument count stops the tool before any parsing. Only
        // the count is checked, not that each key appears once. A repeated key overwrites the
        // earlier value and leaves another field null, and setPreference later skips that field.
        if (args.length != 6) {
            usage();
        }

        for( int i = 0; i < args.length; i++) {
            // Each substring offset equals the length of its prefix; for example, "loadPoint=" is
            // 10 characters, so "loadPoint=D:\\prefs" yields "D:\\prefs" before normalizing. The
            // prefixes are case-sensitive and none is a prefix of another, so the order of the
            // branches does not matter.
            if( args[i].startsWith( "loadPoint=" ) )
                driver.setLoadPoint( driver.normalizePath( args[i].substring(10)) );
            else if( args[i].startsWith( "optIn=" ) )
                driver.setOptIn( args[i].substring(6) );
            else if( args[i].startsWith( "type=" ) )
                driver.setType( args[i].substring(5) );
            else if( args[i].startsWith( "emailAddress=" ) )
                driver.setEmailAddress( args[i].substring(13) );
            else if( args[i].startsWith( "customerName=" ) )
                driver.setCustomerName( args[i].substring(13) );
            else if( args[i].startsWith( "salesOrderNumber=" ) )
                driver.setSalesOrderNumber( args[i].substring(17) );
            else {
                // The unrecognized argument is echoed first, so the user sees which one was
                // rejected before the usage text and exception.
                System.err.println( args[i] );
                usage();
            }
        }
            
        driver.run();
        
    }

    /**
     * Prints a single usage line to stderr and always throws, so main never continues past a call
     * to it.
     */
    private static void usage() throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append( "usage: " );
        sb.append( "java wt.util.preference.UpdatePhoneHomePreferences " );
        sb.append( "loadPoint=<loadpoint> " );
        sb.append( " optIn=<True | False>" );
        sb.append( " type=<PRODUCTION | NON_PRODUCTION>" );
        sb.append( " emailAddress=<email addtress>" );
        sb.append( " customerName=<company name> " );
        sb.append( " salesOrderNumber=<order number> " ); 
        System.err.println( sb );
        throw new Exception( "Invalid input parameters." );
    }

    public void setLoadPoint( String s ) {
        theLoadPoint = s;
    }
    
    public String getLoadPoint() {
        return theLoadPoint;
    }
    
    public void setOptIn( String s ) {
        theOptIn = s;
    }
    
    public String getOptIn() {
        return theOptIn;
    }

    public void setType( String s ) {
        theType = s;
    }
    
    public String getType() {
        return theType;
    }

    public void setEmailAddress( String s ) {
        theEmailAddress = s;
    }
    
    public String getEmailAddress() {
        return theEmailAddress;
    }
    
    public void setCustomerName( String s ) {
        theCustomerName = s;
    }
    
    public String getCustomerName() {
        return theCustomerName;
    }

    public void setSalesOrderNumber( String s ) {
        theSalesOrderNumber = s;
    }
    
    public String getSalesOrderNumber() {
        return theSalesOrderNumber;
    }

    public void run() throws Exception {

        System.out.println("UpdatePhoneHomePreferences:run: Start");        
        try {
            // If no loadPoint argument was given, theLoadPoint is null and the File constructor
            // throws NullPointerException. That exception is reported and rethrown by the catch
            // below.
            File pref = new File( theLoadPoint );
            editor = new PhoneHomePreferenceEditor( pref );

            // The preference paths are fixed here. writePreferenceFile runs only after all five
            // updates, so an exception in any update skips the write.
            setPreference( "/phoneHome/optInOut", theOptIn );
            setPreference( "/phoneHome/systemType", theType );
            setPreference( "/phoneHome/emailList", theEmailAddress );
            setPreference( "/phoneHome/customerName", theCustomerName );
            setPreference( "/phoneHome/salesOrderNumber", theSalesOrderNumber );
            editor.writePreferenceFile();
        }
        
        catch (Exception ex) {
            // The stack trace goes to stdout alongside the progress messages. The exception is
            // then rethrown, so it leaves main uncaught and the JVM exits with a non-zero status.
            System.out.println("UpdatePhoneHomePreferences --- Properties file creation failed: ");
            ex.printStackTrace(System.out);
            throw ex;
        }

        System.out.println("UpdatePhoneHomePreferences.run: End - status ok");
        
    }
        
    
    /**
     * A null or empty value is only logged, and the preference keeps its existing default.
     * Otherwise the definition's default value is replaced and passed back to the editor. If the
     * editor has no definition at that path, nothing changes, even though the "Setting" message
     * was already printed.
     */
    protected void setPreference(String string, String value) {
        if ((value == null) || (value.equals(""))) {
            System.out.println("PhoneHome --- Variable " + "'" + string + "'" + " was not set.  Pref " + 
                               string + " will use default.");
            return;
        }

        System.out.println("PhoneHome --- Setting Phone Home pref " + "'" + string + "'" + " = " + "'" + value + "'");
        PreferenceDefinition pd = editor.getPreference(string);
        if (pd != null) {
            pd.setDefaultValue(value);
            editor.updatePreference(pd);
        }
    }
  
    /**
     * Converts backslashes to forward slashes and drops one trailing slash; for example,
     * "D:\\data\\prefs\\" becomes "D:/data/prefs". Only one slash is removed, so "a//" becomes
     * "a/" and "/" becomes an empty string.
     */
    String normalizePath( String s ) {
        String path = s.replace( '\\', '/' );
        if( path.endsWith( "/" ) )
            path = path.substring( 0, path.length() - 1 );
        return path;
    }
}
