/*
 * Wraps a family table in the upload cache and keeps the cache-side state around it: its member
 * documents (one of which may be the top generic) and three name-keyed maps of child cache objects
 * for columns, parameter definitions and feature definitions. Each create method builds a new
 * persistent object, wraps it in the matching nested class, registers it through cacheObject and
 * then indexes it by name. releaseChildObject and release keep those maps in step with the
 * parent's own child handling. Removing the last member marks the table for deletion. Otherwise a
 * checkpoint query decides whether the table should be flagged for removal from the workspace.
 */
package wt.epm.upload;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableAttribute;
import wt.epm.familytable.EPMFamilyTableColumn;
import wt.epm.familytable.EPMFamilyTableFeature;
import wt.epm.familytable.EPMFamilyTableMember;
import wt.epm.familytable.EPMFamilyTableParameter;
import wt.epm.familytable.EPMFamilyTableReference;
import wt.epm.familytable.EPMFeatureDefinition;
import wt.epm.familytable.EPMParameterDefinition;
import wt.epm.query.Query;
import wt.epm.workspaces.EPMCheckpoint;
import wt.fc.ObjectReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;

/**
 * All collection fields are created lazily and stay null until their first add, so every getter
 * and dump step checks for null rather than assuming an empty collection.
 */
public class CacheFamilyTable extends CacheObject
        implements Cache.Iterated
{


        /**
         * The family table is handed to CacheObject, and getFamilyTable later casts
         * getPersistableObject back to EPMFamilyTable.
         */
        public CacheFamilyTable(Cache cache, EPMFamilyTable epmFamilyTable)
        throws WTException
        {
                super(cache, epmFamilyTable);
        }




        public EPMFamilyTable getFamilyTable()
        {
                return (EPMFamilyTable)getPersistableObject();
        }




        /**
         * Returns null when the family table has no master reference, so callers must check for
         * null before using the id.
         */
        public CacheId getMasterCacheId()
        throws WTException
        {
                CacheId masterId = null;
                // The master is read from the reference alone, without fetching the master object
                // itself.
                ObjectReference master = getFamilyTable().getFamilyTableMasterReference();
                if (master != null)
                {
                        masterId = CacheId.create(master);
                }
                return (masterId);
        }

        



        /**
         * Asks WorkInProgressHelper whether the wrapped family table is a working copy, so only
         * the working copy reports true.
         */
        public boolean isCheckedOut()
        throws WTException
        {
                EPMFamilyTable epmFamilyTable = (EPMFamilyTable)getPersistableObject();
                boolean checked_out = WorkInProgressHelper.isWorkingCopy(epmFamilyTable);
        
                return (checked_out);
        }




        /**
         * Removes the child object from its collection
         */
        public void releaseChildObject(CacheObject childObject)
        throws WTException
        {
                // Each nested child type has its own name map; a child of any other type touches
                // no map but still reaches super.releaseChildObject below.
                if (childObject instanceof CacheFamilyTableColumn)
                {
                        removeValueFromMap(columnsByName, childObject);
                }
                else if (childObject instanceof CacheParameterDefinition)
                {
                        removeValueFromMap(parameterDefsByName, childObject);
                }
                else if (childObject instanceof CacheFeatureDefinition)
                {
                        removeValueFromMap(featureDefsByName, childObject);
                }
                // The map entry is dropped before the parent releases the child, so a name lookup
                // never returns a child the parent has already released.
                super.releaseChildObject(childObject);
        }



        
        /**
         * Releases this CacheObject.
         */
        public void release()
        throws WTException
        {
                // The parent is released first, then the three maps; releaseMap may receive null
                // for a map that was never created.
                super.release();
                releaseMap(columnsByName);
                releaseMap(parameterDefsByName);
                releaseMap(featureDefsByName);
        }

        



        //
        // Members
        // 

        private CacheDocument topGeneric = null;
        /**
         * Holds CacheDocument members in a HashSet, so a duplicate is decided by equals; stays
         * null until the first addMember.
         */
        private Set members = null;


        
        public Set getMembers()
        {
                return (members);
        }




        /**
         * A null member returns false and changes nothing. The result is Set.add, so re-adding an
         * existing member returns false.
         */
        protected boolean addMember(CacheDocument member)
        {
                boolean added = false;
                if (member != null)
                {
                        EPMDocument memberDoc = member.getDocument();
                        // Any top-generic member replaces the previous topGeneric, even when the
                        // set already holds it and add returns false.
                        if (memberDoc.isTopGeneric() == true)
                        {
                                topGeneric = member;
                        }

                        if (members == null)
                        {
                                members = new HashSet();
                        }

                        added = members.add(member);
                }
                return (added);
        }




        protected boolean removeMember(CacheDocument member)
        throws WTException
        {
                boolean removed = false;
                // Returns false at once when there is no member to remove or no member was ever
                // added.
                if ( (member == null) ||
                     (members == null) )
                {
                        return (removed);
                }

                // topGeneric is cleared whenever it equals the member, even if the member was not
                // in the set.
                if ( (topGeneric != null) &&
                     (topGeneric.equals(member)) )
                {
                        topGeneric = null;
                }

                removed = members.remove(member);
                // An empty set after removal marks the whole table for deletion; a set that was
                // already empty is marked again.
                if (members.isEmpty())
                {
                        markForDeletion();
                }
                else
                {
                        // Collects the persistent documents of the remaining members to bind as
                        // the docIds parameter of the checkpoint query.
                        WTCollection memberObjs = new WTArrayList();
                        Iterator iter = members.iterator();
                        while (iter.hasNext())
                        {
                                CacheObject cachedMember = (CacheObject)iter.next();
                                EPMDocument memberDoc = (EPMDocument)cachedMember.getPersistableObject();

                                memberObjs.add(memberDoc);
                        }
                        // Find the remaining members that are in the workspace checkpoint
                        EPMCheckpoint cp = getCache().getWorkspace().getCheckpoint();
                        // Joins each remaining document to BaselineMember rows whose aid is the
                        // workspace checkpoint and whose bid is the document id, so only remaining
                        // members recorded in that checkpoint come back.
                        Query q = new Query(
                                " select d " +
                                " from wt.epm.EPMDocument d, wt.vc.baseline.BaselineMember bm " +
                                " where d.id = bm.bid" +
                                " and bm.aid = :cpId" +
                                " and d.id in (:docIds) ");
                        // The checkpoint and the member collection are bound by name to :cpId and
                        // :docIds before the query runs.
                        q.setParam("cpId", cp);
                        q.setParam("docIds", memberObjs);

                        // If none of the remaining members belongs to the workspace checkpoint,
                        // STATUS_REMOVE_FROM_WORKSPACE is set on this family table.
                        Collection vmems = q.executeList("d");
                        // For example, if B and C remain and neither has a baseline row for the
                        // checkpoint, the list is empty and the table gets
                        // STATUS_REMOVE_FROM_WORKSPACE; if either is found, the status is left
                        // unchanged.
                        if (vmems.size() <= 0)
                        {
                                setStatus(CacheDocument.STATUS_REMOVE_FROM_WORKSPACE);
                        }
                }
                // Tracing happens only when EPMUpload.tracer is set; member is known to be
                // non-null here because of the early return.
                if (EPMUpload.tracer != null)
                {
                        EPMUpload.tracer.log("removeMember: ft=" + getFamilyTable().getName() + 
                                ", mem=" + member.getDocument().getCADName());
                }

                return (removed);
        }




        /**
         * Null when no top-generic member was added or the top generic was later removed.
         */
        public CacheDocument getTopGeneric()
        {
                return (topGeneric);
        }




        //
        // EPMFamilyTableColumn methods
        // 

        public class CacheFamilyTableColumn extends CacheObject
        {

                /**
                 * A column child whose owner is given explicitly; the factory methods below pass
                 * this family table as the owner.
                 */
                public CacheFamilyTableColumn(CacheObjectOwner owner, EPMFamilyTableColumn column)
                throws WTException
                {
                        super(owner, column);
                }
        

                public EPMFamilyTableColumn getFamilyTableColumn()
                {
                        return ((EPMFamilyTableColumn)getPersistableObject());
                }


        
                /**
                 * The column name is both the display name and the key in columnsByName.
                 */
                protected String getDisplayName()
                {
                        return (getFamilyTableColumn().getName());
                }
                
                

                /**
                 * The detail line repeats the indent twice, so an indent of two spaces prints the
                 * fields at four spaces and the braces at two.
                 */
                public void dump(PrintStream stream, String indent)
                {
                        EPMFamilyTableColumn column = getFamilyTableColumn();
                        stream.println(indent + toString() + " {");
                        stream.println(indent + indent +
                                "name=(" + column.getName() + "), " +
                                "title=(" + column.getTitle() + "), " +
                                "columnType=(" + column.getColumnType() + "), " +
                                "attribute=(" + column.getAttribute() + ")");
                        
                        stream.println(indent + "}");
                }


        } // CacheFamilyTableColumn




        /**
         * Maps column name to CacheFamilyTableColumn; a later column with the same name replaces
         * the earlier entry.
         */
        private Map columnsByName = null;


        public Map getCacheFamilyTableColumns()
        {
                // Gives a read-only view of the live map, or null before any column is added,
                // never an empty map.
                return (columnsByName == null ? null : Collections.unmodifiableMap(columnsByName));
        }




        /**
         * Returns null both when no map exists yet and when the name is not in it.
         */
        public CacheFamilyTableColumn getCacheFamilyTableColumn(String name)
        {
                return (columnsByName == null ? null : (CacheFamilyTableColumn)columnsByName.get(name));
        }




        /**
         * Unwraps the cached column to its persistent column, passing null through.
         */
        public EPMFamilyTableColumn getFamilyTableColumn(String name)
        {
                CacheFamilyTableColumn cacheCol = getCacheFamilyTableColumn(name);
                return (cacheCol == null ? null : cacheCol.getFamilyTableColumn());    
        }




        /**
         * A null column yields null and is neither cached nor indexed.
         */
        public CacheFamilyTableColumn createCacheFamilyTableColumn(EPMFamilyTableColumn col)
        throws WTException
        {
                CacheFamilyTableColumn cacheCol = null;
                if (col != null)
                {
                        cacheCol = new CacheFamilyTableColumn(this, col);
                        addCacheFamilyTableColumn(cacheCol);
                }
                return (cacheCol);
        }



        
        /**
         * The name is read and the object registered through cacheObject before the map is created
         * or updated.
         */
        private void addCacheFamilyTableColumn(CacheFamilyTableColumn cacheCol)
        throws WTException
        {
                String name = cacheCol.getFamilyTableColumn().getName();
                cacheObject(cacheCol);
                
                if (columnsByName == null)
                {
                        columnsByName = new HashMap();
                }
                
                // The put happens last, so if cacheObject throws, the column is not indexed by
                // name.
                columnsByName.put(name, cacheCol);
        }




        /**
         * Builds an attribute column bound to this family table iteration and caches it under its
         * name.
         */
        public CacheFamilyTableColumn createNewAttributeColumn(
                String name, String title, int columnType, int attribute,
                Object value)
        throws WTException
        {
                EPMFamilyTableAttribute attrCol = EPMFamilyTableAttribute.newEPMFamilyTableAttribute(
                        name, title, columnType, attribute, value, getFamilyTable()
                );
                return (createCacheFamilyTableColumn(attrCol));
        }




        /**
         * The new column references the persistent definition held by paramDef, so paramDef must
         * not be null.
         */
        public CacheFamilyTableColumn createNewParameterColumn(
                String name, String title, int columnType, int attribute,
                CacheParameterDefinition paramDef)
        throws WTException
        {
                EPMFamilyTableParameter paramCol = EPMFamilyTableParameter.newEPMFamilyTableParameter(
                        name, title, columnType, attribute,
                        paramDef.getParameterDefinition(), getFamilyTable()
                );
                return (createCacheFamilyTableColumn(paramCol));
        }




        /**
         * Same as the parameter column, but the column references the persistent definition held
         * by featDef, which must not be null.
         */
        public CacheFamilyTableColumn createNewFeatureColumn(
                String name, String title, int columnType, int attribute,
                CacheFeatureDefinition featDef)
        throws WTException
        {
                EPMFamilyTableFeature featCol = EPMFamilyTableFeature.newEPMFamilyTableFeature(
                        name, title, columnType, attribute,
                        featDef.getFeatureDefinition(), getFamilyTable()
                );
                return (createCacheFamilyTableColumn(featCol));
        }




        /**
         * Member columns carry no value or definition, only the common name, title, type and
         * attribute.
         */
        public CacheFamilyTableColumn createNewMemberColumn(
                String name, String title, int columnType, int attribute)
        throws WTException
        {
                EPMFamilyTableMember memCol = EPMFamilyTableMember.newEPMFamilyTableMember(
                        name, title, columnType, attribute, getFamilyTable()
                );
                return (createCacheFamilyTableColumn(memCol));
        }




        /**
         * Reference columns, like member columns, take only the common column fields and this
         * family table.
         */
        public CacheFamilyTableColumn createNewReferenceColumn(
                String name, String title, int columnType, int attribute)
        throws WTException
        {
                EPMFamilyTableReference refCol = EPMFamilyTableReference.newEPMFamilyTableReference(
                        name, title, columnType, attribute, getFamilyTable()
                );
                return (createCacheFamilyTableColumn(refCol));
        }




        /**
         * Marks the cached family table column with the given name for deletion
         * and returns it, or null if there is none.
         */
        public CacheFamilyTableColumn removeFamilyTableColumn(String name)
        throws WTException
        {
                // Only marks the column; its entry stays in columnsByName here, and the map
                // changes only through releaseChildObject.
                CacheFamilyTableColumn ftCol = null;
                if (name != null)
                {
                        // A null name or an unknown name both return null without marking
                        // anything.
                        ftCol = getCacheFamilyTableColumn(name);
                        if (ftCol != null)
                        {
                                ftCol.markForDeletion();
                        }
                }
                return (ftCol);
        }




        //
        // EPMParameterDefinition methods
        //

        public class CacheParameterDefinition extends CacheObject
        {


                /**
                 * A parameter definition child, keyed in parameterDefsByName by its definition
                 * name.
                 */
                public CacheParameterDefinition(CacheObjectOwner owner, EPMParameterDefinition parameterDef)
                throws WTException
                {
                        super(owner, parameterDef);
                }

        

                public EPMParameterDefinition getParameterDefinition()
                {
                        return ((EPMParameterDefinition)getPersistableObject());
                }


        
                protected String getDisplayName()
                {
                        return (getParameterDefinition().getName());
                }
                
                

                /**
                 * Prints the definition fields on one line between the braces, at the doubled
                 * indent.
                 */
                public void dump(PrintStream stream, String indent)
                {
                        EPMParameterDefinition parameterDef = getParameterDefinition();
                        stream.println(indent + toString() + " {");
                        stream.println(indent + indent +
                                "name=(" + parameterDef.getName() + "), " +
                                "internalId=(" + parameterDef.getInternalId() + "), " +
                                "valueType=(" + parameterDef.getValueType() + "), " +
                                "parameterType=(" + parameterDef.getParameterType() + ")");
                        
                        stream.println(indent + "}");
                }


        } // CacheParameterDefinition




        /**
         * Maps parameter definition name to CacheParameterDefinition; like the column map, it is
         * null until the first add and same-name puts replace earlier entries.
         */
        private Map parameterDefsByName = null;


        public Map getCacheParameterDefinitions()
        {
                // Read-only view of the live map, or null before the first definition is added.
                return (parameterDefsByName == null ? null : Collections.unmodifiableMap(parameterDefsByName));
        }




        public CacheParameterDefinition getCacheParameterDefinition(String name)
        {
                // Returns null both when no map exists yet and when the name is not in it.
                return (parameterDefsByName == null ? null : (CacheParameterDefinition)parameterDefsByName.get(name));
        }




        public EPMParameterDefinition getParameterDefinition(String name)
        {
                CacheParameterDefinition cachedParamDef = getCacheParameterDefinition(name);
                return (cachedParamDef == null ? null : cachedParamDef.getParameterDefinition());    
        }




        /**
         * A null definition yields null and is neither cached nor indexed.
         */
        public CacheParameterDefinition createCacheParameterDefinition(EPMParameterDefinition def)
        throws WTException
        {
                CacheParameterDefinition cacheDef = null;
                if (def != null)
                {
                        cacheDef = new CacheParameterDefinition(this, def);
                        addCacheParameterDefinition(cacheDef);
                }
                return (cacheDef);
        }



        
        /**
         * Registers with cacheObject before indexing, in the same order as the column path.
         */
        private void addCacheParameterDefinition(CacheParameterDefinition cacheDef)
        throws WTException
        {
                String name = cacheDef.getParameterDefinition().getName();
                cacheObject(cacheDef);
                
                if (parameterDefsByName == null)
                {
                        parameterDefsByName = new HashMap();
                }
                
                parameterDefsByName.put(name, cacheDef);
        }




        public CacheParameterDefinition createNewParameterDefinition(
                String name, int internalId, int valueType, int parameterType)
        throws WTException
        {
                // Unlike columns, definitions are created against the family table master, not
                // this iteration.
                EPMParameterDefinition paramDef = EPMParameterDefinition.newEPMParameterDefinition(
                        name, internalId, valueType, parameterType,
                        getFamilyTable().getFamilyTableMaster()
                );

                return (createCacheParameterDefinition(paramDef));
        }




        //
        // EPMFeatureDefinition methods
        //

        public class CacheFeatureDefinition extends CacheObject
        {


                /**
                 * A feature definition child, keyed in featureDefsByName by its definition name.
                 */
                public CacheFeatureDefinition(CacheObjectOwner owner, EPMFeatureDefinition featureDef)
                throws WTException
                {
                        super(owner, featureDef);
                }

        

                public EPMFeatureDefinition getFeatureDefinition()
                {
                        return ((EPMFeatureDefinition)getPersistableObject());
                }


        
                protected String getDisplayName()
                {
                        return (getFeatureDefinition().getName());
                }
                
                

                /**
                 * Same layout as the parameter definition dump, with featureType in place of
                 * parameterType.
                 */
                public void dump(PrintStream stream, String indent)
                {
                        EPMFeatureDefinition featureDef = getFeatureDefinition();
                        stream.println(indent + toString() + " {");
                        stream.println(indent + indent +
                                "name=(" + featureDef.getName() + "), " +
                                "internalId=(" + featureDef.getInternalId() + "), " +
                                "valueType=(" + featureDef.getValueType() + "), " +
                                "featureType=(" + featureDef.getFeatureType() + ")");
                        
                        stream.println(indent + "}");
                }


        } // CacheFeatureDefinition




        /**
         * Maps feature definition name to CacheFeatureDefinition, with the same
         * null-until-first-add and replace-on-same-name rules as the other maps.
         */
        private Map featureDefsByName = null;


        public Map getCacheFeatureDefinitions()
        {
                // Read-only view of the live map, or null before the first definition is added.
                return (featureDefsByName == null ? null : Collections.unmodifiableMap(featureDefsByName));
        }




        public CacheFeatureDefinition getCacheFeatureDefinition(String name)
        {
                // Returns null both when no map exists yet and when the name is not in it.
                return (featureDefsByName == null ? null : (CacheFeatureDefinition)featureDefsByName.get(name));
        }




        public EPMFeatureDefinition getFeatureDefinition(String name)
        {
                CacheFeatureDefinition cachedFeatureDef = getCacheFeatureDefinition(name);
                return (cachedFeatureDef == null ? null : cachedFeatureDef.getFeatureDefinition());    
        }




        /**
         * A null definition yields null and is neither cached nor indexed.
         */
        public CacheFeatureDefinition createCacheFeatureDefinition(EPMFeatureDefinition def)
        throws WTException
        {
                CacheFeatureDefinition cacheDef = null;
                if (def != null)
                {
                        cacheDef = new CacheFeatureDefinition(this, def);
                        addCacheFeatureDefinition(cacheDef);
                }
                return (cacheDef);
        }



        
        /**
         * Registers with cacheObject before indexing, in the same order as the other add paths.
         */
        private void addCacheFeatureDefinition(CacheFeatureDefinition cacheDef)
        throws WTException
        {
                String name = cacheDef.getFeatureDefinition().getName();
                cacheObject(cacheDef);
                
                if (featureDefsByName == null)
                {
                        featureDefsByName = new HashMap();
                }
                
                featureDefsByName.put(name, cacheDef);
        }




        public CacheFeatureDefinition createNewFeatureDefinition(
                String name, int internalId, int valueType, int featureType)
        throws WTException
        {
                // Like parameter definitions, feature definitions are bound to the family table
                // master.
                EPMFeatureDefinition featureDef = EPMFeatureDefinition.newEPMFeatureDefinition(
                        name, internalId, valueType, featureType,
                        getFamilyTable().getFamilyTableMaster()
                );

                return (createCacheFeatureDefinition(featureDef));
        }




        //
        // Procedural methods
        //

        protected String getDisplayName()
        {
                // The family table name is used as this object's display name.
                return (getFamilyTable().getName());
        }
        

        
        /**
         * Each section is printed only when its collection exists. Members print one line each
         * through toString, while columns and definitions print through their own dump at a
         * tripled indent, so an indent of two spaces puts their braces at six.
         */
        public void dump(PrintStream stream, String indent)
        throws WTException
        {
                EPMFamilyTable familyTable = getFamilyTable();
                stream.println(indent + toString() + " {");
                stream.println(indent + indent + "name=(" + familyTable.getName() + ")");
                if (members != null)
                {
                        stream.println(indent + indent + "members {");
                        Iterator iter = members.iterator();
                        while (iter.hasNext())
                        {
                                CacheObject obj = (CacheObject)iter.next();
                                stream.println(indent + indent + indent + obj);
                        }
                        stream.println(indent + indent + "}");
                }
                if (columnsByName != null)
                {
                        stream.println(indent + indent + "columns {");
                        Iterator iter = columnsByName.values().iterator();
                        while (iter.hasNext())
                        {
                                CacheObject obj = (CacheObject)iter.next();
                                obj.dump(stream, indent + indent + indent);
                        }
                        stream.println(indent + indent + "}");
                }
                if (parameterDefsByName != null)
                {
                        stream.println(indent + indent + "parameterDefinitions {");
                        Iterator iter = parameterDefsByName.values().iterator();
                        while (iter.hasNext())
                        {
                                CacheObject obj = (CacheObject)iter.next();
                                obj.dump(stream, indent + indent + indent);
                        }
                        stream.println(indent + indent + "}");
                }
                if (featureDefsByName != null)
                {
                        stream.println(indent + indent + "featureDefinitions {");
                        Iterator iter = featureDefsByName.values().iterator();
                        while (iter.hasNext())
                        {
                                CacheObject obj = (CacheObject)iter.next();
                                obj.dump(stream, indent + indent + indent);
                        }
                        stream.println(indent + indent + "}");
                }
                stream.println(indent + "}");
        }




} // class CacheFamilyTable
