/*
 * Describes the base database table behind a persisted class: its tablespace settings, its
 * columns, and its composite index and uniqueness definitions. Columns are built lazily and under
 * synchronization. Embedded (composite) classes' columns are copied in with prefixed names, long
 * column names are truncated, and entries are keyed by attribute name. The parent class's and
 * interfaces' columns are merged over them, and link foreign-key columns are rewritten last.
 * Composite index and unique definitions are resolved from '+'-separated attribute lists into
 * column names, combined with the ancestors' definition at the same position. Externalization
 * stores only the declared inputs, and everything derived from them is recomputed on first access.
 */
package wt.introspection;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.UserMessage;
import wt.util.WTStringUtilities;

/**
 * Instances are expected to have an owner ClassInfo once composite indices or uniques are built,
 * since those paths call owner methods directly, while accumulateColumns also handles a missing
 * owner.
 */
public class BaseTableInfo extends TableInfo implements Externalizable {

    /**
     * Written as the first value of the external form; readExternal reads it back but does not
     * compare it, so it only keeps the stream layout aligned.
     */
    public static final long externalizationVersionUID = 1999050400L;

    /**
     * The version ID for serialization
     */ 
    static final long serialVersionUID = 1L;

    /**
     * Repository directory passed to the WTIntrospector.getClassInfo lookups of composite, parent
     * and interface classes; it is not externalized, so after readExternal it holds whatever
     * setAbsoluteDir last set.
     */
    private String absoluteDir = null;
    private static final Logger logger = LogR.getLogger(BaseTableInfo.class.getName());

    private static final String RESOURCE = "wt.introspection.introspectionResource";


    /** The table space name */
    private String tableSpaceName;
    /** The table size */
    private String tableSize;

    /** The table index space name */
    private String indexTableSpaceName;
    /**
     * One raw definition per composite index, each a '+'-separated list of attribute names or
     * expressions; a leading '+' means the definition extends the ancestors' definition at the
     * same position instead of replacing it.
     */
    private String[] compositeIndexString;
    /**
     * Same format and rules as compositeIndexString, for uniqueness constraints.
     */
    private String[] compositeUniqueString;
    /**
     * Resolved column-name lists parallel to compositeIndexString; transient, so rebuilt by
     * accumulateCompositeIndices after deserialization.
     */
    private transient String[][] compositeIndices;
    private transient String[][] compositeUniques;
    /**
     * Ancestor entries discarded at each position because the own definition had no leading '+';
     * an empty inner array means nothing was replaced there.
     */
    private transient String[][] replacedCompositeIndices;
    private transient String[][] replacedCompositeUniques;
    /**
     * Attribute name to descriptor for own, composite and inherited columns; as a TreeMap it
     * iterates in attribute-name order, which fixes the order of the published columns array.
     */
    private transient TreeMap<String, ColumnDescriptor> columnTable;
    /**
     * Own columns of this table; accumulateColumns replaces it with a larger array that holds the
     * expanded composite columns in front.
     */
    protected ColumnDescriptor[] myColumns;
    /**
     * Composite class name to the descriptors of attributes that embed that class; each
     * descriptor's length gives how many copies of the class's columns are embedded.
     */
    private Map<String, List<ColumnDescriptor>> myComposites;


    /**
     * Creates an empty BaseTableInfo
     */
    public BaseTableInfo() {
        super();
    }

    /**
     * Creates a BaseTableInfo with specified parameters
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP2", justification = "Tough bananas.")
    public BaseTableInfo(String tablename, String tableSpaceName, String tableSize, String indexTableSpaceName,
    		String[] compositeIndexString, String[] compositeUniqueString, ColumnDescriptor[] myColumns,
            Map<String, List<ColumnDescriptor>> myComposites) {
        super(tablename);

        // Empty names are stored as null, so callers see null for both a missing and a blank
        // tablespace; tableSize is stored unchanged.
        this.indexTableSpaceName = (indexTableSpaceName != null && indexTableSpaceName.length() != 0)
        		? indexTableSpaceName : null;

      this.tableSpaceName= (tableSpaceName != null && tableSpaceName.length() != 0)
                ? tableSpaceName : null;

        this.tableSize = tableSize;
        // The arrays and the map are kept by reference; no copy is made.
        this.compositeIndexString = compositeIndexString;
        this.compositeUniqueString = compositeUniqueString;
        this.myColumns = myColumns;
        this.myComposites = myComposites;
    }

    /**
     * Accumulate columns for the instance.
     */
    @Override
    protected synchronized void accumulateColumns() throws WTIntrospectionException {
        // Starts empty so that the early return below still publishes a zero-length columns array
        // through the finally block.
        ColumnDescriptor[] arrayOfColumns = new ColumnDescriptor[0];
        if (columns ==null) {
            // columns are only published when accumulation completes without error
            boolean completed = false;
            try {
                if(logger.isDebugEnabled()) {
                    logger.debug("Accumulating Columns for " + getTablename());
                    if (owner != null) {
                        logger.debug(owner.getClassname() + " has " +
                                (myComposites != null ? new Integer(myComposites.size()) : "0") + " composites");
                        logger.debug(owner.getClassname() + "'s myColumns has " +
                                (myColumns != null ? new Integer(myColumns.length) : "0") + " entries.");
                    } else {
                        logger.debug("  " + getTablename() + " has no owner ClassInfo, so it must be a non-modeled table!");
                    }
                }

                // A table with no composites map or no own columns ends up with no columns at all,
                // and columnTable is left unset in that case.
                if (myComposites == null || myColumns == null) {
                    completed = true;
                    return;
                }

                //start with outer ring and work inward
                //add columns from composites
                for (Iterator i = myComposites.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    String compositeClassName = (String) entry.getKey();

                    for (Iterator compositeIter = ((List<ColumnDescriptor>) entry.getValue()).iterator(); compositeIter.hasNext(); ) {
                        ColumnDescriptor c = (ColumnDescriptor) compositeIter.next();
                        if (logger.isDebugEnabled()) {
                            logger.debug("Accumulating Columns from composite " +
                                    compositeClassName);
                        }

                        // The embedded class's own base table supplies the columns to copy;
                        // addInfoCols asks it for its descriptors, so an embedded class's own
                        // composites are resolved before being copied here.
                        ClassInfo ci = WTIntrospector.getClassInfo(compositeClassName, absoluteDir);
                        BaseTableInfo infoTable = (ci.getDatabaseInfo()).getBaseTableInfo();

                        String qualifier = "";
                        String qualifier2 = "";
                        int length = c.getLength();
                        // Counting down while addInfoCols prepends leaves the copies in ascending
                        // order. Example: descriptor c named addr with column name A and length 2,
                        // embedding a class with attribute street and column STREET, yields
                        // addr[0].street as STREET_0A followed by addr[1].street as STREET_1A;
                        // with length 1 no qualifier is added, giving addr.street as STREETA.
                        for (int j=length - 1; j>=0; j--) {
                            if (length > 1) {
                                qualifier = "[" + j + ']';
                                qualifier2 = "_" + j;
                            }
                            // Only the first myColumns.length - colCnt entries, the ones just
                            // prepended, are renamed; earlier copies and the own columns sit after
                            // them and stay as they are.
                            int colCnt = myColumns.length;
                            myColumns = addInfoCols(myColumns, infoTable);
                            for (int l = 0; l < myColumns.length - colCnt; l++) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("   Column " + (myColumns[l]).getName());
                                }
                                // Cloning before renaming keeps the descriptors obtained from the
                                // embedded class's table from being renamed on behalf of this
                                // table.
                                myColumns[l] = (ColumnDescriptor) myColumns[l].clone();
                                myColumns[l].setName(((c.getName()+qualifier)+'.'+myColumns[l].getName()).intern());
                                myColumns[l].setColumnName((myColumns[l].getColumnName()+qualifier2+c.getColumnName()).intern());
                            }
                            if (logger.isDebugEnabled()) {
                                logger.debug(owner.getClassname() + "'s myColumns has " +
                                        myColumns.length + " entries.");
                            }
                        }
                    }
                }

                // create table of columns from primitives
                columnTable = new TreeMap<String, ColumnDescriptor>();
                for (int l = 0; l < myColumns.length; l++) {
                    // Database column names longer than 28 characters keep only their first 28, so
                    // a 30-character name loses its last two characters.
                    if (myColumns[l].getColumnName().length() > 28) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(myColumns[l].getColumnName() + " exceeds max length, name being truncated to " +
                                    28);
                        }
                        myColumns[l].setColumnName(myColumns[l].getColumnName().substring(0, 28));
                    }

                    // Keyed by attribute name; a later descriptor with the same name replaces an
                    // earlier one.
                    columnTable.put(myColumns[l].getName(), myColumns[l]);
                }

                // add columns from inherited classes
                if (owner != null) {
                    if (owner.haveParentClass()) {
                        ClassInfo pci = WTIntrospector.getClassInfo(owner.getParentClassname(), absoluteDir);
                        columnTable = addInfoCols(columnTable, pci.getDatabaseInfo().getBaseTableInfo());
                    }
                    String[] interfaces = owner.getInterfaces();
                    for (int i = 0; i < interfaces.length; i++) {
                        ClassInfo ici = WTIntrospector.getClassInfo(interfaces[i], absoluteDir);
                        columnTable = addInfoCols(columnTable, ici.getDatabaseInfo().getBaseTableInfo());
                    }
                    handleForeignKeyLink();
                }

                // build local array
                arrayOfColumns = new ColumnDescriptor[columnTable.size()];
                int i = 0;
                for (Iterator iter = columnTable.values().iterator(); iter.hasNext(); i++) {
                    arrayOfColumns[i] = (ColumnDescriptor) iter.next();
                }
                completed = true;
            }


            finally {
                // Rechecking columns keeps a value already published; if any step above threw,
                // completed stays false, columns stays null and the next call starts accumulation
                // again.
                if (completed && columns ==null) {
                    columns = arrayOfColumns;
                }

            }
        }
    }

    /**
     * Resolves each composite index definition into column names, pairing position i with the
     * ancestors' set at position i. Example: if the parent's first index is [A, B] and this class
     * defines '+x', the result is [A, B, X] with nothing replaced; if it defines 'x+y', the result
     * is [X, Y] and [A, B] is recorded as replaced. Results are built in locals and published only
     * where the fields are still null.
     */
    private void accumulateCompositeIndices() throws WTIntrospectionException {
        if (compositeIndices == null) {
            // Expects compositeIndexString to be non-null and owner to be set, as both are used
            // directly below.
            String[][] compositeIndicesLocal = new String[compositeIndexString.length][];
            String[][] replacedCompositeIndicesLocal = new String[compositeIndexString.length][];
            for (int i = 0; i < compositeIndexString.length; i++) {
                ArrayList<String> local = new ArrayList<String>();
                ArrayList<String> replaced = new ArrayList<String>();
                ArrayList<String> which;
                // The leading '+' only decides where ancestor entries go; parseToUnique drops it
                // because '+' is also the delimiter.
                if(compositeIndexString[i].startsWith("+")) {
                    which = local;
                } else {
                    which = replaced;
                }

                // Parent entries are added before interface entries, and addInfoUniques skips
                // names already present, so the first ancestor to contribute a name fixes its
                // position.
                if (owner.haveParentClass()) {
                    ClassInfo ci = WTIntrospector.getClassInfo(owner.getParentClassname(), absoluteDir);
                    addInfoUniques(which, ci.getDatabaseInfo().getBaseTableInfo().getCompositeIndices(), i);
                }
                String[] interfaces = owner.getInterfaces();
                for (int l = 0; l < interfaces.length; l++) {
                    ClassInfo ci = WTIntrospector.getClassInfo(interfaces[l], absoluteDir);
                    addInfoUniques(which, ci.getDatabaseInfo().getBaseTableInfo().getCompositeIndices(), i);
                }
                // Own entries always go to local and are appended after any inherited ones,
                // skipping duplicates.
                parseToUnique(local, compositeIndexString[i], "+");
                compositeIndicesLocal[i] = new String[local.size()];
                replacedCompositeIndicesLocal[i] = new String[replaced.size()];
                if(compositeIndicesLocal[i].length > 0) {
                    local.toArray( compositeIndicesLocal[i] );
                }
                if(replacedCompositeIndicesLocal[i].length > 0) {
                    replaced.toArray( replacedCompositeIndicesLocal[i] );

                    // The warning is printed only outside runtime mode and numbers definitions
                    // from 1, so position 0 is reported as CompositeIndex[1].
                    if(!ClassInfo.RUNTIME_MODE) {
                        UserMessage.send("Warning: " + owner.getClassname() +
                                         " replaced ancestor's CompositeIndex[" + ((int) (i+1)) + "]");
                        UserMessage.sendWithoutLineBreak("         " + replacedCompositeIndicesLocal[i][0]);
                        for(int j = 1; j < replacedCompositeIndicesLocal[i].length; j++) {
                            UserMessage.sendWithoutLineBreak(" + " + replacedCompositeIndicesLocal[i][j]);
                        }
                        UserMessage.send("");
                    }
                }
            }

            if(compositeIndices == null)
                compositeIndices = compositeIndicesLocal;
            if(replacedCompositeIndices == null)
                replacedCompositeIndices = replacedCompositeIndicesLocal;
        }
    }

    /**
     * Mirrors accumulateCompositeIndices for the uniqueness definitions, drawing ancestor sets
     * from getCompositeUniques instead of getCompositeIndices.
     */
    private void accumulateCompositeUniques() throws WTIntrospectionException {
        if (compositeUniques == null) {
            String[][] compositeUniquesLocal = new String[compositeUniqueString.length][];
            String[][] replacedCompositeUniquesLocal = new String[compositeUniqueString.length][];
            for (int i = 0; i < compositeUniqueString.length; i++) {
                ArrayList<String> local = new ArrayList<String>();
                ArrayList<String> replaced = new ArrayList<String>();
                ArrayList<String> which;
                if(compositeUniqueString[i].startsWith("+")) {
                    which = local;
                } else {
                    which = replaced;
                }

                if (owner.haveParentClass()) {
                    ClassInfo ci = WTIntrospector.getClassInfo(owner.getParentClassname(), absoluteDir);

                    addInfoUniques(which, ci.getDatabaseInfo().getBaseTableInfo().getCompositeUniques(), i);
                }
                String[] interfaces = owner.getInterfaces();
                for (int l = 0; l < interfaces.length; l++) {
                    ClassInfo ci = WTIntrospector.getClassInfo(interfaces[l], absoluteDir);

                    addInfoUniques(which, ci.getDatabaseInfo().getBaseTableInfo().getCompositeUniques(), i);
                }
                parseToUnique(local, compositeUniqueString[i], "+");
                compositeUniquesLocal[i] = new String[local.size()];
                replacedCompositeUniquesLocal[i] = new String[replaced.size()];
                if(compositeUniquesLocal[i].length > 0) {
                    local.toArray( compositeUniquesLocal[i] );
                }
                if(replacedCompositeUniquesLocal[i].length > 0) {
                    replaced.toArray( replacedCompositeUniquesLocal[i] );
                    if(!ClassInfo.RUNTIME_MODE) {
                        UserMessage.send("Warning: " + owner.getClassname() +
                                         " replaced ancestor's CompositeUnique[" + ((int) (i+1)) + "]");
                        UserMessage.sendWithoutLineBreak("         " + replacedCompositeUniquesLocal[i][0]);
                        for(int j = 1; j < replacedCompositeUniquesLocal[i].length; j++) {
                            UserMessage.sendWithoutLineBreak(" + " + replacedCompositeUniquesLocal[i][j]);
                        }
                        UserMessage.send("");
                    }
                }
            }

            if(compositeUniques == null)
                compositeUniques = compositeUniquesLocal;
            if(replacedCompositeUniques == null)
                replacedCompositeUniques = replacedCompositeUniquesLocal;
        }
    }

    /**
     * Join two ColumnDescriptor arrays, the parent's columns first
     *
     * @param current The current ColumnDescriptor array
     * @param parent The table info supplying the other columns
     * @exception WTIntrospectionException Thrown when the identified Class-
     * Info's repository cannot be accessed
     */
    private ColumnDescriptor[] addInfoCols(ColumnDescriptor[] current, BaseTableInfo parent) throws WTIntrospectionException
    {
        // The parent's columns come first: with current of length 3 and a parent of 2 columns, the
        // result has 5 entries with the parent's at indices 0 and 1, which is the range
        // accumulateColumns renames.
        ColumnDescriptor[] candidate = parent.getColumnDescriptors();
        ColumnDescriptor[] copy = new ColumnDescriptor[candidate.length + current.length];
        System.arraycopy(candidate, 0, copy, 0, candidate.length);
        System.arraycopy(current, 0, copy, candidate.length, current.length);
        return copy;
    }

    /**
     * Add the inherited table info's columns to a column table
     *
     * @param current The current column table, or null
     * @param parent The inherited table info
     * @exception WTIntrospectionException Thrown when the identified Class-
     * Info's repository cannot be accessed
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "Method is only called from synchronize method.")
    private TreeMap<String, ColumnDescriptor> addInfoCols(TreeMap<String, ColumnDescriptor> current, BaseTableInfo parent) throws WTIntrospectionException
    {
        // Called for its side effect, so that the parent has built its columns and columnTable
        // before they are read below.
        parent.getColumnDescriptors();
        if(current == null) {
            // accumulateColumns always passes a map, so this branch does not run from there; the
            // copy is a new map over the parent's entries, so later puts leave the parent's table
            // as it was.
            current = new TreeMap<String, ColumnDescriptor>(parent.columnTable);
        } else {
            for(int i = 0; i < parent.columns.length; i++) {
                ColumnDescriptor candidate = parent.columns[i];
                ColumnDescriptor currentCandidate = current.get(candidate.getName());
                // A parent column overrides an entry with the same attribute name unless that
                // entry has a default value, in which case ColumnDescriptor.merge combines the two
                // and the merged descriptor is stored.
                if(currentCandidate != null && (currentCandidate.getDefaultValue() != null)) {
                    candidate = ColumnDescriptor.merge(candidate, currentCandidate);
                }
                current.put(candidate.getName(), candidate);
            }
        }

        return current;
    }

    /**
     * Add the entries of one candidate set that are not yet in the list
     *
     * @param current The list to add to
     * @param candidate The candidate sets
     * @param index The index of the candidate set to use
     * @exception WTIntrospectionException Thrown when the identified Class-
     * Info's repository cannot be accessed
     */
    private void addInfoUniques(ArrayList<String> current, String[][] candidate, int index)
        throws WTIntrospectionException
    {
        // Ancestors with fewer definitions than index contribute nothing; entries keep the order
        // of their first appearance.
        if(candidate.length > index) {
            String[] candidateSubset = candidate[index];
            for(int k = 0; k < candidateSubset.length; k++) {
                if(!current.contains(candidateSubset[k])) {
                    current.add(candidateSubset[k]);
                }
            }
        }
    }

    /**
     * Get the Column Descriptor for the column with the specified name
     *
     * @param columnName The name of the column in the table
     * @return The Column Descriptor
     * @exception WTIntrospectionException should the descriptor be missing
     */
    public ColumnDescriptor getColumnDescriptorByColumn(String columnName)
        throws WTIntrospectionException
    {
        // Compares the database column name, not the attribute name, against the final names, so a
        // truncated name must be looked up in its 28-character form.
        for(ColumnDescriptor column : getColumnDescriptors()) {
        	if (columnName.equals(column.getColumnName())) {
                return column;
            }
        }

        Object[] args =
            {
                (columnName == null) ? "null" : columnName,
                owner.getClassname() + " --> " + getTablename()
            };

        throw new WTIntrospectionException(RESOURCE, introspectionResource.COLUMN_NOT_FOUND, args);
    }

    /**
     * Get the Column Descriptor for the column with the specified name
     *
     * @param columnName The name of the column
     * @return The Column Descriptor
     * @exception WTIntrospectionException should the descriptor be missing
     */
    @Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "columnTable is initialized in a synchronize method.")
    public ColumnDescriptor getColumnDescriptor(String columnName)
        throws WTIntrospectionException
    {
        // Fills columns and columnTable on first use; the lookup is by attribute name, such as
        // addr[0].street.
        if(columns == null) {
            getColumnDescriptors();
        }
        // A null name skips the lookup and is reported as the text null in the exception.
        if (columnName != null) {
            ColumnDescriptor colDescr = columnTable.get(columnName);
            if (colDescr != null) {
                return colDescr;
            }
        }

        Object[] args =
            {
                (columnName == null) ? "null" : columnName,
                owner.getClassname() + " --> " + getTablename()
            };

        throw new WTIntrospectionException(RESOURCE, introspectionResource.COLUMN_NOT_FOUND, args);
    }

    /**
     * get column name of property or column
     */
    private String getColumnName(String str)
        throws WTIntrospectionException
    {
        String np;
        np = str;
        // First treats str as an attribute name; if that fails, it looks up the owner's property
        // of that name and retries with its QueryName value. If the property lookup itself fails,
        // np is still str, so the retry throws the same not-found exception.
        try {
            return getColumnDescriptor(np).getColumnName();
        } catch (WTIntrospectionException e) {
            try {
                np = (String) owner.getPropertyDescriptor(str).getValue("QueryName");
            } catch (WTIntrospectionException wie) {
            }
            return getColumnDescriptor(np).getColumnName();
        }
    }

    /**
     * get Array of -- String[] -- of the Direct Class's CompositeIndices
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP", justification = "Tough bananas.")
    public String[][] getCompositeIndices()
        throws WTIntrospectionException
    {
        // Duration is measured in whole seconds by integer division, so a run under one second
        // logs 0.
        if(compositeIndices == null) {
            long st, et;
            st = System.currentTimeMillis();
            accumulateCompositeIndices();
            et = (System.currentTimeMillis() - st) / 1000;
            if (logger.isDebugEnabled()) {
                logger.debug("Accumulate Index Columns Execution Time = " + et + " Seconds");
            }

        }

        return compositeIndices;
    }

    /**
     * get Array of -- String[] -- of the Direct Class's CompositeUniques
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP", justification = "Tough bananas.")
    public String[][] getCompositeUniques()
        throws WTIntrospectionException
    {
        if(compositeUniques == null) {
            long st, et;
            st = System.currentTimeMillis();
            accumulateCompositeUniques();
            et = (System.currentTimeMillis() - st) / 1000;
            if (logger.isDebugEnabled()) {
                logger.debug("Accumulate Uniqueness Constraint Columns Execution Time = " + et + " Seconds");
            }
        }

        return compositeUniques;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP", justification = "Tough bananas.")
    public String[][] getReplacedCompositeIndices()
        throws WTIntrospectionException
    {
        // Shares accumulateCompositeIndices with getCompositeIndices; one run fills both arrays,
        // so calling either one first is enough.
        if(replacedCompositeIndices == null) {
            long st, et;
            st = System.currentTimeMillis();
            accumulateCompositeIndices();
            et = (System.currentTimeMillis() - st) / 1000;
            if (logger.isDebugEnabled()) {
                logger.debug("Accumulate Index Columns Execution Time = " + et + " Seconds");
            }

        }

        return replacedCompositeIndices;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP", justification = "Tough bananas.")
    public String[][] getReplacedCompositeUniques()
        throws WTIntrospectionException
    {
        // One run of accumulateCompositeUniques fills both the uniques and the replaced uniques.
        if(replacedCompositeUniques == null) {
            long st, et;
            st = System.currentTimeMillis();
            accumulateCompositeUniques();
            et = (System.currentTimeMillis() - st) / 1000;
            if (logger.isDebugEnabled()) {
                logger.debug("Accumulate Uniqueness Constraint Columns Execution Time = " + et + " Seconds");
            }
        }

        return replacedCompositeUniques;
    }

    /**
     * Get the table index space name
     */
    public String getIndexTableSpaceName()
    {
        return indexTableSpaceName;
    }

    /**
     * Get the table size
     */
    public String getTableSize()
    {
        return tableSize;
    }

    /**
     * Get the table space name
     */
    public String getTableSpaceName()
    {
        return tableSpaceName;
    }


    /**
     * Applies only to a link class that is neither a link table nor derived. It rewrites this
     * table's columns for the referenced object so that they carry the column names of the class
     * on the other role. It then replaces the other role's key.classname and key.id entries with
     * aliases onto that class's identifier columns. It needs columnTable to already hold the
     * role-reference columns, so it runs after the inherited columns are merged.
     */
    private void handleForeignKeyLink() throws WTIntrospectionException {
      // manually add in link object reference, and tie back to Reference
      if(!(owner instanceof LinkInfo) || ((LinkInfo)owner).isLinkTable() || (((LinkInfo)owner).isDerived())) {
          return;
      }

      ColumnDescriptor[] foreignKeyColumns;
      ClassInfo linkInfo;
      ColumnDescriptor foreignKeyCol;
      ColumnDescriptor foreignKeyCol2;
      ColumnDescriptor alias;
      ColumnDescriptor alias2;

      String reference ;
      String objectRefLink;
      String objectRefFull;
      reference = ((LinkInfo)owner).getReferenceName();
      String referenceType = ((LinkInfo)owner).getReferenceType();

      // The role named like the reference is the fully described one (objectRefFull); the opposite
      // role's class becomes linkInfo, whose columns supply the new names.
      if((((LinkInfo)owner).getRoleA().getName()).equals(reference)) {
          linkInfo = ((LinkInfo)owner).getRoleB().getValidClassInfo();
          objectRefLink = "roleBObjectRef";
          objectRefFull = "roleAObjectRef";
      } else {
          linkInfo = ((LinkInfo)owner).getRoleA().getValidClassInfo();
          objectRefLink = "roleAObjectRef";
          objectRefFull = "roleBObjectRef";
      }

      if(logger.isTraceEnabled()) {
          logger.trace(owner.getClassname() + " referenceType: " + referenceType);
      }
      // Each attribute x of the reference type's table names one candidate column, objectRefFull
      // followed by '.x', in this table.
      foreignKeyColumns = WTIntrospector.getClassInfo(referenceType).getDatabaseInfo().getBaseTableInfo().getColumnDescriptors();
      for(int i=0; i<foreignKeyColumns.length; i++){
          foreignKeyCol = columnTable.get(objectRefFull+'.'+foreignKeyColumns[i].getName());
          if(logger.isTraceEnabled()) {
              logger.trace(owner.getClassname() + " " + objectRefFull+'.'+foreignKeyColumns[i].getName() + " = " + (foreignKeyCol != null ? foreignKeyCol.getName() : null));
          }
          // Probes linkInfo's table for the matching reference + 'Reference.' + attribute column;
          // if it is missing, foreignKeyCol is cleared.
          try{
              linkInfo.getDatabaseInfo().getBaseTableInfo().getColumnDescriptor(reference + "Reference" + '.' + foreignKeyColumns[i].getName()).getColumnName();
          } catch(WTIntrospectionException e){
              foreignKeyCol = null;
              if(logger.isDebugEnabled()) {
                  logger.debug("Ignore: " + linkInfo.getDatabaseInfo().getBaseTableInfo().owner.getClassname() + " " + reference + "Reference" + '.' + foreignKeyColumns[i].getName());
              }
          }
          // The loop stops at the first attribute for which either this table or linkInfo's table
          // has no matching column; attributes after it are not rewritten.
          if(foreignKeyCol != null){
              // The clone leaves the inherited descriptor as it was; the copy takes linkInfo's
              // column name and replaces the entry under the same attribute name.
              foreignKeyCol2 = (ColumnDescriptor)foreignKeyCol.clone();
              foreignKeyCol2.setColumnName(linkInfo.getDatabaseInfo().getBaseTableInfo().getColumnDescriptor(reference + "Reference" + '.' + foreignKeyColumns[i].getName()).getColumnName());
              columnTable.put(foreignKeyCol2.getName(), foreignKeyCol2);
          } else {
              break;
          }
      }

      // objectRef.classname
      foreignKeyCol = (ColumnDescriptor)columnTable.get(objectRefLink+'.'+"key.classname").clone();
      foreignKeyCol.setColumnName( linkInfo.getDatabaseInfo().getBaseTableInfo().getColumnDescriptor("thePersistInfo.theObjectIdentifier.classname").getColumnName() );
      alias = new AliasDescriptor(foreignKeyCol, foreignKeyCol.getName(), "l" + foreignKeyCol.getColumnName(), getTablename());
      columnTable.put(foreignKeyCol.getName(), alias);
      // objectRef.id
      foreignKeyCol = (ColumnDescriptor)columnTable.get(objectRefLink+'.'+"key.id").clone();
      foreignKeyCol.setColumnName( linkInfo.getDatabaseInfo().getBaseTableInfo().getColumnDescriptor("thePersistInfo.theObjectIdentifier.id").getColumnName() );
      alias2 = new AliasDescriptor(foreignKeyCol, foreignKeyCol.getName(), "l" + foreignKeyCol.getColumnName(), getTablename());
      columnTable.put(foreignKeyCol.getName(), alias2);
    }

    /**
     * Whether the named attribute is a composite, i.e. some column name
     * starts with it followed by a dot
     */
    boolean isaComposite(String descr)
        throws WTIntrospectionException
    {
        // Appending the dot means only names continuing with a dot match: addr matches addr.street
        // but neither address.city nor the array-qualified addr[0].street.
        descr += ".";
        // Called so that columns is filled before the scan.
        getColumnDescriptors();
        for(int l = 0; l < columns.length; l++) {
            if(logger.isDebugEnabled()) {
                logger.debug("   Column " + columns[l].getName());
            }

            if(columns[l].getName().startsWith(descr)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Parse the String.
     */
    private String parseElement(String col)
    {
        String newStr = col;
        // Tokens are split on parentheses, commas and spaces, and those delimiters stay in newStr,
        // so only the names inside change. Example: if name maps to column NAME_C and
        // isDatastoreKeyword accepts UPPER, then UPPER(name) becomes UPPER(NAME_C).
        StringTokenizer s = new StringTokenizer(col, "(), ");
        int cnt = s.countTokens();
        // Handles every token, from the first to the last.
        for(int i = 0; i < cnt; i++) {
            String qu = null;
            String elm = (s.nextToken()).trim();
            if (!WTIntrospector.isDatastoreKeyword(elm)) {
                try {
                    // A token that resolves to no column is left as written instead of failing the
                    // whole expression.
                    qu = getColumnName(elm);
                } catch (WTIntrospectionException wie) {
                    qu = elm;
                }
            } else {
                qu = elm;
            }
            if(!elm.equals(qu)) {
                newStr = WTStringUtilities.replace(newStr, elm, qu);
            }
        }
        return newStr;
    }

    /**
     * Add the column names of the delimited clause elements to the list,
     * skipping duplicates
     */
    private void parseToUnique(ArrayList<String> uniqueCols, String colFunClause, String delimiters)
        throws WTIntrospectionException
    {
        // Plain attribute names must resolve, or the exception from getColumnName propagates and
        // aborts accumulation; tokens that isFunction or isDatastoreKeyword accept go through
        // parseElement, which keeps unresolved parts as text.
        StringTokenizer s = new StringTokenizer(colFunClause, delimiters);
        int cnt = s.countTokens();
        String newColFunClause;
        for(int i = 0; i < cnt; i++) {
            String elm = (s.nextToken()).trim();
            if(!(WTIntrospector.isFunction(elm))&&!(WTIntrospector.isDatastoreKeyword(elm))) {
                newColFunClause = getColumnName(elm);
            } else {
                newColFunClause = parseElement(elm);
            }

            // Duplicates are compared by the resolved text, so two attributes mapping to one
            // column are added once.
            if(!uniqueCols.contains(newColFunClause)) {
                uniqueCols.add(newColFunClause);
            }
        }
    }

    /**
     * Read the object of this class from the supplied stream
     *
     * @param in The stream
     * @exception IOException thrown when external data cannot be read
     * @exception ClassNotFoundException thrown when external data class cannot
     * be found
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // The version written by writeExternal is read and discarded; the reads below must follow
      // writeExternal's order exactly.
      in.readLong();
      tableSpaceName = (String) in.readObject();
      tableSize = (String) in.readObject();
      indexTableSpaceName = (String) in.readObject();
      // The stored arrays must be non-null, since their length is read; each entry is interned.
      String[] tmp = (String[]) in.readObject();
      compositeIndexString = new String[tmp.length];
      for(int i = 0; i < compositeIndexString.length; i++) {
          compositeIndexString[i] = tmp[i].intern();
      }
      tmp = (String[]) in.readObject();
      compositeUniqueString = new String[tmp.length];
      for(int i = 0; i < compositeUniqueString.length; i++) {
          compositeUniqueString[i] = tmp[i].intern();
      }
      // columnTable and the composite arrays are transient, so they are recomputed on first use
      // after reading.
      myColumns = (ColumnDescriptor[]) in.readObject();
      myComposites = (Map<String, List<ColumnDescriptor>>) in.readObject();
      if(tableSpaceName != null) {
          tableSpaceName = tableSpaceName.intern();
      }
      if(tableSize != null) {
          tableSize = tableSize.intern();
      }
      if(indexTableSpaceName != null) {
          indexTableSpaceName = indexTableSpaceName.intern();
      }
      // The inherited state is read after this class's own fields, matching writeExternal.
      super.readExternal(in);
      //ColumnDescriptors need to know we are the owner
      for(int i = 0; i < myColumns.length; i++) {
          myColumns[i].setOwnerClassInfo(owner);
      }
    }

    /**
     * Only sets the directory; columns or composites already accumulated are not rebuilt with it.
     */
    void setAbsoluteDir(String absoluteDir) {
        this.absoluteDir = absoluteDir;
    }

    /**
     * Write the object of this class to the supplied stream
     *
     * @param out The stream
     * @exception IOException thrown when external data cannot be written
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      // Own fields go first and the inherited state last; changing this order requires the same
      // change in readExternal.
      out.writeLong(externalizationVersionUID);
      out.writeObject(tableSpaceName);
      out.writeObject(tableSize);
      out.writeObject(indexTableSpaceName);
      out.writeObject(compositeIndexString);
      out.writeObject(compositeUniqueString);
      out.writeObject(myColumns);
      out.writeObject(myComposites);
      super.writeExternal(out);
    }
}
