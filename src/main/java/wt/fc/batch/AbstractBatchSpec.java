/*
 * Holds the target table, optional WHERE qualification and chunking flag of a batch database
 * operation, and builds the qualification that limits the operation to a given collection of
 * objects. appendWhere(WTCollection, ...) chooses an SQL shape. Without update-count checking it
 * uses an id equality or an id IN list. With update-count checking it uses OR'd id/update-count
 * pairs for small sets, and for larger sets an IN against an inline array table or a UNION of
 * per-class sub-selects, as DBProperties settings decide. New conditions are merged with the
 * existing ones through setWhere, which checks every class attribute against the target's table
 * class, so the target must be set before such a qualification. The state is externalized behind a
 * version uid so that the older stream layout can still be read.
 */
package wt.fc.batch;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.fc.EvolvableHelper;
import wt.fc.IdUpdateCountObject;
import wt.fc.IdUpdateCountObjectList;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.introspection.ColumnDescriptor;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.PDSObjectInput;
import wt.pds.StatementSpec;
import wt.pom.DBProperties;
import wt.query.ArrayExpression;
import wt.query.ArrayTableExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ColumnListExpression;
import wt.query.CompositeWhereExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.RelationalExpression;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.SubSelectExpression;
import wt.query.TableColumn;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class AbstractBatchSpec implements BatchSpec, Externalizable {
    
    /** resource for internationalized strings */
    private static final String RESOURCE = "wt.fc.batch.batchResource";


    /** fully qualified name for the AbstractBatchSpec class */
    private static final String CLASSNAME = AbstractBatchSpec.class.getName();

    /** target table of this batch operation */
    private ClassTableExpression target;

    /** $NODOC qualification condition */
    private WhereExpression where = null;

    /** whether batch operations can be chunked into multiple SQL statements */
    private boolean chunkingEnabled = true;

    /** used to determine class compatibility with streams */
    static final long serialVersionUID = 1L;

    /**
       $NODOC current externalization version uid
    **/
    public static final long EXTERNALIZATION_VERSION_UID = -2908565145536381423L;

    /**
       $NODOC previous EXTERNALIZATION Version uid
    **/
    protected static final long OLD_FORMAT_VERSION_UID = 1545837406965051419L;
    /**
     * Column names taken from the first two valid column descriptors of IdUpdateCountObject; they
     * name the id and update count columns of inline array tables, and the select list joins them
     * with a comma.
     */
    private static final String OID_COLUMN_ALIAS;
    private static final String UPDATE_COUNT_COLUMN_ALIAS;
    private static final String ID_UPDATE_COUNT_SELECT_LIST;

	/** Static initializer to compute table expression constants */
	static {
		try {
			ColumnDescriptor[] desc = DatabaseInfoUtilities
					.getValidColumnDescriptors(WTIntrospector
							.getClassInfo(IdUpdateCountObject.class));
			OID_COLUMN_ALIAS = desc[0].getColumnName();
			UPDATE_COUNT_COLUMN_ALIAS = desc[1].getColumnName();

			ID_UPDATE_COUNT_SELECT_LIST = OID_COLUMN_ALIAS + ','
					+ UPDATE_COUNT_COLUMN_ALIAS;

		} catch (WTException e) {
			// A failure here makes the class unloadable instead of leaving these constants unset.
			throw new ExceptionInInitializerError(e);
		}
	}

    /**
     * Field order is uid, chunking flag, target, where; both read paths read the fields back in
     * this order after the uid.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeBoolean(chunkingEnabled);
        output.writeObject(target);
        output.writeObject(where);
    }

    /**
       $NODOC user readExternal method
     **/
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
         long versionUID = input.readLong();

           readVersion(this, input, versionUID, false, false);
    }

    /**
       $NODOC Reads the fields written for the given externalization version.
       Older versions request a rewrite of the evolved blob when read from the database.
     **/
    protected boolean readVersion(AbstractBatchSpec thisObject, ObjectInput input, long versionUID, boolean alreadyReadLongs, boolean readingCachedVersion)
                                  throws IOException, ClassNotFoundException {
        boolean resultOfReadVersion = false;
        
        // The current uid is read directly. Any other uid goes to the old-format reader, and when
        // the stream comes from the database (PDSObjectInput) the stored blob is flagged to be
        // rewritten in the current layout.
        if (versionUID == EXTERNALIZATION_VERSION_UID) {
            resultOfReadVersion = readVersion_2908565145536381423L(input, versionUID, readingCachedVersion);
        } else {
            resultOfReadVersion = readOldVersion(input, versionUID, alreadyReadLongs, readingCachedVersion);
            if(input instanceof PDSObjectInput){
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return resultOfReadVersion;

    }

    
 
    /**
     * read method for older externalization version
     */
    private boolean readOldVersion(ObjectInput input, long versionUID, boolean alreadyReadLongs, boolean readingCachedVersion)
                                  throws IOException,ClassNotFoundException{
        boolean resultOfReadVersion = false;
        long SerialVersionUID_To_Use = 0;
        // Only OLD_FORMAT_VERSION_UID is accepted; any other uid throws InvalidClassException
        // before the switch, so the switch only ever sees the old uid.
        if (versionUID==OLD_FORMAT_VERSION_UID)
            SerialVersionUID_To_Use = OLD_FORMAT_VERSION_UID;
        else
            throw new InvalidClassException( CLASSNAME,"Local class not compatible: stream classdesc " +   "externalizationVersionUID="+versionUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);

        switch ((int)SerialVersionUID_To_Use) {
            case (int) OLD_FORMAT_VERSION_UID:
                // The old layout stores the same three fields in the same order as the current
                // one.
                chunkingEnabled = input.readBoolean();
                target = (ClassTableExpression)input.readObject();
                where = (WhereExpression)input.readObject();
                resultOfReadVersion = true;
                break;
        }
        return resultOfReadVersion;
    }

    public ClassTableExpression getTarget() {
        return target;
    }

  /**
   * Sets the ClassTableExpression of this instance.
   **/
    public void setTarget(ClassTableExpression target) throws WTPropertyVetoException {
        // A null target is rejected with a veto for a required attribute, and the event carries
        // the old and proposed values.
        targetValidate(target);
        this.target = target;
    }

    private void targetValidate(ClassTableExpression target) throws WTPropertyVetoException {
        if (target == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE,
                                              new Object[]{new PropertyDisplayName(CLASSNAME,"target")}, new PropertyChangeEvent(this,"target",this.target,target));
    }

    public WhereExpression getWhere() {
        return where;
    }

    /**
     * Sets the WhereExpression of this instance.
     **/
    public void setWhere(WhereExpression where) throws WTPropertyVetoException {
        // A null qualification is accepted because validate skips null; otherwise each class
        // attribute must fit the target.
        validate(where);
        this.where = where;
    }

    public boolean isChunkingEnabled() {
        return chunkingEnabled;
    }

  /**
   * Indicates whether this batch operation can be chunked into multiple SQL statements.
   **/
    public void setChunkingEnabled(boolean chunkingEnabled) {
        this.chunkingEnabled = chunkingEnabled;
    }

  /**
   * Appends the specified WhereExpression to this instance's WhereExpression.
   **/
    public void appendWhere(WhereExpression where, LogicalOperator operator) throws WTPropertyVetoException {
        // A null argument leaves the existing qualification unchanged.
        if (where != null)
        {
            if (this.where != null)
            {
                // Append to existing qualification
                CompositeWhereExpression composite = new CompositeWhereExpression(operator);
                composite.append(this.where);
                composite.append(where);
                where = composite;
            }
            setWhere(where);
        }
    }

	/**
	 * Appends the qualification needed to include the specified objects in
	 * this batch operation.
	 * 
	 * @param coll
	 *            the Objects to be operated on by this batch operation
	 * @param isIdUpdateCountObject
	 *            indicator whether to add update count condition for
	 *            idUpdateCountObject.
	 * @param operator
	 *            how to append the WHERE clause to the existing
	 *            qualification.
	 **/
    public void appendWhere(WTCollection coll, boolean isIdUpdateCountObject, LogicalOperator operator) throws WTException, WTPropertyVetoException {


        Iterator iter;

        int classSize;

              // Only objects of the target table class, plus descendants if the target includes
              // them, are considered, and classSize counts just those.
              WTCollection subColl = coll.subCollection(target.getTableClass(), target.isDescendantsIncluded());
            classSize = subColl.size();

        ClassAttribute oidAttr = new ClassAttribute(target.getTableClass(), "thePersistInfo.theObjectIdentifier.id");

        WhereExpression where = null;

        if(isIdUpdateCountObject) {


            // A threshold of -1 means no limit, so OR'd pairs are always used. Example: with
            // threshold 50, 30 objects give 30 OR'd (id AND updateCount) pairs, while 80 objects
            // switch to an IN against a table expression.
            if ((DBProperties.BATCH_SPEC_TABLE_EXPRESSION_THRESHOLD == -1) ||
                     classSize <= DBProperties.BATCH_SPEC_TABLE_EXPRESSION_THRESHOLD ) {


                iter = subColl.persistableIterator();
		// A single object needs no OR wrapper, only its own (id AND updateCount) pair.
		if (classSize == 1) {

		    // Only one Id/UpdateCount value to compare
		    where = buildIdUpdateCountWhereExpression(target.getTableClass(), (Persistable)iter.next());
		} else {

		    // Use OR'd sub-expressions                     
		    CompositeWhereExpression composite = new CompositeWhereExpression(LogicalOperator.OR);
		    while (iter.hasNext()) {

			composite.append(buildIdUpdateCountWhereExpression(target.getTableClass(), (Persistable)iter.next()));
		    }
		    where = composite;
		}
            } else {
                
                RelationalExpression table = null;
                RelationalExpression expression = null;
                // With a column list, (id, updateCount) is matched against the rows of an inline
                // array table. Otherwise id is matched against a sub-select that performs the
                // update count comparison itself.
                if(DBProperties.BATCH_SPEC_USE_COLUMN_LIST) {
                    ColumnListExpression columnList = new  ColumnListExpression();
                    columnList.addColumn(oidAttr);
                    columnList.addColumn(new ClassAttribute(target.getTableClass(), "thePersistInfo.updateCount"));
                    // null is passed because the ids are not needed separately on this path.
                    table = buildIdUpdateCountTableExpression(subColl, null);
                    expression = columnList;
                }else{
                    expression = oidAttr;
                    // On this branch BATCH_SPEC_USE_COLUMN_LIST is false, so each per-class
                    // sub-select joins the class table to the array table.
                    table = buildIdUpdateCountSubSelectExpression(subColl, DBProperties.BATCH_SPEC_USE_COLUMN_LIST);
                }
                
                where = new SearchCondition(expression, "IN", table);
                
           

	     }

        } else {
            // Without update count checking only ids are compared, taken from subColl as a long
            // array.
            long[] objectIds = (long[])subColl.toArray(new long[classSize]);

            // Example: one object with id 42 gives id = 42, while several give id IN (their ids).
            if (classSize == 1) {                
                where = new SearchCondition(oidAttr, "=", new ConstantExpression(new Long(objectIds[0])));
            } else {                
                where = new SearchCondition(oidAttr, "IN", new ArrayExpression(objectIds));
            }
        }
        // The built condition is merged with any existing qualification and validated through
        // appendWhere.
        appendWhere(where, operator);
    }

    /**
       $NODOC
       No argument constructor for serialization and general use.
     **/
    public AbstractBatchSpec() { } // must have public no-arg constructor

    /**
     * Creates a BatchSpec for the specified target and qualification.
     **/
    public AbstractBatchSpec(ClassTableExpression target, WhereExpression where) throws WTPropertyVetoException {
        // validation checks in the setter methods
        setTarget(target);
        // The target is set before where so that validate can compare attributes against the
        // target's table class.
        setWhere(where);
    }

    /**
	 * indicates the table name of the class that this BatchSpec applies to.
     **/

    public String getTargetTableName() throws WTException {
        return DatabaseInfoUtilities.getBaseTableName(target.getTableClass());
    }

     /**
     * read method for externalization version -2908565145536381423L
     */
    private boolean readVersion_2908565145536381423L(ObjectInput input, long versionUID, boolean readingCachedVersion)
                                  throws IOException,ClassNotFoundException {
        // The current layout is identical to the old one, and this reader always reports success.
        boolean resultOfReadVersion = true;
        chunkingEnabled = input.readBoolean();
        target = (ClassTableExpression)input.readObject();
        where = (WhereExpression)input.readObject();
        return resultOfReadVersion;
    }


    /**
     * returns a List of Classes that will be affected by this batch operation.
     * @throws WTException
     *
     * @see BatchSpec#getAffectedClasses()
     */
    public List<Class> getAffectedClasses() throws WTException {

        @SuppressWarnings("unchecked")
		List<ClassTableExpression> aTables = target.getTables();
        // A null table list gives an empty result; otherwise each table's class is returned in
        // list order.
        int numTables = (aTables == null) ? 0 : aTables.size();
        List<Class> result = new ArrayList<>(numTables);
        for (int i = 0; i < numTables; i++)
            result.add(aTables.get(i).getTableClass());

        return result;
    }

    /**
     * Builds a sub-select Expression for identifying the specified ids and update counts.
     **/
    private static SubSelectExpression buildIdUpdateCountSubSelectExpression(WTCollection coll, boolean useColumnList) throws WTException, WTPropertyVetoException {

        CompoundQuerySpec comp = null;
        StatementSpec spec = null;
        QuerySpec classSpec;
        WTCollection subColl;

        // Builds one query per concrete class in coll. The first is kept alone, the second turns
        // it into a UNION of both, and later ones are added to that UNION, so three classes give a
        // three-part UNION.
        Iterator iter = coll.classIterator();
        while (iter.hasNext()) {

            Class objClass = (Class)iter.next();
            // false keeps descendants out, so each object falls only into the sub-collection of
            // its own class.
            subColl = coll.subCollection(objClass, false);
            classSpec = buildIdUpdateCountQuerySpec(objClass, subColl, useColumnList);
            if (spec == null) {

                spec = classSpec;
            } else if (spec instanceof QuerySpec) {

                comp = new CompoundQuerySpec();
                comp.setSetOperator(SetOperator.UNION);
                comp.addComponent(spec);
                comp.addComponent(classSpec);
                spec = comp;
            } else {

                comp.addComponent(classSpec);
            }
        }
        return new SubSelectExpression(spec);
    }

    /**
     * With a column list, the query only selects the array table's id and update count columns.
     * Otherwise it joins the class table (without descendants) to the array table and selects the
     * ids whose stored update count equals the row's value, so objects changed since they were
     * read drop out.
     */
    private static QuerySpec buildIdUpdateCountQuerySpec(Class objClass, WTCollection subcoll, boolean useColumnList) throws WTException, WTPropertyVetoException {

        QuerySpec query = new QuerySpec();
        // index stays -1 on the column-list path, where it is never used.
        int index = -1;
        if (useColumnList == false) {
            // The target class table is added explicitly so that its index
            // can be passed to the select and where clauses below.
            ClassTableExpression cte = new ClassTableExpression(objClass);
            cte.setDescendantsIncluded(false);

            index = query.appendFrom(cte);
        }

        // Filled in place by buildIdUpdateCountTableExpression in iteration order, and then used
        // for the IN condition below.
        long[] objectIds = new long[subcoll.size()];
        ArrayTableExpression table = buildIdUpdateCountTableExpression(subcoll, objectIds);

        int idxIdAlias = query.appendFrom(table);
        // The array table's alias in the FROM clause qualifies its id and update count columns.
        String from = query.getFromClause().getAliasAt(idxIdAlias);

        TableColumn idAlias = new TableColumn(from, OID_COLUMN_ALIAS);
        TableColumn updateCountAlias = new TableColumn(from, UPDATE_COUNT_COLUMN_ALIAS);

        if(useColumnList) {
            query.appendSelect(idAlias, true);
            query.appendSelect(updateCountAlias, true);
        }else{
            ClassAttribute idAttr = new ClassAttribute(objClass, "thePersistInfo.theObjectIdentifier.id");
            query.appendSelect(idAttr, new int[] {index}, true);
            CompositeWhereExpression conditions = new CompositeWhereExpression( LogicalOperator.AND);
            conditions.append(new SearchCondition(idAttr, "IN", new ArrayExpression(objectIds)));
            conditions.append(new SearchCondition(idAttr, "=", idAlias));
            conditions.append(new SearchCondition(new ClassAttribute(objClass, "thePersistInfo.updateCount"), "=", updateCountAlias));

        // All three conditions are bound to the class table at index.
        query.appendWhere(conditions, new int[] {index,index,index});
            
        }

        return query;
    }

    /**
     * Builds a table expression for specifying ids and update counts.
	 * 
	 * @param subColl
	 *            the WTCollection containing the objects to include.
     * @param objectIds array that will be populated with the object Ids from the WTCollection.
     **/
    private static ArrayTableExpression buildIdUpdateCountTableExpression(WTCollection subColl, long[] objectIds) throws WTException, WTPropertyVetoException {
        // One {id, updateCount} row per object in iteration order; when objectIds is given, the id
        // is also stored at the same position.
        ArrayTableExpression table = new ArrayTableExpression();
        Iterator iter = null;
        Persistable obj;

        Object[][] values = new Object[subColl.size()][];
        iter = subColl.persistableIterator();
        for(int i=0; iter.hasNext(); i++) {
            obj = (Persistable)iter.next();
            PersistInfo pi = obj.getPersistInfo();
            long idLong = pi.getObjectIdentifier().getId();
            if (objectIds != null)
				objectIds[i] = idLong;
            Long id = new Long(idLong);
            Long uc = new Long(pi.getUpdateCount());
            Object[] row = {id, uc};
            values[i] = row;
        }
        table.setValues(values);
        // The table is described either by the IdUpdateCountObjectList type or by the plain column
        // select list, as DBProperties selects.
        if(DBProperties.BATCH_SPEC_USE_TABLE_TYPE) {

            table.setType(IdUpdateCountObjectList.class);
        }else{
            table.setSelectList(ID_UPDATE_COUNT_SELECT_LIST);
            
        }

        return table;
    }

 
    /**
     * Builds a WhereExpression for the specified ID and update count.
     **/
    private static WhereExpression buildIdUpdateCountWhereExpression(Class cls, Persistable obj) throws WTException {


        // Gives (id = x AND updateCount = n) for the object's current persist info.
        CompositeWhereExpression wexp = new CompositeWhereExpression(LogicalOperator.AND);
        PersistInfo pi = obj.getPersistInfo();
        wexp.append(new SearchCondition(cls, "thePersistInfo.theObjectIdentifier.id", "=", pi.getObjectIdentifier().getId()));
        wexp.append(new SearchCondition(cls, "thePersistInfo.updateCount", "=", pi.getUpdateCount()));
        return wexp;
    }

    /**
       $NODOC Checks that every class attribute of the specified
       WhereExpression applies to the target class.
     **/
    private void validate(WhereExpression where) throws WTPropertyVetoException {
        // Each attribute's target class must be assignable from the target's table class. An
        // attribute declared on a superclass of the target passes, while one on a subclass or an
        // unrelated class is vetoed with message key "0".
        if (where != null)
        {
            Class targetClass;
            List attrs = where.getClassAttributes();
            if (attrs.size() > 0)
            {
                Iterator iter = attrs.iterator();
                ClassAttribute attr;
                while (iter.hasNext()) 
                {
                    attr = (ClassAttribute)iter.next();
                    targetClass = attr.getTargetClass();
                    if (!targetClass.isAssignableFrom(getTarget().getTableClass()))
                    {
                        throw new WTPropertyVetoException(RESOURCE, "0",
                                                          new Object[] {
                                                              attr.getTargetClass(),
                                                                  attr.getAttributeName(),
                                                                  getTarget().getTableClass()}, new PropertyChangeEvent(this, "where", this.where, where));
                    }
                }
            }
        }
    }
}
