package wt.inf.container;

import java.io.IOException;
import java.util.Iterator;

import wt.pds.StatementSpec;
import wt.query.CompositeWhereExpression;
import wt.query.CompoundQuerySpec;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.TableExpression;
import wt.query.WhereClause;
import wt.query.WhereExpression;
import wt.util.WTPropertyVetoException;

/**
 * Where condition that limits the from-class entry at fromIndex to objects held in the containers
 * described by containerSpec, optionally negated. It is externalized by hand so that stored copies
 * carry a version id.
 */
public final
class ContainerSpecWhereCondition implements wt.pds.WhereCondition,
    java.io.Externalizable {
    /**
     * The resource for this class.
     */
    private final static String RESOURCE = "wt.inf.container.containerResource";
    private final static String CLASSNAME = ContainerSpecWhereCondition.class.getName();

    private ContainerSpec containerSpec;
    private int fromIndex;
    private boolean negate;

    static final long serialVersionUID = 1l;
    public static final long EXTERNALIZATION_VERSION_UID = 4499208277212942519l;
    //Old serialVersionUIDs
    protected final static long OLD_FORMAT_VERSION_UID = -5779219693260354550l;

    /**
     * This method supports the custom serialization protocol. It is called by an ObjectOutput
     * instance, passing itself as a parameter.
     *
     * @param output The ObjectOutput instance which is streaming the output.
     * @exception IOException If thrown by any of the output methods.
     * @see #readExternal
     */
    public void writeExternal(java.io.ObjectOutput output)
        throws java.io.IOException {
        // The version id goes first because readVersion picks the reader from it. The three fields
        // after it must keep this order, since both readers read them back in the same order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        output.writeObject(containerSpec);
        output.writeInt(fromIndex);
        output.writeBoolean(negate);
    }

    /**
     * This method supports the custom serialization protocol. It is called by an ObjectInput
     * instance, passing itself as a parameter.
     *
     * @param input The ObjectInput instance which is streaming the input.
     * @exception IOException If thrown by any of the input methods.
     * @exception ClassNotFoundException If there is difficulty instantiating and initializing one
     *   of the streamed objects.
     * @see #writeExternal
     */
    public void readExternal(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    /**
     * A stream written with the current id is read directly. Any other id goes to readOldVersion,
     * and when the input is a PDSObjectInput the stored blob is also flagged to be rewritten in
     * the current format.
     */
    protected boolean readVersion(ContainerSpecWhereCondition $this, java.io.ObjectInput input, long serialVersionUID, boolean strict, boolean skipCount)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion4499208277212942519l(input, serialVersionUID, skipCount);
        } else {
            boolean result = readOldVersion(input, serialVersionUID, strict, skipCount);
            if(input instanceof wt.pds.PDSObjectInput) {
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return result;
        }
    }
    private boolean readOldVersion(java.io.ObjectInput input, long serialVersionUID, boolean strict, boolean skipCount)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        boolean result = true;
        // The old format holds the same three fields in the same order. Any id other than the two
        // known ones fails with InvalidClassException.
        if (serialVersionUID == OLD_FORMAT_VERSION_UID) {
            this.containerSpec = (ContainerSpec) input.readObject();
            this.fromIndex = input.readInt();
            this.negate = input.readBoolean();
        }
        else {
            throw new java.io.InvalidClassException(
                CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersionUID +
                " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

        return result;
    }
    public ContainerSpec getContainerSpec()  {
        return containerSpec;
    }

    public void setContainerSpec(ContainerSpec containerSpec)
                          throws WTPropertyVetoException {
        this.containerSpec = containerSpec;
    }

    public int getFromIndex()  {
        return fromIndex;
    }

    public void setFromIndex(int fromIndex)
                      throws WTPropertyVetoException {
        this.fromIndex = fromIndex;
    }

    public boolean isNegate()  {
        return negate;
    }

    public void setNegate(boolean negate)
                   throws WTPropertyVetoException {
        this.negate = negate;
    }

    public  ContainerSpecWhereCondition() {
        this.fromIndex = 0;
    }


    public  ContainerSpecWhereCondition(ContainerSpec containerSpec, int fromIndex, boolean negate)
                         throws wt.util.WTException {
        super();

        try {
            setContainerSpec(containerSpec);
            setFromIndex(fromIndex);
            setNegate(negate);
        } catch (WTPropertyVetoException e) {
            throw new WTContainerException(e);
        }
    }


    /**
     * This condition needs no outer joins.
     */
    public int [] getOuterJoinFromIndicies() {
        return null;
    }


    public WhereExpression getExpression(java.util.Vector fromClassList)
                                  throws wt.util.WTException {
        // fromIndex must be a valid position in fromClassList, and that entry must be a
        // TableExpression; otherwise the lookup or the cast throws.
        Class clazz = (Class) ((TableExpression) fromClassList.get(fromIndex)).getTableClass();

        // A class that is not WTContained gets no condition, and null is returned.
        if (WTContained.class.isAssignableFrom(clazz)) {
            SearchCondition sc = (SearchCondition) WTContainerHelper.getWhereContainerIn(containerSpec, new Class[] {clazz}, negate);

            // Point the container condition at the outer from entry before any branch returns it.
            sc.setFromIndicies(new int[] {fromIndex}, 0);

            // The cast assumes the container condition compares against a sub-select.
            SubSelectExpression sse = (SubSelectExpression) sc.getRightHandSide();

            StatementSpec ss = sse.getSubSelect();

            if (ss instanceof CompoundQuerySpec) {
                // With more than one component query the restrictions of all components are
                // joined with OR. If any component query spec has no restriction, the
                // container condition itself is used instead.
                CompoundQuerySpec cqs = (CompoundQuerySpec) ss;

                // With a single component, the container condition is returned as built, since it
                // already carries the negation.
                if (cqs.getAllComponentQuerySpecs().size() > 1) {
                    // This stays true only while every component has a first where expression. The
                    // first component without one ends the loop.
                    boolean noRestriction = true;

                    CompositeWhereExpression expr = new CompositeWhereExpression(LogicalOperator.OR);
                    Iterator iter = cqs.getAllComponentQuerySpecs().iterator();
                    while (iter.hasNext()) {
                        QuerySpec compQS = (QuerySpec) iter.next();
                        WhereClause whereClause = compQS.getWhereClause();
                        // Only the first where expression of each component is taken.
                        if (whereClause != null && whereClause.getWhereExpression(0) != null) {
                            expr.append(whereClause.getWhereExpression(0));
                        }
                        else {
                            noRestriction = false;
                            break;
                        }
                    }

                    if (!noRestriction) {
                        WhereExpression where = (WhereExpression) sc;
                        where.setFromIndicies(new int[] {fromIndex}, 0);
                        return where;
                    }
                    else {
                        return negate
                            ? new wt.query.NegatedExpression(expr)
                            : (WhereExpression) expr;
                    }
                }
                else {
                    return (WhereExpression) sc;
                }
            }
            else {
                QuerySpec qs = (QuerySpec) ss;
				WhereExpression where = null;
                WhereClause whereClause = qs.getWhereClause();
                if (whereClause == null || whereClause.getWhereExpression(0) == null) {
                    // No restriction in the sub-select; use the container condition itself.
                    where = (WhereExpression) sc;
                    where.setFromIndicies(new int[] {fromIndex}, 0);
                    return where;
                }
                else {
                    // expression from the query spec.  fix the from index to point to left.
                    where = whereClause.getWhereExpression(0);
                    where.setFromIndicies(new int[] {fromIndex}, 0);
                    return negate
                        ? new wt.query.NegatedExpression(where)
                        : (WhereExpression) where;
                }
            }
        }

        return null;
    }

    private boolean readVersion4499208277212942519l(java.io.ObjectInput input, long serialVersionUID, boolean skipCount)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        this.containerSpec = (ContainerSpec) input.readObject();
        this.fromIndex = input.readInt();
        this.negate = input.readBoolean();
        return true;
    }
}
