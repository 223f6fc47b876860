/*
 * Wraps another config spec and binds it to a workspace and that workspace's checkpoint baseline,
 * filtering query results before the wrapped spec processes them. Unless the wrapped spec's own
 * baseline is that checkpoint, shared working copies are kept only when the checkpoint contains
 * them. Two sets on each instance cache which working copies were already looked up and which
 * belong to the checkpoint, and these sets grow across process calls. Externalization writes a
 * version number and then the checkpoint, the wrapped spec and the workspace. Reading accepts the
 * current version and one older version with the same layout, and leaves both caches empty.
 */
package wt.epm.workspaces;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import wt.epm.EPMDocConfigSpec;
import wt.epm.query.Query;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.introspection.PropertyDisplayName;
import wt.introspection.introspectionResource;
import wt.part.WTPartBaselineConfigSpec;
import wt.part.WTPartConfigSpec;
import wt.pds.PDSObjectInput;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baseline;
import wt.vc.config.BaselineConfigSpec;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class WorkspaceConfigSpec implements ConfigSpec, Externalizable
{
    private static final String RESOURCE    = "wt.epm.workspaces.workspacesResource";
    private static final String CLASSNAME   = WorkspaceConfigSpec.class.getName();
    
    private EPMWorkspace		workspace;
    private ConfigSpec          configSpec;
    private EPMCheckpoint       checkpoint;
    static final long serialVersionUID = 1;
    /**
     * Written first by writeExternal, and compared against the stream's first long when reading.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -467641781463428898L;
    protected static final long OLD_FORMAT_VERSION_UID = 8470376773332004624L;

    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

    /**
     * Identifiers of the working copies that the checkpoint contains, built from baseline-member
     * rows. process keeps a working copy only if it is in this set.
     */
    private WTSet workspaceWorkingCopies;
    /**
     * Every shared working copy already sent to the membership query, whether found or not, so
     * each one is queried at most once per instance.
     */
    private WTSet workingCopies;

    private static EPMLogger logger = EPMLogger.getLogger("wt.epm.workspaces.WorkspaceConfigSpec");

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The field order must match both read paths: checkpoint, configSpec, workspace.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        output.writeObject(checkpoint);
        output.writeObject(configSpec);
        output.writeObject(workspace);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong();

        readVersion(this, input, version, false, false);
    }

    /**
     * The current version is read directly. Anything else goes to the old-format reader, which
     * either reads the same three fields or throws. When an old-format object comes from a
     * PDSObjectInput, a rewrite of the stored blob is requested so it is saved again in the
     * current form.
     */
    protected boolean readVersion(WorkspaceConfigSpec obj, ObjectInput input, long version, boolean readSuper, boolean useFieldGetSet)
        throws IOException, ClassNotFoundException
    {
        boolean needRecalculation = true;
        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion_467641781463428898L(input, version, useFieldGetSet);
        }
        needRecalculation = readOldVersion(input, version, readSuper, useFieldGetSet);
        if (input instanceof PDSObjectInput)
        {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return needRecalculation;
    }

    private boolean readOldVersion(ObjectInput input, long version, boolean readSuper, boolean useFieldGetSet)
        throws IOException, ClassNotFoundException
    {
        boolean needRecalculation = true;
        if (version == OLD_FORMAT_VERSION_UID) {
          checkpoint = (EPMCheckpoint)input.readObject();
          configSpec = (ConfigSpec)input.readObject();
          workspace = (EPMWorkspace)input.readObject();
          return needRecalculation;
        }
        // The message reports both the stream's version and the local one.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    public EPMWorkspace getWorkspace()
    {
        return workspace;
    }

    public ConfigSpec getConfigSpec()
    {
        return configSpec;
    }

    public void setConfigSpec(ConfigSpec configSpec)
        throws WTPropertyVetoException
    {
        // A null value is vetoed before assignment, so the field keeps its previous spec.
        configSpecValidate(configSpec);
        this.configSpec = configSpec;
    }

    private void configSpecValidate(ConfigSpec configSpec)
        throws WTPropertyVetoException
    {
        if(configSpec == null)
        {
            Object[] args = {new PropertyDisplayName(CLASSNAME, "configSpec")};
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                               introspectionResource.REQUIRED_ATTRIBUTE, args, new PropertyChangeEvent(this, "configSpec", this.configSpec, configSpec));
        }
    }

    /**
     * Both arguments are required. The checkpoint is looked up once here from the workspace, and
     * this checkpoint is the baseline that the membership query and sameBaseline compare against.
     */
    public WorkspaceConfigSpec(EPMWorkspace workspace, ConfigSpec configSpec)
        throws WTException
    {
        if(workspace == null)
        {
            Object[] args = {"workspace"};
            throw new WTException(EPMRESOURCE, EPMResource.NULL_ARGUMENT, args);
        }
        if(configSpec == null)
        {
            Object[] args = {"configSpec"};
            throw new WTException(EPMRESOURCE, EPMResource.NULL_ARGUMENT, args);
        }

        this.workspace = workspace;
        this.configSpec = configSpec;
        this.checkpoint = EPMBaselineHelper.service.getAssociatedCheckpoint(workspace);


        this.workspaceWorkingCopies = new WTHashSet();
        this.workingCopies = new WTHashSet();
    }

    /**
     * Used before readExternal fills the three fields. The caches are created here because they
     * are never serialized.
     */
    public WorkspaceConfigSpec()
    {
        this.workspaceWorkingCopies = new WTHashSet();
        this.workingCopies = new WTHashSet();
    }

    public QuerySpec appendSearchCriteria(QuerySpec qs)
        throws WTException, QueryException
    {
		// Filtering happens only in process, so the wrapped spec's criteria pass through
		// unchanged.
		return configSpec.appendSearchCriteria(qs);
	}

    /**
     * Example: a result holding an original A, a shared working copy B that is in the checkpoint,
     * and a working copy C that is not. A and B are kept and C is dropped before the wrapped spec
     * sees them. When sameBaseline is true, the result goes to the wrapped spec unfiltered.
     */
    public QueryResult process(QueryResult qr)
        throws WTException
    {
        logger.debug("process -  in: " + EPMLogHelper.toString(qr.getObjectVectorIfc().getVector()));
        if(!sameBaseline())
		{
			processWorkingCopies(qr);

			Vector v = new Vector();
			Object obj;
			// Needed because processWorkingCopies read the result to its end.
			qr.reset();
            while(qr.hasMoreElements())
			{
				obj = qr.nextElement();
				if(obj instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable)obj))
				{
                    if(workspaceWorkingCopies.contains(obj))
                    {
						v.add(obj);
					}
				}
				else
				{
					v.add(obj);
				}
			}

			ObjectVector ovi = new ObjectVector(v);
            qr = new QueryResult(ovi);
		}
        logger.debug("process - out: " + EPMLogHelper.toString(qr.getObjectVectorIfc().getVector()));
        // The wrapped spec makes the final selection on the filtered result.
        return configSpec.process(qr);
    }

    private boolean readVersion_467641781463428898L(ObjectInput input, long version, boolean useFieldGetSet)
        throws IOException, ClassNotFoundException
    {
        this.checkpoint = (EPMCheckpoint)input.readObject();
        this.configSpec = (ConfigSpec)input.readObject();
        this.workspace = (EPMWorkspace)input.readObject();

        return true;
    }

    public Object getRelationalConfigSpec()
    throws WTException
    {
        return null;
    }
   
    /**
     * Comparing by object identifier makes equality depend on class and id rather than on which
     * in-memory instance was loaded.
     */
    private Object getKey(Persistable persistable) throws WTException
    {
        return PersistenceHelper.getObjectIdentifier(persistable);
    }

    /**
     * Collects shared, non-private working copies that have not been seen before, and only these
     * are sent to the membership query. All of them are cached in workingCopies whether or not the
     * checkpoint contains them, so a repeated process call issues no new query for them.
     */
    private void processWorkingCopies(QueryResult qr)
		throws WTException
	{
            qr.reset();
            WTCollection foundCheckedOutObjects = new WTHashSet(qr.size());
            while(qr.hasMoreElements())
            {
                Object obj = qr.nextElement();
                if(obj instanceof Workable
                    && WorkInProgressHelper.isWorkingCopy((Workable)obj)
                    && !WorkInProgressHelper.isPrivateWorkingCopy((Workable)obj)
                    && !workingCopies.contains(obj))
                {
                    foundCheckedOutObjects.add(obj);
                }
            }
        
            if(foundCheckedOutObjects.size() > 0)
            {        
		workingCopies.addAll(foundCheckedOutObjects);
                WTCollection workspaceWorkingCopiesList = getWorkspaceMembers(foundCheckedOutObjects);
                workspaceWorkingCopies.addAll(workspaceWorkingCopiesList);
                logger.debug("processWorkingCopies - workingCopies cache: " + EPMLogHelper.toString(workingCopies));
                logger.debug("processWorkingCopies - workspaceWorkingCopies cache: " + EPMLogHelper.toString(workspaceWorkingCopies));
            }        
    }
    
    /**
     * Returns identifiers of the given objects that are members of the checkpoint baseline. Each
     * row's class name and id are rebuilt into an ObjectIdentifier, and an unknown class name
     * becomes a WTException.
     */
    private WTCollection getWorkspaceMembers(WTCollection checkedOutObjects)
        throws WTException
    {
        ObjectIdentifier baselineOid = PersistenceHelper.getObjectIdentifier(checkpoint);
		long[] ids = EPMQueryHelper.extractIds(checkedOutObjects);
        
        Query query = new Query("SELECT bm.bclass, bm.bid FROM wt.vc.baseline.BaselineMember no descendants bm WHERE bm.aid=:baselineId AND bm.bid IN (:workingCopies)");
        query.setParam("baselineId", new Long(baselineOid.getId()));
        query.setParam("workingCopies", new Object[]{ids});
		
        List result = query.executeList();
        
        WTCollection workspaceCheckedOutObjects = new WTArrayList();
        for(Iterator iter = result.iterator(); iter.hasNext();)
        {
            Object[] row = (Object[])iter.next();
            
            String className = (String)row[0];
            Number id = (Number)row[1];

            Class clazz;
            try
            {
                clazz = Class.forName(className);
            }
            catch(ClassNotFoundException e)
            {
                throw new WTException(e);
            }
            workspaceCheckedOutObjects.add(ObjectIdentifier.newObjectIdentifier(clazz, id.longValue()));
        }
        
		return workspaceCheckedOutObjects;
	}
    
    /**
     * Extracts a baseline from the wrapped spec by its type: an EPMDocConfigSpec's active spec
     * when that is a BaselineConfigSpec, a WTPartConfigSpec's baseline spec, or the spec itself
     * when it is a WTPartBaselineConfigSpec or a BaselineConfigSpec. Any other case yields no
     * baseline, and the method returns false.
     */
    private boolean sameBaseline()
		throws WTException
	{
        boolean bSame = false;
		Baseline baseline = null;
		if(configSpec instanceof EPMDocConfigSpec)
		{
            EPMDocConfigSpec edcs = (EPMDocConfigSpec)configSpec;
			ConfigSpec spec = edcs.getActive();

			if(spec instanceof BaselineConfigSpec)
			{
				BaselineConfigSpec bcs = (BaselineConfigSpec)spec;
				baseline = bcs.getBaseline();
			}
		}
		else if(configSpec instanceof WTPartConfigSpec)
		{
			WTPartConfigSpec search = (WTPartConfigSpec)configSpec;
			WTPartBaselineConfigSpec wpbcs = search.getBaseline();
			baseline = (wpbcs == null ? null : wpbcs.getBaseline());
		}
		else if(configSpec instanceof WTPartBaselineConfigSpec)
		{
			baseline = ((WTPartBaselineConfigSpec)configSpec).getBaseline();
		}
		else if(configSpec instanceof BaselineConfigSpec)
		{
			baseline = ((BaselineConfigSpec)configSpec).getBaseline();
		}
        
		if(baseline != null)
		{
            bSame = getKey(baseline).equals(getKey(checkpoint));
		}
		return bSame;
    }
}
