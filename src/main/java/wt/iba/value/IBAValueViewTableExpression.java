/*
 * Builds a derived table that merges rows from several IBA value classes into one column layout,
 * for use in the FROM clause of a query. The sub-select is built lazily and cached: getExpression,
 * getBindParameter, pagingClone and _clone all call buildSubSelect first. It builds one branch per
 * value class, taken from valueDefinitionMap or, when that map is empty, from all seven classes in
 * VALUE_TYPE_MAP, and joins the branches with UNION ALL. The include flags, excludeDependent and
 * the definition map therefore take effect only if they are set before the first build.
 * Externalization writes a version, the superclass state and the two include flags, and reading
 * accepts the current format, an old flags-only format, or a superclass-driven format.
 */
package wt.iba.value;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import wt.fc.EvolvableHelper;
import wt.pds.AccessControllerProcessor;
import wt.pds.AttributeMapInfo;
import wt.pds.PDSObjectInput;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ColumnExpression;
import wt.query.CompositeWhereExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.KeywordExpression;
import wt.query.LogicalOperator;
import wt.query.PageableTableExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.WhereExpression;
import wt.util.ClassCache;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Reports AbstractContextualValue as its table class, while the rows actually come from the
 * concrete value classes through the generated sub-select.
 */
public class IBAValueViewTableExpression extends wt.query.AbstractSubSelectTableExpression implements wt.query.PageableTableExpression, Externalizable {
	/**
	 * Used as the class name in the InvalidClassException raised for an incompatible stream.
	 */
	private static final String CLASSNAME = wt.iba.value.IBAValueViewTableExpression.class.getName();

	/** determines whether or not to include {@link AbstractContextualValue.contextReference context} id; default to false */
	private boolean includeContextId  = false;
	
	/** determines whether or not to include definition id; default to false */
	private boolean includeDefinitionId  = false;

	static final long serialVersionUID = 1;
	/**
	 * Written as the first long by writeExternal and compared first by readVersion to select the
	 * current read path.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -4833231590436402915L;
	/**
	 * Marks a stream that holds only the two include flags, with no superclass state before them.
	 */
	protected static final long OLD_FORMAT_VERSION_UID = 3654366342570571750L;
	


	/**
	 * Type codes emitted as the constant "vt" column, so a consumer of the merged rows can tell
	 * which value class each row came from.
	 */
	public static final int BOOLEAN_VALUE       = 0;
	public static final int FLOAT_VALUE         = 1;
	public static final int INTEGER_VALUE       = 2;
	public static final int STRING_VALUE        = 3;
	public static final int TIMESTAMP_VALUE     = 4;
	public static final int UNIT_VALUE          = 5;
	public static final int URL_VALUE           = 6;

	/**
	 * Fixed column aliases give every union branch the same column names.
	 */
	public static final String ID_ALIAS                   = "idA2A2";
	public static final String HOLDER_ID_ALIAS            = "idA3A4";
	public static final String CONTEXT_ID_ALIAS           = "idA3A5";
	public static final String UPDATE_COUNT_ALIAS         = "updateCountA2";
	public static final String HIERARCHY_ID_ALIAS         = "hid";
	public static final String DEFINITION_ID_ALIAS        = "defId";
	public static final String VALUE_TYPE_ALIAS           = "vt";
	public static final String NUMBER_ALIAS               = "nv";
	public static final String NUMBER_PRECISION_ALIAS     = "np";
	public static final String STRING_ALIAS               = "sv";
	public static final String STRING2_ALIAS               = "sv2";
	public static final String TIMESTAMP_ALIAS            = "tv";
	/**
	 * Attribute paths on the value classes, used both as selected columns and in the definition
	 * and context filters.
	 */
	public static final String HOLDER_ID_NAME             = "theIBAHolderReference.key.id";
	public static final String CONTEXT_ID_NAME            = "contextReference.key.id";
	private static final String HIERARCHY_NAME            = "definitionReference.hierarchyID";  
	private static final String DEFINITION_ID_NAME        = "definitionReference.key.id";
	private static final String VALUE_NAME                = "value";  
	private static final String VALUE2_NAME                = "value2"; 
	private static final String DESCRIPTION_NAME          = "description";
	private static final String PRECISION_NAME            ="precision";
	/**
	 * Each set lists the value classes that supply a real column for one alias, and every other
	 * class gets a typed NULL. For example, IntegerValue is in NUMBER_SET but not
	 * NUMBER_PRECISION_SET, so its branch selects "value" as nv and NULL as np.
	 */
	private final static HashSet<String> NUMBER_SET = new HashSet<>();
	private final static HashSet<String> NUMBER_PRECISION_SET = new HashSet<>();
	private final static HashSet<String> STRING_SET = new HashSet<>();
	private final static HashSet<String> STRING2_SET = new HashSet<>();
	private final static HashSet<String> TIMESTAMP_SET = new HashSet<>();
    /**
     * Its keys are also the default class list when no definitions were appended. HashMap key
     * order is unspecified, so the order of union branches is not fixed.
     */
    private final static HashMap<String, Integer> VALUE_TYPE_MAP = new HashMap<String, Integer>();
    /**
     * Maps a value class name to the definition ids that restrict its branch. It is not written by
     * writeExternal, and after readExternal it is empty because the no-arg constructor runs the
     * initializer.
     */
    private transient HashMap<String, ArrayList<Long>> valueDefinitionMap = new HashMap<String, ArrayList<Long>>();
    /**
     * Not written by writeExternal, so a deserialized instance has this set to false.
     */
    private boolean excludeDependent = false;
    static {
        // Number columns cover boolean, float, integer and unit values. Precision applies only to
        // float and unit values, and the second string column covers string, unit and URL values.
        NUMBER_SET.add(BooleanValue.class.getName());
        NUMBER_SET.add(FloatValue.class.getName());
        NUMBER_SET.add(IntegerValue.class.getName());
        NUMBER_SET.add(UnitValue.class.getName());
        NUMBER_PRECISION_SET.add(FloatValue.class.getName());
        NUMBER_PRECISION_SET.add(UnitValue.class.getName());
        STRING_SET.add(StringValue.class.getName());
        STRING_SET.add(URLValue.class.getName());
        STRING2_SET.add(StringValue.class.getName());
        STRING2_SET.add(UnitValue.class.getName());
		STRING2_SET.add(URLValue.class.getName());		
        TIMESTAMP_SET.add(TimestampValue.class.getName());
        VALUE_TYPE_MAP.put(BooleanValue.class.getName(), new Integer(IBAValueViewTableExpression.BOOLEAN_VALUE));
        VALUE_TYPE_MAP.put(FloatValue.class.getName(), new Integer(IBAValueViewTableExpression.FLOAT_VALUE));
        VALUE_TYPE_MAP.put(IntegerValue.class.getName(), new Integer(IBAValueViewTableExpression.INTEGER_VALUE));
        VALUE_TYPE_MAP.put(StringValue.class.getName(), new Integer(IBAValueViewTableExpression.STRING_VALUE));
        VALUE_TYPE_MAP.put(TimestampValue.class.getName(), new Integer(IBAValueViewTableExpression.TIMESTAMP_VALUE));
        VALUE_TYPE_MAP.put(UnitValue.class.getName(), new Integer(IBAValueViewTableExpression.UNIT_VALUE));
        VALUE_TYPE_MAP.put(URLValue.class.getName(), new Integer(IBAValueViewTableExpression.URL_VALUE));
    }

    /**
     * Writes in the order version, superclass state, includeContextId, includeDefinitionId, which
     * readVersion_4833231590436402915L reads back in the same order.
     */
    public void writeExternal( ObjectOutput output ) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeBoolean(includeContextId);
        output.writeBoolean(includeDefinitionId);
    }

    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion(this, input, version, false, false);
    }

    /**
     * Any version other than the current one goes through readOldVersion. When the input is a
     * PDSObjectInput, a rewrite is then requested so the stored blob is saved again in the current
     * format.
     */
    protected boolean readVersion( wt.iba.value.IBAValueViewTableExpression newInstance, ObjectInput input, long version, boolean serializedForm, boolean superOnly ) throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
          return readVersion_4833231590436402915L(input, version, superOnly);
        }
        boolean rc = readOldVersion(input, version, serializedForm, superOnly);
        if (input instanceof PDSObjectInput) {
        	EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return rc;
    }

    private boolean readOldVersion( ObjectInput input, long version, boolean serializedForm, boolean superOnly ) throws IOException, ClassNotFoundException {
        boolean rc = true;
        // The old format holds only the two flags, so no superclass data is read.
        if (version == OLD_FORMAT_VERSION_UID) {
			includeContextId = input.readBoolean();
			includeDefinitionId = input.readBoolean();
        }
        else {
            // When called for this class's own record only, a version that is neither current nor
            // old cannot be handled here.
            if (superOnly) {
                throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
            }
            // Lets the superclass interpret the unknown version first. After that, unless the
            // stream is the serialized form or carries the one literal version below, this class's
            // own record follows with its own leading version.
            rc = super.readVersion(this, input, version, false, false);
            if (rc && !serializedForm) {
              if (version != -2789532848258054697L) {
                version = input.readLong();
                // superOnly=true makes the nested call read just this class's two flags and skip
                // the superclass state already consumed.
                readVersion(this, input, version, false, true);
              }
            }
        }
        return rc;
    }
    
	@Override
	public Class getTableClass() {
		return AbstractContextualValue.class;
	}

	 /**
	  * The sub-select must exist before the superclass can collect its bind parameters.
	  */
	 @Override
	public Object getBindParameter()
		throws WTException {
		buildSubSelect();
		return super.getBindParameter();
	}

	public boolean isIncludeContextId() {
		return this.includeContextId;
	}

	/**
	 * Takes effect only before the sub-select is built, because buildSubSelect returns early once
	 * a sub-select exists.
	 */
	public void setIncludeContextId(boolean includeContextId)
		throws WTPropertyVetoException {
		this.includeContextId = includeContextId;
	}
	
	public boolean isIncludeDefinitionId() {
		return this.includeDefinitionId;
	}

	/**
	 * Adds the "defId" column to every branch when set before the first build.
	 */
	public void setIncludeDefinitionId(boolean includeDefinitionId)
		throws WTPropertyVetoException {
		this.includeDefinitionId = includeDefinitionId;
	}

	/**
	 * Groups definition ids by value class name, and duplicates are kept. The key is later loaded
	 * as a class in buildValueSpec, so it must be a fully qualified value class name. Long.valueOf
	 * throws NumberFormatException for a non-numeric id. For example, appending "101" and "102"
	 * for StringValue yields [101, 102] and an IN filter on that branch.
	 */
	public void appendIBADefinition(String valueName, String definitionId) {
		ArrayList list = valueDefinitionMap.get(valueName);
		if (list == null) {
			list = new ArrayList();
			valueDefinitionMap.put(valueName, list);
		}
		list.add(Long.valueOf(definitionId));		
	}
	
	public IBAValueViewTableExpression() {
		// Enabled at construction, and the clones made by pagingClone and _clone get it the same
		// way.
		setAdvancedQueryEnabled(true);
	}
	
	/**
	 * Builds the sub-select lazily so the rendered SQL reflects the current flags and definitions.
	 */
	@Override
	public String getExpression(AttributeMapInfo symboltable, AccessControllerProcessor acp, String prefix, int index, boolean notql, boolean hasWhereClause, boolean hasOrderClause) throws WTException {
		buildSubSelect();
		return super.getExpression(symboltable, acp, prefix, index, notql, hasWhereClause, hasOrderClause);
	}

	/**
	 * Selects the object id of the value table at the given from index.
	 */
	@Override
	public void appendSnapshotSelectId(QuerySpec where, int tableCode) throws WTException {
		where.appendSelect(new ClassAttribute(getTableClass(), "thePersistInfo.theObjectIdentifier.id"), new int[] { tableCode }, false);
	}

	/**
	 * Selects the table class name as a constant, and tableCode is not used because the value
	 * needs no column.
	 */
	@Override
	public void appendSnapshotSelectName(QuerySpec where, int tableCode)
		throws WTException {
		where.appendSelect(new ConstantExpression(getTableClass().getName()), false);
	}

	@Override
	public PageableTableExpression pagingClone() throws WTException {
		// Building first means the clone receives a complete sub-select. The clone's own flags,
		// map and excludeDependent stay at their defaults, and because its sub-select is already
		// set it never rebuilds.
		buildSubSelect();
		IBAValueViewTableExpression clone = new IBAValueViewTableExpression();
		try {
			clone.setSubSelect(getSubSelect());
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return clone;
	}

    private boolean readVersion_4833231590436402915L( ObjectInput input, long version, boolean superOnly ) throws IOException, ClassNotFoundException {
        // superOnly is true when the superclass state was already read by readOldVersion.
        if (!superOnly) {
            super.readExternal(input);
        }
        includeContextId = input.readBoolean();
        includeDefinitionId = input.readBoolean();
        return true;
    }

    /**
     * ORs two tests on the context id, equality with 0 and the boolean form of SearchCondition on
     * the same attribute, both bound to tableCode.
     */
    public static WhereExpression buildExcludeDependentWhereExpression( Class classname, int tableCode ) throws WTException {
        int[] code = { tableCode };
        CompositeWhereExpression compExp = new CompositeWhereExpression(LogicalOperator.OR);
        compExp.append(new SearchCondition(classname, CONTEXT_ID_NAME, "=", 0L), code);
        compExp.append(new SearchCondition(classname, CONTEXT_ID_NAME, true), code);
        return compExp;
    }
    

    public boolean isExcludeDependent() {
        return excludeDependent;
    }

    public void setExcludeDependent( boolean exclude) {
    	this.excludeDependent = exclude;
    }

    /**
     * Same as pagingClone, apart from the return type.
     */
    public IBAValueViewTableExpression _clone() throws wt.util.WTException {
        buildSubSelect();
        IBAValueViewTableExpression clone = new IBAValueViewTableExpression();
        try {
            clone.setSubSelect(getSubSelect());
        }
        catch (wt.util.WTPropertyVetoException propertyVetoException) {
            throw new WTException(propertyVetoException);
        }
        return clone;
    }

    private void buildSubSelect() throws WTException {
        // Built only once, and later changes to flags or definitions do not affect an existing
        // sub-select.
        if (getSubSelect() == null) {
            try {
                StatementSpec statementSpec = null;                
                Set<String> classNames =  valueDefinitionMap.keySet();
                // With no appended definitions, every value class is queried without a definition
                // filter, because valueDefinitionMap.get returns null for each.
                if (classNames.isEmpty()) {
                	classNames = VALUE_TYPE_MAP.keySet();
                }
				for (String className : classNames) {
					ArrayList<Long> list = valueDefinitionMap.get(className);
					QuerySpec qs = buildValueSpec(className, list);
					if (statementSpec == null) {
						statementSpec = qs;
					}
					else {
                        // The first branch is kept as a plain QuerySpec, so a single class yields
                        // no compound at all. On the second branch it is wrapped in a UNION ALL
                        // compound, and later branches are added to that compound. For three
                        // classes A, B, C this gives UNION ALL(A, B) and then C is added.
                        if (statementSpec instanceof QuerySpec) {
                    		CompoundQuerySpec compoundQuerySpec = new CompoundQuerySpec();
                            compoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
                            compoundQuerySpec.addComponent(statementSpec);
                            statementSpec = compoundQuerySpec;
                        }
                        CompoundQuerySpec compoundQuerySpec = (CompoundQuerySpec)statementSpec;
                        compoundQuerySpec.addComponent(qs);
                    }
				}
                setSubSelect(statementSpec);                
            }
			catch (ClassNotFoundException e) {
				throw new WTException(e);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
        }
    }

	/**
	 * Builds one union branch. Since UNION ALL matches columns by position, every branch selects
	 * the same order: id, updateCount, hid, optional defId, holderId, optional contextId, vt, nv,
	 * np, sv, sv2, tv. The optional columns come from instance-wide flags, so all branches agree.
	 */
	private QuerySpec buildValueSpec(String className, ArrayList<Long> definitionList)
		throws WTException, WTPropertyVetoException, ClassNotFoundException {
		QuerySpec querySpec = new QuerySpec();
		Class clas = ClassCache.getClass(className);
		ClassTableExpression cte = new ClassTableExpression(clas);
		// Restricts the branch to the exact class's table, so rows of subclasses are not pulled
		// in.
		cte.setDescendantsIncluded(false);
		int[] code = { querySpec.appendFrom(cte) };
		ClassAttribute id = new ClassAttribute(clas, "thePersistInfo.theObjectIdentifier.id");
		id.setColumnAlias(ID_ALIAS);
		querySpec.appendSelect(id, code, true);
		ClassAttribute updateCount = new ClassAttribute(clas, "thePersistInfo.updateCount");
		updateCount.setColumnAlias(UPDATE_COUNT_ALIAS);
		querySpec.appendSelect(updateCount, code, true);
		ClassAttribute hid = new ClassAttribute(clas, HIERARCHY_NAME);
		hid.setColumnAlias(HIERARCHY_ID_ALIAS);
		querySpec.appendSelect(hid, code, true);
		if (includeDefinitionId) {
			ClassAttribute defId = new ClassAttribute(clas, DEFINITION_ID_NAME);
			defId.setColumnAlias(DEFINITION_ID_ALIAS);
			querySpec.appendSelect(defId, code, true);
		}
		ClassAttribute holderId = new ClassAttribute(clas, HOLDER_ID_NAME);
		holderId.setColumnAlias(HOLDER_ID_ALIAS);
		querySpec.appendSelect(holderId, code, true);
		if (includeContextId) {
			ClassAttribute contextId = new ClassAttribute(clas, CONTEXT_ID_NAME);
			contextId.setColumnAlias(CONTEXT_ID_ALIAS);
			querySpec.appendSelect(contextId, code, true);
		}
		ConstantExpression constType = new ConstantExpression((Integer) VALUE_TYPE_MAP.get(className));
		constType.setColumnAlias(VALUE_TYPE_ALIAS);
		// The constant has no from index because it is not bound to the table.
		querySpec.appendSelect(constType, true);
		appendValueColumn(clas, querySpec, NUMBER_SET, NUMBER_ALIAS, code, Number.class);
		appendValueColumn(clas, querySpec, NUMBER_PRECISION_SET, NUMBER_PRECISION_ALIAS, code, Number.class);
		appendValueColumn(clas, querySpec, STRING_SET, STRING_ALIAS, code, String.class);
		appendValueColumn(clas, querySpec, STRING2_SET, STRING2_ALIAS, code, String.class);
		appendValueColumn(clas, querySpec, TIMESTAMP_SET, TIMESTAMP_ALIAS, code, Timestamp.class);
		// A list exists only after appendIBADefinition added an id to it, so it is never empty.
		// One id uses "=", several use IN.
		if (definitionList != null) {
			ClassAttribute defdn = new ClassAttribute(clas, DEFINITION_ID_NAME);
			SearchCondition defid = null;
			int size = definitionList.size();
			if (size == 1) {
				defid = new SearchCondition(defdn, SearchCondition.EQUAL, new ConstantExpression(definitionList.get(0)));
			}
			else {
				defid = new SearchCondition(defdn, SearchCondition.IN, new ArrayExpression(definitionList.toArray(new Long[size])));
			}
			querySpec.appendWhere(defid, code);
		}
		if (excludeDependent) {
			// AND is needed only when the definition filter already added a condition, and
			// otherwise the exclude-dependent expression becomes the first condition.
			if (querySpec.getConditionCount() > 0)
				querySpec.appendAnd();
			WhereExpression whereExpression = buildExcludeDependentWhereExpression(clas, code[0]);
			querySpec.appendWhere(whereExpression, whereExpression.getFromIndicies());
		}
		return querySpec;
	}

	/**
	 * Appends the value column for the given alias, or a typed NULL when the value class has no such column.
	 */
	private void appendValueColumn(Class clas, QuerySpec querySpec, Set<String> valueSet, String columnAlias, int[] code, Class excludeType)
		throws WTException, WTPropertyVetoException {
    	ColumnExpression ce;
        // Picks the source attribute: "precision" for np, "value" for other aliases, and for sv2
        // "value2" on StringValue, the hierarchy id on UnitValue, and "description" otherwise,
        // which here is URLValue. A UnitValue branch thus gets nv=value, np=precision, sv=NULL,
        // sv2=hierarchy id, tv=NULL.
        if (valueSet.contains(clas.getName())) {
        	String valueName = "value";
        	if(columnAlias.equals(NUMBER_PRECISION_ALIAS)) {
        		valueName = "precision";
        	} else {
        		if(columnAlias.equals(STRING2_ALIAS)) {
        			if ( StringValue.class.getName().equals(clas.getName()) ) {
        				valueName = "value2";
        			} else if ( UnitValue.class.getName().equals(clas.getName()) ) {
        				valueName = "definitionReference.hierarchyID";
        			} else {
        				valueName = DESCRIPTION_NAME;
        			}
        		}
        	}
        	ce = new ClassAttribute(clas, valueName);
        }
        else {
        	// A NULL typed as excludeType keeps the column type compatible with the branches that
        	// supply a real value.
        	ce = KeywordExpression.newKeywordExpression(KeywordExpression.NULL, excludeType);
            // The keyword is not tied to the table, so it is appended without a from index.
            code = null;
        }
        ce.setColumnAlias(columnAlias);
        if (code == null) {
            querySpec.appendSelect(ce, true);
        }
        else {
            querySpec.appendSelect(ce, code, true);
        }
	}
	
    /**
     * Does not build the sub-select. Before the first build it prints "IBAValueSubSelect(null)".
     */
    public String toString() {
        IBAValueViewTableExpression iBAValueViewTableExpression = this;
        String string;
        if (iBAValueViewTableExpression.getSubSelect() == null) {
            string = "IBAValueSubSelect" + "(null)";
        }
        else {
            string = super.toString();
        }
        return string;
    }

}
