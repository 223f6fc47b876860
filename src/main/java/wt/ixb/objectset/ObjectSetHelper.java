package wt.ixb.objectset;

import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.doc.WTDocument;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocument;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.filter.NavigationCriteria;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.ixb.clientAccess.ObjectSetFilterInfo;
import wt.ixb.clientAccess.ObjectSetGeneratorInfo;
import wt.ixb.epm.facade.EPMHndFacade;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.log4j.LogR;
import wt.part.WTPart;
import wt.part.WTPartHelper;
import wt.projmgmt.admin.Project2;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.InstalledProperties;
import wt.util.ReleaseOptIn;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class ObjectSetHelper {

   private static IxbDocument objectSetRegistry = null;
   private static final Lock lock = new ReentrantLock();

   // <--- define special String

   /**
    * XML tag for handler node for separating id and display attribute.
    */
   public static final String XML_TAG_DISPLAY_SEPERATE = "(display)";

   /**
    * Path of the search class nodes within a set generator node.
    */
   public static final String XML_TAG_SEARCH_CLASS = "parameters/topLevelObjectSearchInfo/searchClass";

   public static int OBJECT_PAGE_SIZE = 1000;
   public static boolean isNonApplet = false;
   private final static Logger LOGGER = LogR.getLogger("wt.ixb.handlers");

   static {
      // Any failure here becomes an ExceptionInInitializerError, which leaves the class unusable.
      try {
         // The page size defaults to 1000 and can be overridden by the "export.objectSetPageSize"
         // property.
         OBJECT_PAGE_SIZE = IxbHndHelper.getIxbProperty("export.objectSetPageSize", OBJECT_PAGE_SIZE);
         // The field is read once at class load. The isNonApplet() method checks the same opt-in
         // again on every call.
         ObjectSetHelper.isNonApplet = ReleaseOptIn.atRelease(ReleaseOptIn.TargetRelease.RELEASE_10_2_30);
      } catch (final Throwable e2) {
         System.err.println("ObjectSetHelper : Error reading wt.ixb.objectset.debug properties");
         e2.printStackTrace(System.err);
         throw new ExceptionInInitializerError(e2);
      }
   }

   /**
    * Retrieve and open the global object set registry. NOTE: This method will
    * throw various exceptions if the caller cannot read the setup document. Any
    * read access errors are ignorable, but a not-found exception is a user
    * error message.
    */
   private static void prepareObjectSetRegistry() throws WTException {
      // This lock guards every read and replacement of objectSetRegistry. It is reentrant, so
      // newObjectSetHandler can call this method while already holding it.
      lock.lock();
      try {
         // The registry is built on first use and then cached. When LogHelper.DEBUG is set, it is
         // reread from the setup file on every call.
         if (objectSetRegistry == null || LogHelper.DEBUG) {
            InputStream xmlInputStream;
            try {
               xmlInputStream = IxbHndHelper.getSetupFileInputStream("objectSetHandlersRegistry.path",
                     "object_set_handlers", "xml");
            } catch (final Exception e) {
               LogHelper.userError("14");
               xmlInputStream = null;
            }

            objectSetRegistry = IxbHelper.newIxbDocument(xmlInputStream, false);
         }
      } finally {
         lock.unlock();
      }
   }

   // ---------------------------------------------------------------------------------
   // D. Data class search information
   // ---------------------------------------------------------------------------------

   /**
    * Returns the list of id's of the registered Set Generators. <br>
    * The list of results is built depend on the parameter <code>displayedOnly</code>
    * completely displayed set generatores or set generatores .
    *
    * @param displayedOnly
    *                         Defines if only the displayed generators has to
    *                         returned or not
    *
    * @return list of id's of the registered set generators.
    */
   public static Vector getListOfObjectSetGenerators(final boolean displayedOnly) throws WTException {
      final Vector completeGenList = ObjectSetHelper.getListOfObjectSetHandlers("setGenerator");

      final Vector generatorsIds = new Vector();

      // create the display String and entity
      for (int i = 0; i < completeGenList.size(); i++) {
         final String displayId = (String) completeGenList.elementAt(i);
         final int pos = displayId.indexOf(XML_TAG_DISPLAY_SEPERATE);
         String id;
         String display;
         // The separator must follow a non-empty id, so pos must be greater than 0. For
         // "myGen(display)true", pos is 5, the id is "myGen", and the flag starts at 5 + 9 = 14,
         // giving "true". Anything other than exactly "true" counts as not displayed.
         if (pos > 0) {
            id = displayId.substring(0, pos);
            display = displayId.substring(pos + XML_TAG_DISPLAY_SEPERATE.length()).trim();
            ObjectSetHelper.PP("getListOfObjectSetGenerators  id :" + id + " -- display :" + display);
         } else {
            throw new WTException("ObjectSetHelper - Wrong string format. It must be <id>" + XML_TAG_DISPLAY_SEPERATE
                  + "<display> ");
         }
         if (displayedOnly) {
            if (display.equals("true")) {
               generatorsIds.addElement(id);
            }
         } else {
            generatorsIds.addElement(id);
         }
      }
      return generatorsIds;

   }

   /**
    * Returns the list of id's of the registered Set Filters. The list of results
    * is built depend on the parameter <code>displayedOnly</code>: only the
    * displayed set filters or all set filters.
    *
    * @param displayedOnly
    *                         Defines if only the displayed filters has to returned
    *                         or not
    * @return list of id's of the registered set filters.
    */
   public static Vector getListOfObjectSetFilters(final boolean displayedOnly) throws WTException {

      final Vector completeFilterList = ObjectSetHelper.getListOfObjectSetHandlers("setFilter");

      final Vector filtersIds = new Vector();

      // create the display String and entity
      for (int i = 0; i < completeFilterList.size(); i++) {
         final String displayId = (String) completeFilterList.elementAt(i);
         final int pos = displayId.indexOf(XML_TAG_DISPLAY_SEPERATE);
         String id;
         String display;
         // Same parsing as for generators. An entry with an empty id or no separator raises a
         // WTException.
         if (pos > 0) {
            id = displayId.substring(0, pos);
            display = displayId.substring(pos + XML_TAG_DISPLAY_SEPERATE.length()).trim();
            ObjectSetHelper.PP("getListOfObjectSetGenerators  id :" + id + " -- display :" + display);
         } else {
            throw new WTException("ObjectSetHelper - Wrong string format. It must be <id>" + XML_TAG_DISPLAY_SEPERATE
                  + "<display> ");
         }
         if (displayedOnly) {
            if (display.equals("true")) {
               filtersIds.addElement(id);
            }
         } else {
            filtersIds.addElement(id);
         }
      }
      return filtersIds;

   }

   /**
    * Private method which returns the list of available setfilters or setGenerator
    * ids for the application
    *
    * @param objectSetType
    *                         The type of the object set (setGenerator or
    *                         setFilter)
    *
    */
   private static Vector getListOfObjectSetHandlers(final String objectSetType) throws WTException {
      ObjectSetHelper.prepareObjectSetRegistry();
      final Vector generatorsIds = new Vector();
      Enumeration list = null;

      // The lock is held only while the registry field is read and its elements fetched. This
      // keeps the read from overlapping with prepareObjectSetRegistry replacing the document.
      ObjectSetHelper.lock.lock();

      try {
         list = ObjectSetHelper.objectSetRegistry.getElements(objectSetType);
      } finally {
         ObjectSetHelper.lock.unlock();
      }

      while (list.hasMoreElements()) {
         final IxbElement generator = (IxbElement) list.nextElement();
         final String id = generator.getValue("id");
         final String isDisplayed = generator.getValue("display");
         String display = isDisplayed;
         if (isDisplayed == null) {
            display = "false";
         }
         // Each entry is encoded as id + "(display)" + flag, with the flag defaulting to "false"
         // when the element has no display value. For example, id "myGen" with display "true"
         // gives "myGen(display)true".
         generatorsIds.addElement(id + ObjectSetHelper.XML_TAG_DISPLAY_SEPERATE + display);
      }

      return generatorsIds;
   }

   /**
    * Returns in a Vector all the Generator ids for a class which is defined within
    * the Generator tags
    *
    * @param inputName
    *                         The name of the class to be searched in the descriptor
    * @param searchByName
    *                         if true, the search class names are compared with
    *                         the given name; otherwise an instance of the given
    *                         class is checked against each search class
    * @return Vector all the generators which are defined for the given class
    * @throws WTException
    */
   public static Vector getListOfObjectSetHandlerIds(final String inputName, final boolean searchByName) throws WTException {
      ObjectSetHelper.prepareObjectSetRegistry();
      final Vector generatorsIds = new Vector();
      Enumeration list = null;

      ObjectSetHelper.lock.lock();

      try {
         list = ObjectSetHelper.objectSetRegistry.getElements("setGenerator");
      } finally {
         ObjectSetHelper.lock.unlock();
      }

      Class inputClass;
      try {

         // When matching by class, inputName must be loadable and instantiable without arguments.
         // A new instance is created for every search class that is checked.
         if (!searchByName) {
            inputClass = Class.forName(inputName);
         } else {
            inputClass = null;
         }

         while (list.hasMoreElements()) {
            final IxbElement generator = (IxbElement) list.nextElement();
            final String generatorId = generator.getValue("id");
            final String isDisplayed = generator.getValue("display");
            String display = isDisplayed;
            if (isDisplayed == null) {
               display = "false";
            }
            final String id = generatorId + ObjectSetHelper.XML_TAG_DISPLAY_SEPERATE + display;
            final Enumeration searchClasses = generator.getValues(ObjectSetHelper.XML_TAG_SEARCH_CLASS);

            // An id is added once per matching search class. A generator listing several matching
            // classes therefore appears several times. The ids keep their "(display)" suffix.
            while (searchClasses.hasMoreElements()) {
               final String inputNameInLoop = (String) searchClasses.nextElement();
               if (searchByName) {
                  if (inputNameInLoop.equals(inputName)) {
                     generatorsIds.addElement(id);
                  }
               } else {
                  final Class inLoopClassInstance = Class.forName(inputNameInLoop);
                  if (inLoopClassInstance.isInstance(inputClass.newInstance())) {
                     generatorsIds.addElement(id);
                  }
               }
            }

         }
      } catch (final Exception e) {
         // WTExceptions pass through unchanged. Any other failure, such as a class that cannot be
         // loaded or instantiated, is wrapped in a WTException.
         if (e instanceof WTException) {
            throw (WTException) e;
         } else {
            throw new WTException(e);
         }
      }

      return generatorsIds;
   }

   // ---------------------------------------------------------------------------------
   // A. compute the set of objects for given generator and filters
   // ---------------------------------------------------------------------------------

   /**
    * Computes the set of objects for a given generator and filters
    * with the classic container reference
    * @param generatorIds an array of generators ids
    * @param generatorParams an array of generators parameters
    * @param filterIds an array of filters ids
    * @param filterParams an array of filters parameters
    * @return a set of objects
    */
   public static Set computeObjectSetForGivenGeneratorsAndFilters(final String[] generatorIds, final String[] generatorParams,
         final String[] filterIds, final String[] filterParams) throws WTException {

      return ObjectSetHelper.computeObjectSetForGivenGeneratorsAndFilters(generatorIds, generatorParams, filterIds,
            filterParams, WTContainerHelper.service.getClassicRef());

   }

   /**
    * Computes the set of objects for a given generator and filters
    * @param generatorIds an array of generators ids
    * @param generatorParams an array of generators parameters
    * @param filterIds an array of filters ids
    * @param filterParams an array of filters parameters
    * @param sourceContainer the container reference of the client
    * @return a set of objects
    */
   public static Set computeObjectSetForGivenGeneratorsAndFilters(final String[] generatorIds, final String[] generatorParams,
         final String[] filterIds, final String[] filterParams, final WTContainerRef sourceContainer) throws WTException {
      ObjectSetHelper.PP("Call accumulateObjectsToPageForGeneratorsAndFilters() with pageSize = Integer.MAX_INT");

      // With Integer.MAX_VALUE as the page size, the result-set size never reaches the limit.
      // Every generator is therefore run.
      final WTHashSet objectsSet = new WTHashSet();

      ObjectSetHelper.accumulateObjectsToPageForGeneratorsAndFilters(objectsSet, generatorIds, generatorParams, filterIds,
            filterParams, sourceContainer, 0, Integer.MAX_VALUE);
      return objectsSet;
   }

   /**
    * Returns the set of objects after applying the generator and filter
    *
    * @param generator
    *                     set generator to compute the search
    * @param filters
    *                     set filters which will stop search at some point
    * @param sourceContainer
    *                     container in which the search should be done
    * @return Set Set objects computed with the generators and filters
    */
   public static Set computeObjectSetForGeneratorAndFilters(final ObjectSetGenerator generator,
         final ObjectSetFilter[] filters, final WTContainerRef sourceContainer) throws WTException {
      final WTHashSet objectsSet = new WTHashSet();

      final int currentIndex = 0;
      final int pageSize = Integer.MAX_VALUE;
      final String[] generatorIds = new String[1];
      generatorIds[0] = generator.getId();
      final String[] generatorParams = new String[1];
      generatorParams[0] = generator.getParametersAsString();
      String[] filterIds = null;
      String[] filterParams = null;
      // A null or empty filter array becomes empty id and parameter arrays.
      if (filters != null && filters.length > 0) {
         final int sizef = filters.length;
         filterIds = new String[sizef];
         filterParams = new String[sizef];
         for (int ii = 0; ii < sizef; ii++) {
            filterIds[ii] = filters[ii].getId();
            filterParams[ii] = filters[ii].getParametersAsString();
         }
      } else {
         filterIds = new String[0];
         filterParams = new String[0];
      }

      ObjectSetHelper.accumulateObjectsToPageForGeneratorsAndFilters(objectsSet, generatorIds, generatorParams, filterIds,
            filterParams, sourceContainer, currentIndex, pageSize);

      return objectsSet;
   }

   // ---------------------------------------------------------------------------------
   // Compute objects set for generators and filters
   // one page at a time.
   // ---------------------------------------------------------------------------------

   /**
    * Computes the objects set for generators and filters within one page. <br>
    * The Arrays are converted into generator and filter info arrays before
    * calling the info based variant of this method.
    *
    * @param structuredObjects
    *                              The set where the objects are aggregated. This set
    *                              must be provided.
    * @param generatorIds
    *                              An Array with the Ids of the generators as String
    * @param generatorParams
    *                              An Array with generator params as String
    * @param filterIds
    *                              An Array with the Ids of the filters as String
    * @param filterParams
    *                              An Array with the filter params as String
    * @param sourceContainer
    *                              The container reference of the source of the aim
    *                              Container where the search is done
    * @param currentIndex
    *                              Index of generator which has to be used to expand
    *                              the actual search
    * @param pageSize
    *                              The size of the result set required for a page.
    * @return the current index plus the number of generators processed, reduced
    *         by one if the last processed generator is not finished.
    */
   public static int accumulateObjectsToPageForGeneratorsAndFilters(final WTHashSet structuredObjects, final String[] generatorIds,
         final String[] generatorParams, final String[] filterIds, final String[] filterParams, final WTContainerRef sourceContainer,
         final int currentIndex, final int pageSize) throws WTException {

      // Verify the generators and the generator parameters
      LogHelper.assertValue(generatorIds.length == generatorParams.length);
      // Null filter ids are allowed and mean no filters. The generator and filter arrays must each
      // match their parameter arrays in length.
      if (filterIds != null) {
         LogHelper.assertValue(filterIds.length == filterParams.length);
      }

      final ObjectSetFilterInfo[] objectSetFilterInfo = filterIds != null ? new ObjectSetFilterInfo[filterParams.length]
            : new ObjectSetFilterInfo[0];
      final ObjectSetGeneratorInfo[] objectSetGeneratorInfo = generatorIds != null ? new ObjectSetGeneratorInfo[generatorParams.length]
            : new ObjectSetGeneratorInfo[0];

      for (int i = 0; i < objectSetFilterInfo.length; i++) {
         objectSetFilterInfo[i] = new ObjectSetFilterInfo(filterIds[i], filterParams[i]);
      }

      for (int i = 0; i < objectSetGeneratorInfo.length; i++) {
         objectSetGeneratorInfo[i] = new ObjectSetGeneratorInfo(generatorIds[i], generatorParams[i]);
      }

      final int dummyValue = accumulateObjectsToPageForGeneratorsAndFilters(structuredObjects, objectSetGeneratorInfo,
            objectSetFilterInfo, sourceContainer, currentIndex, pageSize, null);

      return dummyValue;
   }

   /**
    * Computes the objects set for generators and filters within one page. <br>
    *
    * @param resultSet
    *                              The set where the objects are aggregated. This set
    *                              must be provided.
    * @param objectSetGeneratorInfo
    *                              The ids and params of the generators
    * @param objectSetFilterInfo
    *                              The ids and params of the filters
    * @param sourceContainer
    *                              The container reference of the source of the aim
    *                              Container where the search is done
    * @param currentIndex
    *                              Index of generator which has to be used to expand
    *                              the actual search
    *
    * @param pageSize
    *                              The size of the result set required for a page.
    * @param navigationCriteria
    *                              The navigation criteria passed to the generators
    * @return the current index plus the number of generators processed, reduced
    *         by one if the last processed generator is not finished.
    */
   public static int accumulateObjectsToPageForGeneratorsAndFilters(final WTHashSet resultSet,
         final ObjectSetGeneratorInfo[] objectSetGeneratorInfo, final ObjectSetFilterInfo[] objectSetFilterInfo,
         final WTContainerRef sourceContainer, final int currentIndex, final int pageSize,
         final NavigationCriteria navigationCriteria) throws WTException {
      LOGGER.info("Start ObjectSetHelper.accumulateObjectsToPageForGeneratorsAndFilters()");

      // The read-access check only decides whether the container name may appear in the
      // development log. It does not restrict the search.
      if (AccessControlHelper.manager.hasAccess(sourceContainer, AccessPermission.READ)) {
         ObjectSetHelper.PP("--- entering accumulateObjectsToPageForGeneratorsAndFilters..." + "sizeOf WTHashSet: "
               + resultSet.size() + "; sourceContainer: " + (sourceContainer == null ? "null" : sourceContainer.getName()));
      } else {
         ObjectSetHelper.PP("--- entering accumulateObjectsToPageForGeneratorsAndFilters..." + "sizeOf WTHashSet: "
               + resultSet.size() + "; sourceContainer: " + (sourceContainer == null ? "null" : "(Secured information)"));
      }
      ObjectSetHelper.PP("    size of generatorIds: " + objectSetGeneratorInfo.length + "; pageSize: " + pageSize
            + "; currentIndex: " + currentIndex);

      final int genCount = objectSetGeneratorInfo.length;
      final ObjectSetGenerator[] generatorArr = new ObjectSetGenerator[genCount];

      for (int ii = 0; ii < genCount; ii++) {
         // set generator, generator param
         if (objectShldSkipForConfigSpec(objectSetGeneratorInfo[ii].getGeneratorParam(), sourceContainer)) {
            // The object does not fit the config spec: it is not processed, only logged
            final ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(objectSetGeneratorInfo[ii].getGeneratorParam());
            final Persistable genObject = PersistenceHelper.manager.refresh(oid);
            LogHelper.userLog("106", (genObject == null) ? objectSetGeneratorInfo[ii].getGeneratorParam()
                  : IxbHndHelper.getDisplayIdentityForIxb(genObject));
         } else {
            if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating newObjectSetGenerator with navigationCriteria");
            }
            final ObjectSetGenerator oneGenerator = newObjectSetGenerator(objectSetGeneratorInfo[ii].getGeneratorId(),
                  sourceContainer, navigationCriteria);
            // The generator parameter is set after the handler is created with its container and
            // navigation criteria.
            oneGenerator.setParametersAsString(objectSetGeneratorInfo[ii].getGeneratorParam());
            generatorArr[ii] = oneGenerator;
         }
      }

      final int filtCount = objectSetFilterInfo.length;
      final ObjectSetFilter[] filterArr = new ObjectSetFilter[filtCount];
      for (int ii = 0; ii < filtCount; ii++) {
         final ObjectSetFilter filter = ObjectSetHelper.newObjectSetFilter(objectSetFilterInfo[ii].getFilterId());
         // Appending "" turns a null filter parameter into the text "null" before it reaches the
         // filter.
         filter.setParametersAsString(objectSetFilterInfo[ii].getFilterParam() + "");
         filterArr[ii] = filter;
      }

      final PagedObjectVisitor visitor = new ComputeObjectSetVisitor(resultSet, pageSize, filterArr);
      int next2ProcessIndex = currentIndex;
      int lastGeneratorIdx = 0;
      // When there are no generators, the work counts as done, so the result is exactly
      // currentIndex.
      boolean doneWithGenerator = (genCount > 0) ? false : true;
      for (lastGeneratorIdx = 0; lastGeneratorIdx < objectSetGeneratorInfo.length; lastGeneratorIdx++) {
         if (generatorArr[lastGeneratorIdx] != null) {
            // The page limit is checked before each generator runs, not inside it. A generator
            // that has started therefore runs until iteratePerPage returns, and the loop breaks
            // before the next generator is called.
            if (resultSet.size() >= pageSize) {
               ObjectSetHelper.PP("    structuredObjects.size() >= pageSize: " + resultSet.size() + "; at index ii: "
                     + lastGeneratorIdx + "; return...");
               break;
            }
            // doneWithGenerator only reflects the last generator actually iterated. Null slots
            // left by skipped generators do not change it.
            doneWithGenerator = generatorArr[lastGeneratorIdx].iteratePerPage(visitor, pageSize);
         }
      }

      LOGGER.info("ObjectSetHelper.accumulateObjectsToPageForGeneratorsAndFilters() end");
      // The result is currentIndex plus the loop position, minus one when the last generator
      // iterated is not finished. For example, with currentIndex 0 and a break at position 2 after
      // generator 1 left work pending, this gives 0 + 2 - 1 = 1. With three generators that all
      // finished, it gives 3. The loop itself always starts at position 0; currentIndex only
      // offsets the returned value.
      return next2ProcessIndex + lastGeneratorIdx + (doneWithGenerator ? 0 : -1);
   }

   /**
    * Computes the objects set for generators and filters within one page,
    * without navigation criteria.
    */
   public static int accumulateObjectsToPageForGeneratorsAndFilters(final WTHashSet resultSet,
         final ObjectSetGeneratorInfo[] objectSetGeneratorInfo, final ObjectSetFilterInfo[] objectSetFilterInfo,
         final WTContainerRef sourceContainer, final int currentIndex, final int pageSize) throws WTException {
      return accumulateObjectsToPageForGeneratorsAndFilters(resultSet, objectSetGeneratorInfo, objectSetFilterInfo,
            sourceContainer, currentIndex, pageSize, null);
   }

   /**
    * Private class for multiple generator and filters search
    *
    */
   private static class ComputeObjectSetVisitor extends PagedObjectVisitor {
      ObjectSetFilter[] filters;
      int filterCount;

      ComputeObjectSetVisitor(final WTHashSet resultSet, final int pageSize, final ObjectSetFilter[] filterArr) {
         super(resultSet, pageSize);
         filters = filterArr;
         filterCount = (filters == null) ? 0 : filters.length;
      }

      @Override
      public boolean visit(final Persistable object) throws WTException {

         // An interrupted thread is reported as an operation aborted from the client. The user
         // error is logged through LogHelper.
         if (Thread.currentThread().isInterrupted()) {
            LogHelper.userError("op_aborted_from_client");
         }

         // object already found
         if (getResultSet().contains(object)) {
            return false;
         }

         // if filtered object one by one
         for (int ii = 0; ii < filterCount; ii++) {
            try {
               if (filters[ii].isFiltered(object)) {
                  return false;
               }
            } catch (final Exception e) {
               LogHelper.devExc(e, "ComputeObjectSetVisitor.visit i=" + ii);
            }
         }

         // all right, add it
         getResultSet().add(object);
         // Returning true means the object was newly added to the result set.
         return true;
      }
   }

   // ---------------------------------------------------------------------------------
   // Create new instance of generators or filters
   // ---------------------------------------------------------------------------------

   /**
    * Creates a new instance of an ObjectSetGenerator
    *
    * @param generatorId
    *                        Id for the generator to be created
    * @return The newly created ObjectSetGenerator
    */
   public static ObjectSetGenerator newObjectSetGenerator(final String generatorId) throws WTException {
      return (ObjectSetGenerator) newObjectSetHandler("setGenerator", generatorId);
   }

   /**
    * Creates a new instance of ObjectSetGenerator and also sets the container in
    * which the search has to be done
    *
    * @param generatorId
    *                        Id for the generator to be created
    * @param container
    *                        The container reference
    * @return ObjectSetGenerator The newly created ObjectSetGenerator
    */
   public static ObjectSetGenerator newObjectSetGenerator(final String generatorId, final WTContainerRef container)
         throws WTException {

      // The cast to NavigationCriteria selects this overload over the ConfigSpec one; a bare null
      // would be ambiguous.
      return ObjectSetHelper.newObjectSetGenerator(generatorId, container, (NavigationCriteria) null);

   }

   /**
    * Creates a new instance of generator and also sets the reference for the
    * current configuration.
    *
    * @param generatorId
    *                        Id for generator to be created
    * @param container
    *                        Container reference in which the action is performed
    * @param configSpec
    *                        Configuration spec to set on the generator
    * @return Objectsetgenerator
    */
   public static ObjectSetGenerator newObjectSetGenerator(final String generatorId, final WTContainerRef container, final ConfigSpec configSpec) throws WTException {
      final ObjectSetGenerator generatorHandler = (ObjectSetGenerator) newObjectSetHandler("setGenerator", generatorId);
      // Set source container in which the export needs to be performed
      generatorHandler.setContainerRef(container);
      // Set configSpec
      generatorHandler.setConfigSpec(configSpec);
      return generatorHandler;
   }

   /**
    * Creates a new instance of generator and also sets the container reference
    *
    * @param id
    *                                 The ID of the generator to be created
    * @param container
    *                                 The container reference in which the action is
    *                                 performed
    * @param navigationCriteria
    *                                 The navigation criteria to set on the generator
    * @return the newly created ObjectSetGenerator
    * @throws WTException
    */
   public static ObjectSetGenerator newObjectSetGenerator(final String id, final WTContainerRef container, final NavigationCriteria navigationCriteria) throws WTException {

      final ObjectSetGenerator generatorHandler = (ObjectSetGenerator) newObjectSetHandler("setGenerator", id);
      // Set source container in which the export needs to be performed
      generatorHandler.setContainerRef(container);
      generatorHandler.setNavigationCriteria(navigationCriteria);
      return generatorHandler;

   }

   /**
    * Creates a new instance of an ObjectSetFilter
    *
    * @param filterId
    *                     Id for the filter to be created
    * @return The newly created ObjectSetFilter
    */
   public static ObjectSetFilter newObjectSetFilter(final String filterId) throws WTException {
      return (ObjectSetFilter) newObjectSetHandler("setFilter", filterId);
   }

   private static ObjectSetHandler newObjectSetHandler(final String objectSetKind, final String handlerId) throws WTException {
      // The lock is taken before prepareObjectSetRegistry, which locks again. This is allowed
      // because the lock is reentrant.
      ObjectSetHelper.lock.lock();

      try {
         ObjectSetHelper.prepareObjectSetRegistry();
         final Enumeration list = ObjectSetHelper.objectSetRegistry.getElements(objectSetKind);
         while (list.hasMoreElements()) {
            final IxbElement handlerElement = (IxbElement) list.nextElement();
            if (handlerId.equals(handlerElement.getValue("id"))) {
               // The handler class named in the registry needs a no-argument constructor. It
               // receives its own registry element through initialize.
               final ObjectSetHandler instance = (ObjectSetHandler) Class.forName(handlerElement.getValue("handler"))
                     .newInstance();
               instance.initialize(handlerElement);
               return instance;
            }
         }
      } catch (final Exception e) {
         LogHelper.devExc(e, "newObjectSetHandler handlerType=" + objectSetKind + ", handlerId=" + handlerId + ".");
      } finally {
         ObjectSetHelper.lock.unlock();
      }
      throw new WTException("newObjectSetHandler handlerType=" + objectSetKind + ", handlerId=" + handlerId
            + " not found.");
   }

   // -----------------------------------------------------------
   // E. business cabinet, personal cabinets
   // -----------------------------------------------------------

   /**
    * Returns true if the given object is a working copy and/or in a PersonalCabinet
    *
    * @param obj
    *                the object which needs to be checked
    * @return boolean true if the given object is a working copy or in a personal cabinet
    * @exception WTException
    */
   public static boolean isWorkingCopyOrInPersonalCabinet(final Persistable obj) throws WTException {
      if (obj instanceof Workable) {
         final Workable workable = (Workable) obj;
         if (WorkInProgressHelper.isWorkingCopy(workable)) {
            return true;
         }
      }
      if (obj instanceof CabinetBased) {
         final CabinetBased cabinet = (CabinetBased) obj;
         if (FolderHelper.inPersonalCabinet(cabinet)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns the object, or the predecessor of a working copy, if it is in the
    * public domain; returns null if it is in a personal cabinet.
    *
    */
   public static Object getNonWorkingCopyInPublicDomain(Object result) throws WTException {

      Object nextNonCheckedOut = null;

      if (result instanceof Workable) {
         final Workable workable = (Workable) result;

         // A working copy is replaced by its predecessor. If predecessorOf yields null, the
         // original object is checked instead.
         if (WorkInProgressHelper.isWorkingCopy(workable)) {

            ObjectSetHelper.PP("  " + workable + " is isWorkingCopy; substitute it by its predecessor ");
            nextNonCheckedOut = VersionControlHelper.service.predecessorOf(workable);
         }
      }
      if (nextNonCheckedOut == null)
         nextNonCheckedOut = result;
      // The personal-cabinet check applies to the substituted predecessor, not to the working
      // copy.
      if (nextNonCheckedOut instanceof CabinetBased) {
         final CabinetBased cabinet = (CabinetBased) nextNonCheckedOut;
         if (FolderHelper.inPersonalCabinet(cabinet)) {
            ObjectSetHelper.PP(nextNonCheckedOut + " is in personal cabinet; skip this object");
            return null;
         }
      }

      return nextNonCheckedOut;

   }

   /**
    * Returns true if either role object of the link is a working copy or
    * present in a personal cabinet
    */

   public static boolean isLinkLinkingObjInPersonalCabinetOrWorkingCopy(final ObjectToObjectLink link) throws WTException {
      int cons = 0;
      final Persistable roleA = link.getRoleAObject();
      final Persistable roleB = link.getRoleBObject();
      // The link counts when either role object is a working copy or lies in a personal cabinet.
      if (ObjectSetHelper.isWorkingCopyOrInPersonalCabinet(roleA)
            || ObjectSetHelper.isWorkingCopyOrInPersonalCabinet(roleB)) {
         return true;
      }
      return false;

   }

   /**
    * Our central place for writing development information.
    */
   private static void PP(final String prompt) {
      LogHelper.devLog("ObjectSetHelper: " + prompt);
   }

   /**
    * just checks if PDMLink is installed or if not returns false
    */

   public static Boolean isPDMLinkInstalled() {

      final boolean isPDMLinkPresent = InstalledProperties.isInstalled("Windchill.PDMLink");

      return new Boolean(isPDMLinkPresent);

   }

   /**
    * Returns true if the release opt-in for 10.2.30 is active.
    */
   public static boolean isNonApplet() throws WTException {
      return ReleaseOptIn.atRelease(ReleaseOptIn.TargetRelease.RELEASE_10_2_30);

   }

   /**
    * Returns true, if the object should be filtered out for ixb export because
    * it does not fit the applicable config spec
    *
    * @param oid
    *                     the object identifier as String
    * @param container
    *                     the source container reference
    * @return true if the object should be skipped
    * @throws WTException
    */
   private static boolean objectShldSkipForConfigSpec(final String oid, final WTContainerRef container)
         throws WTException {

      // Config-spec filtering can be switched off with the "wt.ixb.export.filterByConfigSpec"
      // property, which defaults to true.
      if (!IxbHndHelper.getIxbProperty("wt.ixb.export.filterByConfigSpec", true))
         return false;

      final ObjectIdentifier objectId = ObjectIdentifier.newObjectIdentifier(oid);
      final Persistable object = PersistenceHelper.manager.refresh(objectId);

      // Objects shared into the container are never skipped. The same holds for objects that are
      // not RevisionControlled.
      if (DataSharingHelper.service.isSharedTo(object, container))
         return false;
      if (object instanceof RevisionControlled) {
         final RevisionControlled revisionControlled = (RevisionControlled) object;

         QueryResult rs;

         // Check if it has been called(container ref) for a project
         if (container != null && (Project2.class.isAssignableFrom(container.getReferencedClass()))) {
            // for a project, take the latest iterations of the object's branch
            rs = getLatestIterationsForProject(object);
            if (rs == null)
               return false;
         } else {
            // Only selecting objects that fit the config spec
            if (ObjectSetHelper.isNonApplet())
               return false;
            final ConfigSpec spec = getConfigSpec(revisionControlled);
            if (spec == null)
               return false;
            rs = ConfigHelper.service.filteredIterationsOf(revisionControlled.getMaster(), spec);
         }

         while (rs.hasMoreElements()) {
            Persistable rev = (Persistable) rs.nextElement();
            // A working copy in the result is replaced by its predecessor before comparing. The
            // object identifier strings must match exactly for the object to be kept.
            if (WorkInProgressHelper.isWorkingCopy((Workable) rev)) {
               rev = (Persistable) VersionControlHelper.service.predecessorOf((Iterated) rev);
            }
            if (PersistenceHelper.getObjectIdentifier(rev).toString().equals(oid))
               return false;
         }
         // The object is skipped only when no selected iteration has the given identifier.
         return true;
      }

      return false;
   }

   /**
    * Documents use their own config spec, EPM documents a document config spec built from null,
    * and parts the part config spec. Any other type falls back to the latest iteration.
    */
   private static ConfigSpec getConfigSpec(final Object obj) throws WTException {
      if (obj instanceof WTDocument)
         return ConfigHelper.service.getConfigSpecFor((WTDocument) obj);
      else if (obj instanceof EPMDocument)
         return EPMHndFacade.newDocConfigSpec(null);
      else if (obj instanceof WTPart)
         return WTPartHelper.service.findWTPartConfigSpec();
      else
         return new LatestConfigSpec();
   }

   private static QueryResult getLatestIterationsForProject(final Persistable peristentObj) throws WTException {

      // Only WTDocument, EPMDocument and WTPart have a branch looked up. Any other type yields
      // null instead of a query result.
      long branchId = 0;
      if (peristentObj instanceof WTDocument) {
         branchId = ((WTDocument) peristentObj).getBranchIdentifier();
      } else if (peristentObj instanceof EPMDocument) {
         branchId = ((EPMDocument) peristentObj).getBranchIdentifier();
      } else if (peristentObj instanceof WTPart) {
         branchId = ((WTPart) peristentObj).getBranchIdentifier();
      } else
         return null;

      final QuerySpec qs = new QuerySpec(peristentObj.getClass());
      // The query runs on the object's concrete class and matches on the branch identifier. The
      // int array { 0 } refers to the first class in the query.
      qs.appendWhere(new SearchCondition(peristentObj.getClass(), "iterationInfo.branchId", SearchCondition.EQUAL,
            branchId), new int[] { 0 });

      // TweakedLatestConfigSpec is an inner, non-static class, so it needs an enclosing
      // ObjectSetHelper instance.
      return ConfigHelper.service.queryIterations(qs, (new ObjectSetHelper()).new TweakedLatestConfigSpec());
   }

   /**
    * Delegates search criteria and processing to a fresh LatestConfigSpec. Externalization writes
    * and reads nothing, and there is no relational config spec.
    */
   class TweakedLatestConfigSpec implements ConfigSpec {
      public void writeExternal(final ObjectOutput output) throws java.io.IOException {
      }

      public void readExternal(final ObjectInput input) throws java.io.IOException, ClassNotFoundException {
      }

      public QuerySpec appendSearchCriteria(final QuerySpec qs) throws WTException, QueryException {
         return new LatestConfigSpec().appendSearchCriteria(qs);
      }

      public QueryResult process(final QueryResult qr) throws WTException {
         return new LatestConfigSpec().process(qr);
      }

      public Object getRelationalConfigSpec() throws WTException {
         return null;
      }
   }

}
