package wt.index;

import com.ptc.core.meta.common.AttributeDefinitionReadViewInterface;
import com.ptc.core.meta.type.common.TypeInstance;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The IndexServiceDelegate interface defines the methods required to be
 * implemented by all classes participating in the indexing framework.
 *
 */
public interface IndexServiceDelegate {


	/**
	 * If true, then content is also indexed.
	 * 
	 * @return isIndexContent
	 */
	public boolean isIndexContent(); 

	/**
	 * If set to true, then content is also indexed
	 * 
	 * @param indexContent
	 */
	public void setIndexContent(boolean indexContent) throws WTPropertyVetoException;


	/**
	 * Returns a collection of objects that have been successfully indexed.
	 * 
	 * @param objs
	 * @param containsObjects
	 */
	public WTCollection index(WTCollection objs, boolean containsObjects) throws WTException, InterruptedException;


	/**
	 * removes the information associated to the BusinessObject beanObject with attributes defined by an IndexerSet
	 * @param objs
	 * @param docType
	 * @param attributes
	 * @return true if all objects in array were deleted.
	 */
	@Deprecated
	public boolean delete(LinkedList objs, String docType, List attributes)throws IndexingException, WTException, IllegalAccessException, InvocationTargetException,ClassNotFoundException, InstantiationException, PropertyVetoException, IOException;

	/**
	 * Returns whether the indexer set update succeeded for the given objects in the named index.
	 */
	public boolean updateIndexerSet(List objs, String docType, String indexName, String identifier, IndexerSet update) throws WTException;

	public String translateType(Class type);


	public String translateValue(Object value);


	/**
	 * Extracts the classification information of the given indexable element
	 * into the indexing object.
	 * 
	 * @param indexElement
	 * @param object
	 * @param instance
	 * @throws IndexingException
	 * @throws WTException
	 */
	public void custom_getClassificationData(Indexable indexElement, IndexingObject object, TypeInstance instance) throws WTException, IndexingException;

	/**
	 * Removes index entries for the described objects of the given document type; returns whether
	 * the deletion succeeded.
	 */
	public boolean delete(List<IndexDeleteInfo> objs, String docType)throws WTException;

	/**
	 * Called to register the validator for external types used during indexing.
	 */
	public void registerIndexingExternalTypeValidator();

	/**
	 * Indexes the objects affected by the given attribute definitions.
	 * @param attributes
	 * @throws Exception
	 */
	public void indexAffectedObjects(Set<AttributeDefinitionReadViewInterface> attributes)throws Exception;

}
