/*
 * Builds the HTML fragments of a part replacements page from the page's context object, which each
 * method casts to a WTPart and reduces to its master. Five header methods each print one
 * localized, HTML-encoded line naming that master, and one method prints the master's icon tag.
 * The two table initializers check read access to substitute links, then run a four-class join
 * keyed on the master's database ID. They gather each row into four index-aligned vectors and
 * register a WTHtmlTable over a PartSubstitutesTableModel with the HTML table service, so that
 * table exists only after they have run. The class also writes a version ID ahead of its
 * superclass state when externalized, and dispatches on that ID when read back.
 */
package wt.enterprise;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.identity.IdentityFactory;
import wt.org.WTPrincipal;
import wt.part.PartSubstitutesTableModel;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartSubstituteLink;
import wt.part.WTPartUsageLink;
import wt.pds.PDSObjectInput;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.templateutil.processor.DefaultTemplateProcessor;
import wt.templateutil.table.DefaultHTMLTableColumnModel;
import wt.templateutil.table.HTMLTableColumn;
import wt.templateutil.table.IconTableColumn;
import wt.templateutil.table.WTHtmlTable;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.IterationIdentifier;

/**
 * Every public page method takes (Properties, Locale, OutputStream), and none of them reads the
 * Properties argument.
 */
public class PartReplacementsProcessor extends DefaultTemplateProcessor {

    /**
     * Bundle for every localized string here, except the replacements header, which reads
     * wt.part.partResource.
     */
    private static final String RESOURCE = "wt.enterprise.enterpriseResource";

    /**
     * Fully qualified class name, passed to the static-init error message and used as the class
     * name in InvalidClassException.
     */
    private static final String CLASSNAME = PartReplacementsProcessor.class
            .getName();

    static final long serialVersionUID = 1L;

    /**
     * writeExternal writes this first; on read, a matching value selects the current format, in
     * which only the superclass state follows.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 6662754576076473523L;

    /**
     * A stream tagged with this ID is accepted without reading anything further for this class.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 4844562393569342769L;

    /**
     * Set once at class load from the wt.enterprise.verbose property, defaulting to false; when
     * true, the methods print trace lines to System.out.
     */
    private static boolean VERBOSE;

    static {
        // If reading local properties fails, a localized message (key "0", with the class name)
        // and the stack trace go to System.err, and the class fails to initialize, so any later
        // use of it raises NoClassDefFoundError.
        try {
            VERBOSE = WTProperties.getLocalProperties().getProperty(
                    "wt.enterprise.verbose", false );
        } catch ( Throwable t ) {
            Object[] args = { CLASSNAME };
            System.err.println( WTMessage.getLocalizedMessage( RESOURCE, "0",
                    args ) );
            t.printStackTrace( System.err );
            throw new ExceptionInInitializerError( t );
        }
    }

    /**
     * The version ID goes out before the superclass state so that readExternal can pick a decoding
     * path before reading anything else; the two writes must stay in this order.
     */
    public void writeExternal( final ObjectOutput output )
            throws IOException {
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( output );
    }

    @Override
    public void readExternal( final ObjectInput input )
            throws IOException, ClassNotFoundException {
        // This leading long decides the format, and the chosen path reads all of the stream that
        // follows it.
        final long classVersionID = input.readLong();
        readVersion( this, input, classVersionID, false, false );
    }

    /**
     * The current ID goes to the current-format reader, and any other ID goes to readOldVersion.
     * For an older format read from a PDSObjectInput, it also requests a rewrite of the evolved
     * blobbed object. It returns whether the data was accepted, which is always true on the
     * current path.
     */
    protected boolean readVersion( final PartReplacementsProcessor obj,
            final ObjectInput input, final long classVersionID,
            final boolean superOnly, final boolean localOnly )
            throws IOException, ClassNotFoundException {
        if ( classVersionID == EXTERNALIZATION_VERSION_UID ) {
            return readVersion6662754576076473523L( input, classVersionID,
                    localOnly );
        }
        boolean accept;
        accept = readOldVersion( input, classVersionID, superOnly, localOnly );
        if ( input instanceof PDSObjectInput ) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return accept;
    }

    /**
     * OLD_FORMAT_VERSION_UID reads nothing and is accepted. Any other ID is treated as a
     * superclass version and passed to super.readVersion, unless localOnly is set, in which case
     * it is rejected with InvalidClassException. Example: for ID X, the superclass accepts its
     * data, then the next long is read; if it is EXTERNALIZATION_VERSION_UID, the nested call
     * passes true as the third argument and reads nothing more, and if it is unknown, the nested
     * call throws.
     */
    private boolean readOldVersion( final ObjectInput input,
            final long classVersionID, final boolean superOnly,
            final boolean localOnly )
            throws IOException, ClassNotFoundException {
        boolean accept = true;
        if ( classVersionID != OLD_FORMAT_VERSION_UID ) {
            if ( localOnly ) {
                throw new InvalidClassException( CLASSNAME,
                        "Local class not compatible: "
                                + "stream classdesc externalizationVersionUID="
                                + classVersionID
                                + " local class externalizationVersionUID="
                                + EXTERNALIZATION_VERSION_UID );
            } else {
                accept = super.readVersion( this, input, classVersionID, false,
                        false );
            }
            // Another local version long follows only when the superclass accepted, the caller did
            // not ask for superclass data alone, and the ID is not this one excluded constant.
            if ( accept && ( !superOnly )
                    && ( classVersionID != -4563227011783122582L ) ) {
                readVersion( this, input, input.readLong(), false, true );
            }
        }
        return accept;
    }

    /**
     * Reads the superclass state with super.readExternal unless its third argument is true; it
     * reads no state of its own and always returns true.
     */
    private boolean readVersion6662754576076473523L( final ObjectInput input,
            final long classVersionID, final boolean superOnly )
            throws IOException, ClassNotFoundException {
        if ( !superOnly ) {
            super.readExternal( input );
        }
        return true;
    }

    /**
     * Public no-argument constructor, which Externalizable deserialization needs in order to
     * create the instance before readExternal fills it.
     */
    public PartReplacementsProcessor () {
    }

    /**
     * Prints the alternates header for the context part's master
     * 
     * @param p
     *            Properties Not being used but passed in by default
     * @param locale
     *            Locale
     * @param stream
     *            OutputStream
     */
    public void getAlternatesHeader( final Properties p, Locale locale,
            final OutputStream stream ) {

        // Throws ClassCastException if the context object is not a WTPart, since nothing checks
        // the type before the cast.
        PrintWriter out = getPrintWriter( stream, locale );

        WTPartMaster partMaster = (WTPartMaster) ( (WTPart) getContextObj() )
                .getMaster();

        // The display identifier fills the single argument of message key "166". The result is
        // HTML-encoded before printing, so characters in the master's identity cannot change the
        // page markup.
        Object displayMaster = partMaster.getDisplayIdentifier();

        Object[] args = { displayMaster };
        String alternatesHeader = WTMessage.getLocalizedMessage( RESOURCE,
                "166", args, locale );

        out.println( HTMLEncoder.encodeAndFormatForHTMLContent( alternatesHeader ) );
        // Flushes the writer so the buffered line reaches the underlying stream.
        out.flush();
    }

    /**
     * Prints the alternate for header for the context part's master
     * 
     * @param p
     *            Properties Not being used but passed in by default
     * @param locale
     *            Locale
     * @param stream
     *            OutputStream
     */
    public void getAlternateForHeader( final Properties p, Locale locale,
            final OutputStream stream ) {

        PrintWriter out = getPrintWriter( stream, locale );

        WTPartMaster partMaster = (WTPartMaster) ( (WTPart) getContextObj() )
                .getMaster();

        // Same steps as the alternates header, using message key "168".
        Object displayMaster = partMaster.getDisplayIdentifier();

        Object[] args = { displayMaster };
        String alternateForHeader = WTMessage.getLocalizedMessage( RESOURCE,
                "168", args, locale );

        out.println( HTMLEncoder.encodeAndFormatForHTMLContent( alternateForHeader ) );
        out.flush();
    }

    /**
     * Prints the substitutes header for the context part's master
     * 
     * @param p
     *            Properties Not being used but passed in by default
     * @param locale
     *            Locale
     * @param stream
     *            OutputStream
     */
    public void getSubstitutesHeader( final Properties p, Locale locale,
            final OutputStream stream ) {

        PrintWriter out = getPrintWriter( stream, locale );

        WTPartMaster partMaster = (WTPartMaster) ( (WTPart) getContextObj() )
                .getMaster();

        // Same steps as the alternates header, using message key "167".
        Object displayMaster = partMaster.getDisplayIdentifier();

        Object[] args = { displayMaster };
        String substitutesHeader = WTMessage.getLocalizedMessage( RESOURCE,
                "167", args, locale );

        out.println( HTMLEncoder.encodeAndFormatForHTMLContent( substitutesHeader ) );
        out.flush();
    }

    /**
     * Prints the substitute for header for the context part's master
     * 
     * @param p
     *            Properties Not being used but passed in by default
     * @param locale
     *            Locale
     * @param stream
     *            OutputStream
     */
    public void getSubstituteForHeader( final Properties p, Locale locale,
            final OutputStream stream ) {

        PrintWriter out = getPrintWriter( stream, locale );

        WTPartMaster partMaster = (WTPartMaster) ( (WTPart) getContextObj() )
                .getMaster();

        // Same steps as the alternates header, using message key "169".
        Object displayMaster = partMaster.getDisplayIdentifier();

        Object[] args = { displayMaster };
        String substituteForHeader = WTMessage.getLocalizedMessage( RESOURCE,
                "169", args, locale );

        out.println( HTMLEncoder.encodeAndFormatForHTMLContent( substituteForHeader ) );
        out.flush();
    }

    /**
     * Prints the replacements header for the context part's master
     * 
     * @param p
     *            Properties Not being used but passed in by default
     * @param locale
     *            Locale
     * @param stream
     *            OutputStream
     */
    public void getReplacementsHeader( final Properties p, Locale locale,
            final OutputStream stream ) {

        PrintWriter out = getPrintWriter( stream, locale );

        WTPartMaster partMaster = (WTPartMaster) ( (WTPart) getContextObj() )
                .getMaster();

        // Unlike the other headers, the argument comes from IdentityFactory.getDisplayIdentity,
        // and the message comes from wt.part.partResource, key "82".
        Object displayMaster = IdentityFactory.getDisplayIdentity( partMaster );

        Object[] args = { displayMaster };
        String replacementsHeader = WTMessage.getLocalizedMessage(
                "wt.part.partResource", "82", args, locale );

        out.println( HTMLEncoder.encodeAndFormatForHTMLContent( replacementsHeader ) );
        out.flush();
    }

    /**
     * Prints the icon for the object
     * 
     * @param p
     *            Properties Not being used but passed in by default
     * @param locale
     *            Locale
     * @param stream
     *            OutputStream
     */
    public void getPartMasterIcon( final Properties p, Locale locale,
            final OutputStream stream )
            throws WTException, PropertyVetoException,
            InvocationTargetException, IllegalAccessException {

        PrintWriter out = getPrintWriter( stream, locale );

        String iconTag = "";
        if ( VERBOSE ) {
            System.out.println( "getPartMasterIcon context obj = "
                    + getContextObj().toString() );
        }

        // Only a WTPart context is accepted, and anything else raises WTException before any
        // output. The icon printed is the master's, not the part version's.
        if ( getContextObj() instanceof WTPart ) {
            out.println( getObjectIconImgTag( (WTPartMaster) ( (WTPart) getContextObj() )
                    .getMaster() ) );

        } else
            throw new WTException(
                    "PartReplacementsProcessor.getPartMasterIcon found corrupt context object" );
        out.flush();
    }

    /**
     * Initializes the substitutes table
     * 
     * @param p
     *            Properties Not being used but passed in by default
     * @param locale
     *            Locale
     * @param stream
     *            OutputStream
     */
    public void initializeSubstitutesTable( final Properties p, Locale locale,
            final OutputStream stream )
            throws QueryException, WTException, WTPropertyVetoException {

        if ( VERBOSE )
            System.out
                    .println( "Entered PartReplacementsProcessor.initializeSubstitutesTable" );

        // The session's current principal is the one whose read access is checked.
        WTPrincipal self = SessionHelper.manager.getPrincipal();

        // check base query access to substitute
        boolean baseAccess = false;
        // Checks READ on the WTPartSubstituteLink type in the system administrative domain. A
        // denial returns before any query runs and leaves no table set, so the page shows none.
        baseAccess = AccessControlHelper.manager.hasAccess( self,
                "wt.part.WTPartSubstituteLink",
                AdministrativeDomainHelper
                        .getAdminDomainRef( AdministrativeDomainHelper.SYSTEM_DOMAIN ),
                null, AccessPermission.READ );
        if ( !baseAccess )
            return; // if base access is false, there is nothing to show

        // Database ID of the context part's master, the only value that ties the query to this
        // page.
        long assId = PersistenceHelper.getObjectIdentifier(
                (WTPartMaster) ( (WTPart) getContextObj() ).getMaster() ).getId();

        // query for substitutes of usage links whose roleB master = assId

        QuerySpec substitutesQuerySpec = new QuerySpec();

        // Class list indexes: 0 is WTPart, 1 WTPartMaster, 2 WTPartUsageLink, 3
        // WTPartSubstituteLink. Only the first three are selected, so each result row is an
        // Object[] of part, master and usage link; the substitute link is joined but not returned.
        substitutesQuerySpec.addClassList( WTPart.class, true );
        substitutesQuerySpec.appendClassList( WTPartMaster.class, true );
        substitutesQuerySpec.appendClassList( WTPartUsageLink.class, true );
        substitutesQuerySpec
                .appendClassList( WTPartSubstituteLink.class, false );

        // Each position is an index into the class list above, so these must change if the class
        // list order changes.
        int assListPosition = 2;
        int subPosition = 1;
        int altAssPosition = 0;
        int subAssPosition = 3;

        // Join chain: usage links whose roleB is the context master, the parts at their roleA,
        // substitute links whose roleA is that usage link, and the masters at those links' roleB.
        // Example: if assembly A uses master M and that usage lists substitute S, the row is (A,
        // S, usage link A-M).
        SearchCondition assemblySearchCondition = new SearchCondition(
                WTPartUsageLink.class, "roleBObjectRef.key.id", "=", assId );

        substitutesQuerySpec
                .appendWhere( assemblySearchCondition, assListPosition );

        substitutesQuerySpec.appendAnd();

        SearchCondition altAssSearchCondition = new SearchCondition(
                WTPart.class, "thePersistInfo.theObjectIdentifier.id",
                WTPartUsageLink.class, "roleAObjectRef.key.id" );

        substitutesQuerySpec.appendWhere( altAssSearchCondition, altAssPosition,
                assListPosition );

        substitutesQuerySpec.appendAnd();

        SearchCondition subAssSearchCondition = new SearchCondition(
                WTPartSubstituteLink.class, "roleAObjectRef.key.id",
                WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id" );

        substitutesQuerySpec.appendWhere( subAssSearchCondition, subAssPosition,
                assListPosition );

        substitutesQuerySpec.appendAnd();

        SearchCondition subBSearchCondition = new SearchCondition(
                WTPartMaster.class, "thePersistInfo.theObjectIdentifier.id",
                WTPartSubstituteLink.class, "roleBObjectRef.key.id" );

        substitutesQuerySpec.appendWhere( subBSearchCondition, subPosition,
                subAssPosition );

        // A usage with two substitutes yields two rows that share the same part and usage link.
        QueryResult qr = PersistenceHelper.manager.find( substitutesQuerySpec );
        Object[] objArray = null;

        // A null or empty result returns without touching the table service, so no table is set.
        if ( qr != null && qr.size() > 0 ) {

            // The four vectors stay index-aligned: entry i of each comes from row i.
            Vector primaryVector = new Vector();
            Vector alternateVector = new Vector();
            Vector iterVector = new Vector();
            Vector attVector = new Vector();

            while ( qr.hasMoreElements() ) {
                objArray = (Object[]) qr.nextElement();
                primaryVector.addElement( objArray[0] );

                // The part must be RevisionControlled; its iteration identifier fills the third
                // vector.
                RevisionControlled rc = (RevisionControlled) objArray[0];
                IterationIdentifier id = rc.getIterationIdentifier();
                iterVector.addElement( id );

                alternateVector.addElement( objArray[1] );
                attVector.addElement( objArray[2] );
            }

            if ( VERBOSE ) {
                for ( int i = 0; i < alternateVector.size(); i++ ) {
                    System.out
                            .println( "--- sub part: "
                                    + ( (WTObject) alternateVector
                                            .elementAt( i ) ).getDisplayIdentifier() );
                    System.out
                            .println( "--- assembly part: "
                                    + ( (WTObject) primaryVector.elementAt( i ) ).getDisplayIdentifier() );
                }
            }

            // Each vector is paired with its class: substitute masters, assembly parts, iteration
            // identifiers and usage links.
            PartSubstitutesTableModel model = new PartSubstitutesTableModel();
            model.setResultVector( WTPartMaster.class, alternateVector,
                    WTPart.class, primaryVector, IterationIdentifier.class,
                    iterVector, WTPartUsageLink.class, attVector );

            // order of columns passed from query results. All are passed back
            // as objects

            // Aobject columns
            Vector aColumnNames = new Vector();
            // Column names per object kind total 2 + 3 + 1 + 1 = 7, and the seven header indexes 0
            // to 6 below depend on that count; adding or removing a name shifts the headers or
            // makes an index fail.
            aColumnNames.addElement( "Number" );
            aColumnNames.addElement( "Name" );
            model.setAObjectColumns( aColumnNames );

            // Bobject columns
            Vector bColumnNames = new Vector();
            bColumnNames.addElement( "Number" );
            bColumnNames.addElement( "Name" );
            bColumnNames.addElement( "versionDisplayIdentifier" );
            model.setBObjectColumns( bColumnNames );

            // Iterobject columns
            Vector cColumnNames = new Vector();
            cColumnNames.addElement( "Value" );
            model.setCObjectColumns( cColumnNames );

            // Attobject columns
            Vector dColumnNames = new Vector();
            dColumnNames.addElement( "lineNumber" );
            model.setDObjectColumns( dColumnNames );

            DefaultHTMLTableColumnModel htmlColumnModel = new DefaultHTMLTableColumnModel();

            WTHtmlTable htmlAltTable = new WTHtmlTable();
            htmlAltTable.setTableColumnModel( htmlColumnModel );
            htmlAltTable.setTableModel( model );
            // Fills the attached htmlColumnModel, and the header code below reads those columns
            // back from it.
            htmlAltTable.createDefaultColumnsFromModel();
            htmlAltTable.init( null, null, null, null, null );
            // The table only receives the stream and locale here; nothing is written to the stream
            // by this method.
            htmlAltTable.setOutputStream( stream );
            htmlAltTable.setLocale( locale );

            // set the localized column headers

            Vector htmlColumns = htmlColumnModel.getHtmlTableColumns();
            ( (HTMLTableColumn) htmlColumns.elementAt( 0 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "170",
                            null, locale ) );

            ( (HTMLTableColumn) htmlColumns.elementAt( 1 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "171",
                            null, locale ) );

            ( (HTMLTableColumn) htmlColumns.elementAt( 2 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "172",
                            null, locale ) );

            ( (HTMLTableColumn) htmlColumns.elementAt( 3 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "173",
                            null, locale ) );

            ( (HTMLTableColumn) htmlColumns.elementAt( 4 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "33",
                            null, locale ) );

            ( (HTMLTableColumn) htmlColumns.elementAt( 5 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "63",
                            null, locale ) );

            ( (HTMLTableColumn) htmlColumns.elementAt( 6 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "239",
                            null, locale ) );

            // replace column 2 with an icon column carrying the same settings
            HTMLTableColumn tc = (HTMLTableColumn) htmlColumns.elementAt( 2 );
            // Headers are set before this swap, so the icon column copies the localized header of
            // the column it replaces. Only header, identifier, model index, column properties and
            // header component are copied, and the model index keeps the new column on the same
            // model data.
            IconTableColumn iconTC = new IconTableColumn();

            iconTC.setHeader( (Object) tc.getHeader() );
            iconTC.setIdentifier( tc.getIdentifier() );
            iconTC.setModelIndex( tc.getModelIndex() );
            iconTC.setColumnProperties( tc.getColumnProperties() );
            iconTC.setHeaderComponent( tc.getHeaderComponent() );

            // Trace dump of the replacement column; it only reads values and does not change the
            // table.
            if ( VERBOSE ) {
                System.out.println( "--- new column values:" );
                System.out.println( "--- header = "
                        + (String) iconTC.getHeader() );
                System.out.println( "--- identifier = "
                        + iconTC.getIdentifier() );

                if ( iconTC.getColumnProperties() == null )
                    System.out.println( "---col properties are null" );
                else
                    System.out.println( "--- col properties = "
                            + iconTC.getColumnProperties().toString() );

                if ( iconTC.getHeaderProperties() == null )
                    System.out.println( "--- header properties are null" );
                else
                    System.out.println( "--- header properties = "
                            + iconTC.getHeaderProperties().toString() );

                if ( iconTC.getHeaderComponent() == null )
                    System.out.println( "--- header component is null" );
                else
                    System.out.println( "--- header component = "
                            + iconTC.getHeaderComponent().toString() );

                if ( iconTC.getCellComponent() == null )
                    System.out.println( "--- cell component is null" );
                else
                    System.out.println( "--- cell component = "
                            + iconTC.getCellComponent().toString() );
            }
            // Removing and inserting at the same index keeps the other six columns in place.
            htmlColumns.removeElementAt( 2 );
            htmlColumns.insertElementAt( iconTC, 2 );

            // The edited vector is stored back in the column model before the table is registered
            // with the processor's HTML table service.
            htmlColumnModel.setHtmlTableColumns( htmlColumns );
            getHTMLTableService().setHtmlTable( htmlAltTable );

        }
    }

    /**
     * Initializes the substitute for table
     * 
     * @param p
     *            Properties Not being used but passed in by default
     * @param locale
     *            Locale
     * @param stream
     *            OutputStream
     */
    public void initializeSubstituteForTable( final Properties p,
            Locale locale, final OutputStream stream )
            throws QueryException, WTException, WTPropertyVetoException {

        if ( VERBOSE )
            System.out
                    .println( "Entered PartReplacementsProcessor.initializeSubstituteForTable" );

        // The read check below matches the first initializer, so a denial again leaves no table
        // set.
        WTPrincipal self = SessionHelper.manager.getPrincipal();

        // check base query access to substitute
        boolean baseAccess = false;
        baseAccess = AccessControlHelper.manager.hasAccess( self,
                "wt.part.WTPartSubstituteLink",
                AdministrativeDomainHelper
                        .getAdminDomainRef( AdministrativeDomainHelper.SYSTEM_DOMAIN ),
                null, AccessPermission.READ );
        if ( !baseAccess )
            return; // if base access is false, there is nothing to show

        // Database ID of the context part's master; this time it is matched against the substitute
        // link's roleB.
        long assId = PersistenceHelper.getObjectIdentifier(
                (WTPartMaster) ( (WTPart) getContextObj() ).getMaster() ).getId();

        // query for substitute links whose roleB master = assId

        QuerySpec substituteForQuerySpec = new QuerySpec();

        // Same class list as the first initializer, so rows again come back as part, master and
        // usage link.
        substituteForQuerySpec.addClassList( WTPart.class, true );
        substituteForQuerySpec.appendClassList( WTPartMaster.class, true );
        substituteForQuerySpec.appendClassList( WTPartUsageLink.class, true );
        substituteForQuerySpec
                .appendClassList( WTPartSubstituteLink.class, false );

        // Here index 3 is the substitute link and 2 the usage link, the reverse of the first
        // initializer.
        int assListPosition = 3;
        int subPosition = 1;
        int altAssPosition = 0;
        int subAssPosition = 2;

        // Join chain: substitute links whose roleB is the context master, the usage links at their
        // roleA, and those usage links' roleA parts and roleB masters. Example: if assembly A uses
        // master M and lists the context master C as a substitute, the row is (A, M, usage link
        // A-M).
        SearchCondition subLinkBSearchCondition = new SearchCondition(
                WTPartSubstituteLink.class, "roleBObjectRef.key.id", "=", assId );

        substituteForQuerySpec.appendWhere( subLinkBSearchCondition,
                assListPosition );

        substituteForQuerySpec.appendAnd();

        SearchCondition usageAlternateSearchCondition = new SearchCondition(
                WTPartSubstituteLink.class, "roleAObjectRef.key.id",
                WTPartUsageLink.class, "thePersistInfo.theObjectIdentifier.id" );

        substituteForQuerySpec.appendWhere( usageAlternateSearchCondition,
                assListPosition, subAssPosition );

        substituteForQuerySpec.appendAnd();

        SearchCondition usageAssemblySearchCondition = new SearchCondition(
                WTPart.class, "thePersistInfo.theObjectIdentifier.id",
                WTPartUsageLink.class, "roleAObjectRef.key.id" );

        substituteForQuerySpec.appendWhere( usageAssemblySearchCondition,
                altAssPosition, subAssPosition );

        substituteForQuerySpec.appendAnd();

        // get the master referenced by the usage link's roleB

        SearchCondition partMasterRoleBLinksSearchCondition = new SearchCondition(
                WTPartMaster.class, "thePersistInfo.theObjectIdentifier.id",
                WTPartUsageLink.class, "roleBObjectRef.key.id" );

        substituteForQuerySpec.appendWhere(
                partMasterRoleBLinksSearchCondition, subPosition, subAssPosition );

        // Each substitute link pointing at the context master gives one row, so a master used in
        // several assemblies appears once per usage.
        QueryResult qr = PersistenceHelper.manager.find( substituteForQuerySpec );
        Object[] objArray = null;

        // A null or empty result returns with no table set.
        if ( qr != null && qr.size() > 0 ) {

            Vector primaryVector = new Vector();
            Vector alternateVector = new Vector();
            Vector iterVector = new Vector();
            Vector attVector = new Vector();

            while ( qr.hasMoreElements() ) {
                objArray = (Object[]) qr.nextElement();
                primaryVector.addElement( objArray[0] );
                alternateVector.addElement( objArray[1] );

                // The part must be RevisionControlled; its iteration identifier keeps the vectors
                // aligned row by row.
                RevisionControlled rc = (RevisionControlled) objArray[0];
                IterationIdentifier id = rc.getIterationIdentifier();
                iterVector.addElement( id );

                attVector.addElement( objArray[2] );
            }

            if ( VERBOSE ) {
                for ( int i = 0; i < alternateVector.size(); i++ ) {
                    System.out
                            .println( "--- sub part: "
                                    + ( (WTObject) alternateVector
                                            .elementAt( i ) ).getDisplayIdentifier() );
                    System.out
                            .println( "--- assembly part: "
                                    + ( (WTObject) primaryVector.elementAt( i ) ).getDisplayIdentifier() );
                }
            }

            // Same model layout as the first initializer, with the used master in the master
            // column instead of the substitute.
            PartSubstitutesTableModel model = new PartSubstitutesTableModel();
            model.setResultVector( WTPartMaster.class, alternateVector,
                    WTPart.class, primaryVector, IterationIdentifier.class,
                    iterVector, WTPartUsageLink.class, attVector );

            // order of columns passed from query results. All are passed back
            // as objects

            // Aobject columns
            Vector aColumnNames = new Vector();
            aColumnNames.addElement( "Number" );
            aColumnNames.addElement( "Name" );
            model.setAObjectColumns( aColumnNames );

            // Bobject columns
            Vector bColumnNames = new Vector();
            bColumnNames.addElement( "Number" );
            bColumnNames.addElement( "Name" );
            bColumnNames.addElement( "versionDisplayIdentifier" );
            model.setBObjectColumns( bColumnNames );

            // Iterobject columns
            Vector cColumnNames = new Vector();
            cColumnNames.addElement( "Value" );
            model.setCObjectColumns( cColumnNames );

            // Attobject columns
            Vector dColumnNames = new Vector();
            dColumnNames.addElement( "lineNumber" );
            model.setDObjectColumns( dColumnNames );

            DefaultHTMLTableColumnModel htmlColumnModel = new DefaultHTMLTableColumnModel();

            WTHtmlTable htmlAltTable = new WTHtmlTable();
            htmlAltTable.setTableColumnModel( htmlColumnModel );
            htmlAltTable.setTableModel( model );
            // Fills the attached htmlColumnModel, which the header code reads back from.
            htmlAltTable.createDefaultColumnsFromModel();
            htmlAltTable.init( null, null, null, null, null );
            htmlAltTable.setOutputStream( stream );
            htmlAltTable.setLocale( locale );

            // set the localized column headers

            Vector htmlColumns = htmlColumnModel.getHtmlTableColumns();
            ( (HTMLTableColumn) htmlColumns.elementAt( 0 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "170",
                            null, locale ) );

            ( (HTMLTableColumn) htmlColumns.elementAt( 1 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "171",
                            null, locale ) );

            ( (HTMLTableColumn) htmlColumns.elementAt( 2 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "172",
                            null, locale ) );

            ( (HTMLTableColumn) htmlColumns.elementAt( 3 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "173",
                            null, locale ) );

            ( (HTMLTableColumn) htmlColumns.elementAt( 4 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "33",
                            null, locale ) );

            ( (HTMLTableColumn) htmlColumns.elementAt( 5 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "63",
                            null, locale ) );

            ( (HTMLTableColumn) htmlColumns.elementAt( 6 ) )
                    .setHeader( WTMessage.getLocalizedMessage( RESOURCE, "239",
                            null, locale ) );

            // replace column 2 with an icon column carrying the same settings
            HTMLTableColumn tc = (HTMLTableColumn) htmlColumns.elementAt( 2 );
            // Headers are set first, so the icon column inherits the localized header of the
            // column it replaces.
            IconTableColumn iconTC = new IconTableColumn();

            iconTC.setHeader( (Object) tc.getHeader() );
            iconTC.setIdentifier( tc.getIdentifier() );
            iconTC.setModelIndex( tc.getModelIndex() );
            iconTC.setColumnProperties( tc.getColumnProperties() );
            iconTC.setHeaderComponent( tc.getHeaderComponent() );
            // Removing and inserting at the same index keeps the other six columns in place.
            htmlColumns.removeElementAt( 2 );
            htmlColumns.insertElementAt( iconTC, 2 );

            // The edited columns are stored back before the table is registered with the HTML
            // table service; nothing is written to the stream here.
            htmlColumnModel.setHtmlTableColumns( htmlColumns );
            getHTMLTableService().setHtmlTable( htmlAltTable );

        }
    }

}
