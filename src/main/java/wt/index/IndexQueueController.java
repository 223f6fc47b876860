package wt.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.pom.ObjectIsStaleException;
import wt.pom.UniquenessException;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.queue.StandardQueueService;
import wt.queue.WtQueue;
import wt.services.Manager;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * The IndexQueueController class is used to create and initialize all the
 * queues - both Normal Indexing and Bulk Indexing queues. It is responsible to
 * allocate the normal or bulk queue for the object to be indexed.
 *
 */
public class IndexQueueController {
	/**
	 * Seconds-or-units value handed to setInterval for every newly created indexing queue;
	 * replaced at class load by the wt.index.defaultQueueInterval property, falling back to 60
	 * when the property is absent.
	 */
	private static long QUEUE_INTERVAL = 60;

	// Queue map containing names of all the normal indexing queues. This queue
	// map is used to allocate normal Indexing Queue when a indexing request
	// comes.
	private static HashMap<String, ProcessingQueue> INDEX_QUEUE_MAP = null;

	// Queue map containing names of all the bulk indexing queues. This queue map
	// is used to allocate bulk Indexing Queue when a bulk indexing request
	// comes.
	private static HashMap<String, ProcessingQueue> BULK_INDEX_QUEUE_MAP = null;

	// Queue map containing names of all the bulk indexing queues. This queue map
	// is used to allocate bulk Indexing Queue when a bulk indexing request
	// comes for content to be indexed.
	private static HashMap<String, ProcessingQueue> BULK_INDEX_CONTENT_QUEUE_MAP = null;

	// variable containing the total number of normal queues in the system
	private static int NO_OF_QUEUES = 0;

	// variable containing the total number of bulk queues in the system
	private static int NO_OF_BULK_INDEX_QUEUES = 0;

	// variable containing the total number of bulk queues in the system for
	// indexing content
	private static int NO_OF_BULK_INDEX_CONTENT_QUEUES = 0;

	// name of the default normal indexing queue
	private static final String DEFAULT_INDEX_QUEUE = "Indexing Queue";
	// name of the default bulk indexing queue
	private static final String DEFAULT_BULK_INDEX_QUEUE = "Bulk Indexing Queue";
	// class name
	private static final String CLASSNAME = IndexQueueController.class.getName();

	// Log4j Logger
	private static final Logger indexLogger = LogR.getLogger(CLASSNAME);

	// This Normal Indexing Queue Selector will be used to allocate a queue for
	// an object to be indexed. It goes in round robin manner.
	private static IndexingQueueSelector indexQueueSelector = null;

	// This Bulk Indexing Queue Selector will be used to allocate a queue for an
	// object to be indexed. It goes in round robin manner.
	private static IndexingQueueSelector bulkIndexQueueSelector = null;

	// This Content Bulk Indexing Queue Selector will be used to allocate a
	// queue for an object's content to be indexed. It goes in round robin
	// manner.
	private static IndexingQueueSelector bulkIndexContentQueueSelector = null;

	// static block for reading the default queue's interval value
	static {
		try {
			// Any failure reading the property aborts class loading, so every later use of this
			// class fails with NoClassDefFoundError rather than running with the default interval.
			QUEUE_INTERVAL = WTProperties.getLocalProperties().getProperty("wt.index.defaultQueueInterval", 60);
		} catch (Throwable e) {
			indexLogger.error("Error initializing " + CLASSNAME, e);
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Method used to create Normal Indexing Queues and Bulk Indexing Queues.
	 * After creation of the queues, queue selectors are initialized
	 * @throws WTException
	 */
	public static void createQueues() throws WTException {
		// Bulk queues are built first, then normal queues; the selectors must come last because
		// they read the map values, and a null INDEX_QUEUE_MAP or BULK_INDEX_QUEUE_MAP would make
		// initQueueSelectors throw.
		createBulkIndexQueues();
		createIndexQueues();
		initQueueSelectors();
	}

	/**
	 * Method to initialize the queue selectors for Normal and Bulk Queues. This
	 * method will be called when the queues are created.
	 */
	private static void initQueueSelectors() {
		// Each selector is handed the map values at this moment, so queues added to a map
		// afterwards are not seen by round robin until the selectors are rebuilt.
		indexQueueSelector = new IndexingQueueSelector(
				INDEX_QUEUE_MAP.values());
		bulkIndexQueueSelector = new IndexingQueueSelector(
				BULK_INDEX_QUEUE_MAP.values());
		// The content map is only built when content queue names are configured, so this selector
		// may stay null; getNextBulkIndexContentQueueName falls back to the plain bulk selector in
		// that case.
		if (BULK_INDEX_CONTENT_QUEUE_MAP != null) {
			bulkIndexContentQueueSelector = new IndexingQueueSelector(
					BULK_INDEX_CONTENT_QUEUE_MAP.values());
		}
	}

	/**
	 * Creates all normal indexing queues present in the system. The normal
	 * indexing queues are taken from the configured list of indexing queue
	 * names. If no such list is configured, a default indexing queue will be
	 * created in the system.
	 * 
	 * @throws WTException
	 */
	protected static void createIndexQueues() throws WTException {
		indexLogger.debug("createIndexQueues: BEGIN");

		// Guarded so repeated calls keep the first map and do not double-count NO_OF_QUEUES.
		if (INDEX_QUEUE_MAP == null) { // value is null
			// Map to track all indexing queues present in the system
			INDEX_QUEUE_MAP = new HashMap<String, ProcessingQueue>();

			// read the configured list of indexing queue names
			String queueNameList = IndexConstants.indexQueueNamesList;
			ProcessingQueue queue = null;

			// get the default indexing queue name if no normal indexing
			// queues are configured
			if (queueNameList == null) {
				queueNameList = DEFAULT_INDEX_QUEUE;
			}

			indexLogger
					.debug("createIndexQueues: Index Queue Name List is: "
							+ queueNameList);

			// Names are split on commas without trimming, so "A, B" yields a queue named " B" with
			// a leading space.
			String[] arrNames = queueNameList.split(",");

			// iterate through the list of all the indexing queues
			for (String name : arrNames) {
				indexLogger
						.debug("createIndexQueues: creating Indexing queue: "
								+ name);

				// if a queue with same name already exists, then it is
				// fetched. Else, a queue with that name is created.
				queue = createQueue(name);

				// A null queue is logged and skipped, so NO_OF_QUEUES can end up lower than the
				// number of configured names, including zero.
				if (queue != null) {
					// if a queue object is returned, then this queue is put
					// into INDEX_QUEUE_MAP map
					INDEX_QUEUE_MAP.put(name, queue);

					// increment the number of normal indexing queues
					++NO_OF_QUEUES;
				} else {
					// if queue object cannot be got, then there is some problem
					// during queue creation and hence error is logged
					indexLogger
							.error("IndexQueueController.createIndexQueues:"
									+ ": Unable to create queue with name: "
									+ name);
				}
			}
			indexLogger.debug("createIndexQueues: Index Queue Mape: "
					+ INDEX_QUEUE_MAP);
			indexLogger
					.debug("createIndexQueues: Total number of index queues in system: "
							+ NO_OF_QUEUES);
		}
	}

	/**
	 * Creates all bulk indexing queues present in the system. The bulk
	 * indexing queues are taken from the configured list of bulk indexing
	 * queue names. If no such list is configured, then the bulk indexing
	 * operations will be carried out by the default bulk indexing queue
	 * "Bulk Indexing Queue" of IndexQueueController class.
	 * @throws WTException
	 */
	protected static void createBulkIndexQueues() throws WTException {
		indexLogger.debug("createBulkIndexQueues: BEGIN");

		indexLogger.debug("createBulkIndexQueues: creating Default Bulk "
				+ "Indexing queue: " + DEFAULT_BULK_INDEX_QUEUE);

		// The default bulk queue is looked up or created on every call, even when other bulk queue
		// names are configured and it is not put into the map.
		ProcessingQueue defaultQueue = createQueue(DEFAULT_BULK_INDEX_QUEUE);
		if (defaultQueue == null) {
			indexLogger.error("createBulkIndexQueues:"
					+ ": Unable to create queue with name: "
					+ DEFAULT_BULK_INDEX_QUEUE);
		}

		// Guarded so the map and NO_OF_BULK_INDEX_QUEUES are built once; later calls only repeat
		// the default queue lookup above.
		if (BULK_INDEX_QUEUE_MAP == null) {

			// Map to track all bulk indexing queues present in the system
			BULK_INDEX_QUEUE_MAP = new HashMap<String, ProcessingQueue>();

			// read the configured list of bulk indexing queue names
			String queueNameList = IndexConstants.bulkIndexQueueNamesList;

			// the default bulk indexing queue shall be used for bulk indexing
			// operations, if no bulk indexing queues are configured
			if (queueNameList == null) {
				// If the default queue could not be obtained and nothing is configured, the map
				// stays empty and NO_OF_BULK_INDEX_QUEUES stays 0.
				if (defaultQueue != null) {
					BULK_INDEX_QUEUE_MAP.put(DEFAULT_BULK_INDEX_QUEUE,
							defaultQueue);
					++NO_OF_BULK_INDEX_QUEUES;
				}
			} else {
				indexLogger
						.debug("createBulkIndexQueues: Bulk Index Queue Name List is: "
								+ queueNameList);

				// if there is list of bulk indexing queues specified, then
				// iterate through the list of all the indexing queues names
				String[] arrNames = queueNameList.split(",");
				for (String name : arrNames) {
					indexLogger
							.debug("createBulkIndexQueues: creating Bulk Indexing queue: "
									+ name);

					ProcessingQueue queue = createQueue(name);

					if (queue != null) {
						// if a queue object is returned, then this queue is
						// put into BULK_INDEX_QUEUE_MAP map
						BULK_INDEX_QUEUE_MAP.put(name, queue);
						++NO_OF_BULK_INDEX_QUEUES;
					} else {
						// if queue object cannot be got, then there is some
						// problem during queue creation and hence error is
						// logged
						indexLogger
								.error("IndexQueueController.createBulkIndexQueues:"
										+ ": Unable to create queue with name: "
										+ name);
					}
				}
			}
			indexLogger.debug("createBulkIndexQueues: Bulk Index Queue Mape: "
					+ BULK_INDEX_QUEUE_MAP);
			indexLogger
					.debug("createBulkIndexQueues: Total number of Bulk index queues in system: "
							+ NO_OF_BULK_INDEX_QUEUES);
		}

		// if the Bulk Index Content Queue Map has not been built yet and bulk
		// content indexing queues are configured, create them and store them
		// in the map.
		if (BULK_INDEX_CONTENT_QUEUE_MAP == null
				&& IndexConstants.bulkIndexContentQueueNamesList != null) {

			// Map to track all bulk content indexing queues present in the
			// system
			BULK_INDEX_CONTENT_QUEUE_MAP = new HashMap<String, ProcessingQueue>();

			// read the configured list of bulk content indexing queue names
			String queueNameList = IndexConstants.bulkIndexContentQueueNamesList;
			indexLogger
					.debug("createBulkIndexQueues: Bulk Index Content Queue Name List is: "
							+ queueNameList);

			// iterate through the list of all the bulk content indexing queues
			// names
			String[] arrNames = queueNameList.split(",");
			for (String name : arrNames) {
				indexLogger
						.debug("createBulkIndexQueues: creating Bulk Indexing Content queue: "
								+ name);

				ProcessingQueue queue = createQueue(name);

				if (queue != null) {
					// if a queue object is returned, then this queue is put
					// into BULK_INDEX_CONTENT_QUEUE_MAP
					BULK_INDEX_CONTENT_QUEUE_MAP.put(name, queue);
					++NO_OF_BULK_INDEX_CONTENT_QUEUES;
				} else {
					// if queue object cannot be got, then there is some problem
					// during queue creation and hence error is logged
					indexLogger
							.error("IndexQueueController.createBulkIndexQueues:"
									+ ": Unable to create queue with name: "
									+ name);
				}
			}

			// These two messages report the plain bulk map and count, not the content map just
			// built.
			indexLogger.debug("createBulkIndexQueues: Bulk Index Queue Mape: "
					+ BULK_INDEX_QUEUE_MAP);
			indexLogger
					.debug("createBulkIndexQueues: Total number of Bulk index queues in system: "
							+ NO_OF_BULK_INDEX_QUEUES);
		}
	}

	/**
	 * Returns a map combining the Bulk Indexing queues of
	 * BULK_INDEX_CONTENT_QUEUE_MAP and BULK_INDEX_QUEUE_MAP.
	 * 
	 * @return
	 */
	private static Map<String, ProcessingQueue> getBulkIndexMap() {
		// A fresh map merges both bulk maps; a name present in both keeps the content map's queue
		// because it is put last.
		HashMap<String, ProcessingQueue> map = new HashMap<String, ProcessingQueue>();
		if (BULK_INDEX_QUEUE_MAP != null) {
			map.putAll(BULK_INDEX_QUEUE_MAP);
		}
		if (BULK_INDEX_CONTENT_QUEUE_MAP != null) {
			map.putAll(BULK_INDEX_CONTENT_QUEUE_MAP);
		}
		return map;
	}

	/**
	 * Stops all Bulk Indexing Queues present in the system by deleting their
	 * entries
	 * @throws WTException
	 */
	protected static void stopBulkIndexQueues() throws WTException {
		indexLogger.debug("stopBulkIndexQueues: BEGIN");
		// The returned Map may be empty.
		Collection<ProcessingQueue> collection = getBulkIndexMap().values();
		if (collection.size() > 0) {
			Iterator<ProcessingQueue> queues = collection.iterator();
			while (queues.hasNext()) {
				ProcessingQueue queue = queues.next();
				if (queue != null) {
					if (indexLogger.isInfoEnabled()) {
						indexLogger.info("stop queue " + queue.getName());
					}
					// Stopping only clears the queue's entries; the queue itself is not
					// deactivated here.
					QueueHelper.manager.deleteEntries(queue);
				}
			}
		} else {
			indexLogger.info("bulk queue map is null");
		}
		indexLogger.debug("stopBulkIndexQueues: END");
	}

	/**
	 * Starts all Bulk Indexing Queues present in the system
	 * @throws WTException
	 */
	protected static void reStartBulkIndexQueues() throws WTException {
		indexLogger.debug("reStartBulkIndexQueues: BEGIN");
		// The returned Map may be empty.
		Set<String> set = getBulkIndexMap().keySet();
		if (set.size() > 0) {
			Iterator<String> queues = set.iterator();
			while (queues.hasNext()) {
				String name = queues.next();
				// Queues are looked up again by name rather than taken from the maps, so a queue
				// removed since startup is recreated.
				ProcessingQueue queue = QueueHelper.manager.getQueue(name);
				if (queue == null) {
					try {
						// A stale or uniqueness failure means another process created the queue
						// concurrently, so the existing one is fetched instead.
						queue = QueueHelper.manager.createQueue(name);
					} catch (ObjectIsStaleException e) {
						queue = QueueHelper.manager.getQueue(name);
					} catch (UniquenessException e) {
						queue = QueueHelper.manager.getQueue(name);
					}
				}
				// Runs even when queue is still null after the lookups; the null check below only
				// guards the log message.
				if (!QueueHelper.manager.isActive(queue)) {
					QueueHelper.manager.startQueue(queue);
				}
				if (queue != null) {
					if (indexLogger.isInfoEnabled()) {
						indexLogger.info("restarted bulk queue " + name);
					}
				}
			}
		} else {
			indexLogger.info("bulk queue map is null");
		}
	}

	/**
	 * Returns the active flag and the waiting entry count of each bulk
	 * indexing queue.
	 * 
	 * @return
	 * @throws WTException
	 */
	protected static List<Object[]> getBulkIndexQueueStatus()
			throws WTException {
		indexLogger.debug("getBulkIndexQueueStatus: BEGIN");
		ArrayList<Object[]> array = new ArrayList<Object[]>();
		// The returned Map may be empty.
		Set<String> set = getBulkIndexMap().keySet();
		if (set.size() > 0) {
			Iterator<String> queues = set.iterator();
			while (queues.hasNext()) {
				String name = queues.next();
				ProcessingQueue queue = QueueHelper.manager.getQueue(name);
				if (queue != null) {
					boolean active = QueueHelper.manager.isActive(queue);
					// Each row is {Boolean active, Integer waiting count}; queue names are not
					// included and row order follows HashMap iteration, so rows cannot be matched
					// to names.
					int count = queue.getWaitingEntryCount();
					Object internalArray[] = new Object[] {
							Boolean.valueOf(active), Integer.valueOf(count) };
					array.add(internalArray);
					if (indexLogger.isInfoEnabled()) {
						indexLogger.info("bulk queue " + name + "Active : "
								+ active + " Count : " + count);
					}
				}
			}
		} else {
			indexLogger.info("bulk queue map is null");
		}
		return array;
	}

	/**
	 * Returns a queue object. If bulkQueue is true, then a queue from bulk
	 * indexing queues is fetched else normal indexing queue. containsContent is
	 * checked only if bulkQueue is true.
	 * 
	 * @param bulkQueue
	 * @param containsContent
	 * @return
	 * @throws WTException
	 */
	public static ProcessingQueue getQueue(boolean bulkQueue,
			boolean containsContent) throws WTException {
		ProcessingQueue queue = null;
		if (bulkQueue) {
			queue = getBulkIndexQueue(containsContent);
		} else {
			queue = getIndexQueue();
		}
		return queue;
	}

	/**
	 * Returns a Queue from the Bulk Indexing Queues.
	 * 
	 * @param containsContent
	 *            - indicates whether the request is for content to be indexed
	 *            or not
	 * @return
	 * @throws WTException
	 */
	protected static ProcessingQueue getBulkIndexQueue(boolean containsContent)
			throws WTException {
		ProcessingQueue queue = null;
		String nextQueueName = "";

		// Content requests use content queues only when at least one was created; otherwise they
		// fall through to the plain bulk queues.
		if (containsContent && NO_OF_BULK_INDEX_CONTENT_QUEUES > 0) {
			if (NO_OF_BULK_INDEX_CONTENT_QUEUES == 1) {
				return getFirstQueue(true, true);
			} else {
				// get the next bulk content indexing queue from
				// bulkIndexContentQueueSelector
				nextQueueName = getNextQueueName(true, true);
				queue = BULK_INDEX_CONTENT_QUEUE_MAP.get(nextQueueName);
			}
		} else {
			// With zero bulk queues this takes the selector path, which yields no name and so
			// returns null.
			if (NO_OF_BULK_INDEX_QUEUES == 1) {
				return getFirstQueue(true, false);
			} else {
				// get the next bulk indexing queue from
				// bulkIndexQueueSelector
				nextQueueName = getNextQueueName(true, false);
				queue = BULK_INDEX_QUEUE_MAP.get(nextQueueName);
			}
		}
		return queue;
	}

	/**
	 * Returns a Queue from the Normal Indexing Queues.
	 * @return
	 * @throws WTException
	 */
	protected static ProcessingQueue getIndexQueue() throws WTException {
		ProcessingQueue queue = null;
		String nextQueueName = "";

		// With a single queue the selector is bypassed; with zero queues the selector path is
		// taken and normally returns null.
		if (NO_OF_QUEUES == 1) {
			return getFirstQueue(false, false);
		} else {
			// get the next indexing queue from indexQueueSelector
			nextQueueName = getNextQueueName(false, false);
			queue = INDEX_QUEUE_MAP.get(nextQueueName);
		}
		return queue;
	}

	/**
	 * If only one queue exists in the system, then the queue is returned. This
	 * is to avoid some overhead.
	 * 
	 * @param bulkQueue
	 * @param containsContent
	 * @return
	 */
	private static ProcessingQueue getFirstQueue(boolean bulkQueue,
			boolean containsContent) {
		Collection<ProcessingQueue> queueCollection = null;
		if (bulkQueue) {
			if (containsContent && BULK_INDEX_CONTENT_QUEUE_MAP != null) {
				queueCollection = BULK_INDEX_CONTENT_QUEUE_MAP.values();
			} else {
				queueCollection = BULK_INDEX_QUEUE_MAP.values();
			}
		} else {
			queueCollection = INDEX_QUEUE_MAP.values();
		}
		// The loop keeps the last value seen; with exactly one entry, as callers ensure, that is
		// the only queue. An empty map returns null.
		Iterator<ProcessingQueue> iter = queueCollection.iterator();

		ProcessingQueue queue = null;
		while (iter.hasNext()) {
			queue = iter.next();
		}
		indexLogger.debug("getFirstQueue:: Returning Queue: " + queue);
		return queue;
	}

	/**
	 * Finds out name of the next queue to be allocated to an object for
	 * indexing
	 * 
	 * @param bulkQueue
	 * @param containsContent
	 * @return
	 * @throws WTException
	 */
	private static String getNextQueueName(boolean bulkQueue,
			boolean containsContent) throws WTException {
		String nextQueue = "";
		// Any error from a selector, including a null selector before createQueues has run, falls
		// back to choosing the queue with the fewest total entries.
		try {
			if (bulkQueue) {
				if (containsContent) {
					nextQueue = getNextBulkIndexContentQueueName();
				} else {
					nextQueue = getNextBulkIndexQueueName();
				}
			} else {
				nextQueue = getNextNormalIndexQueueName();
			}
		} catch (Throwable e) { // fall back to the queue with the least
								// number of entries
			indexLogger.debug("Got next queue name as: " + nextQueue);
			ProcessingQueue currentQueue = null;
			int leastCount = -1;
			Collection<ProcessingQueue> queueCollection = null;
			if (bulkQueue) {
				// The fallback never scans the content map, so a content request can be placed on
				// a plain bulk queue.
				queueCollection = BULK_INDEX_QUEUE_MAP.values();
			} else {
				queueCollection = INDEX_QUEUE_MAP.values();
			}
			for (ProcessingQueue queue : queueCollection) {
				if (currentQueue == null) {
					currentQueue = queue;
					leastCount = queue.getTotalEntryCount();
				} else {
					int currentCount = queue.getTotalEntryCount();
					// Strict comparison keeps the first queue found among equals; e.g. counts 5,
					// 3, 3 pick the first queue holding 3.
					if (leastCount > currentCount) {
						currentQueue = queue;
						leastCount = currentCount;
					}
				}
			}
			indexLogger
					.error("Error while finding out queue with least entries. Trying to lookup as per db least counts",
							e);
			// Throws NullPointerException when the scanned map is empty, because no queue was
			// chosen.
			nextQueue = currentQueue.getName();
		}
		return nextQueue;
	}

	/**
	 * Returns the name of the next normal indexing queue from
	 * 'indexQueueSelector'
	 * 
	 * @return
	 */
	private static String getNextNormalIndexQueueName() {
		return indexQueueSelector.getNext();
	}

	/**
	 * Returns the name of the next bulk indexing queue from
	 * 'bulkIndexQueueSelector'
	 * 
	 * @return
	 */
	private static String getNextBulkIndexQueueName() {
		return bulkIndexQueueSelector.getNext();
	}

	/**
	 * Returns the name of the next Content Bulk indexing queue from
	 * 'bulkIndexContentQueueSelector'
	 * 
	 * @return
	 */
	private static String getNextBulkIndexContentQueueName() {
		if (bulkIndexContentQueueSelector == null) {
			return getNextBulkIndexQueueName();
		} else {
			return bulkIndexContentQueueSelector.getNext();
		}
	}

	/**
	 * If a queue with same name already exists, then that queue is fetched.
	 * Else, a queue with that name is created.
	 * 
	 * @param queueName
	 * @return
	 * @throws WTException
	 */
	private static ProcessingQueue createQueue(String queueName)
			throws WTException {
		indexLogger.debug("createQueue BEGIN");
		ProcessingQueue q = null;

		// check if a queue with same name already exists
		q = QueueHelper.manager.getQueue(queueName);

		// if queue with same name does not exist, then create a new
		// indexing queue with this name
		if (q == null) {
			try {
				// The new queue is created through the StandardQueueService manager rather than
				// QueueHelper.manager; the boolean argument is passed through as true.
				ProcessingQueue queue = (ProcessingQueue) createQueue(
						queueName, ProcessingQueue.class);

				// Set the time interval for processing the indexing queue
				QueueHelper.manager.setInterval(queue, QUEUE_INTERVAL);
				q = queue;
			} catch (WTException e) {
				// Handle all the exceptions and return a indexing queue
				indexLogger.debug("IndexQueueController: Exception " + e);
				Throwable t = e.getNestedThrowable();
				// Uniqueness and stale errors mean another node created the same queue
				// concurrently, so it is re-read by name; any other nested cause is rethrown.
				if (t instanceof UniquenessException) {
					indexLogger.debug("IndexQueueController "
							+ "wt.pom.UniquenessException");
					q = QueueHelper.manager.getQueue(queueName);
				} else if (t instanceof ObjectIsStaleException) {
					indexLogger.debug("IndexQueueController "
							+ "wt.pom.ObjectIsStaleException");
					q = QueueHelper.manager.getQueue(queueName);
				} else {
					throw e;
				}
			}
		}

		indexLogger.debug("createQueue: start queue " + queueName);
		indexLogger
				.debug("createQueue: SETTING THE INDEXING QUEUE PROPERTIES");

		return q;
	}

	/**
	 * Method called from external services to add entries to Queues
	 * 
	 * @param objs
	 * @param reason
	 * @param containsObjects
	 * @param containsContent
	 * @throws WTException
	 */
	public static void addEntriesToBulkIndexQueue(
			WTCollection objs,
			String reason,
			boolean containsObjects,
			boolean containsContent) throws WTException {
		// Bulk entries are not enqueued here directly; the request is passed to the index policy
		// manager, which decides queue routing.
		IndexPolicyHelper.manager.index(objs, reason, containsObjects,
				containsContent);
	}

	/////////////////////////////////////////////////////////////////////////////
	// PRIVATE HELPERS
	/////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the Queue Service Manager
	 * 
	 * @return
	 * @throws WTException
	 */
	private static Manager getManager() throws WTException {
		Manager manager = null;

		// get the queue service manager from default ManagerService
		manager = ManagerServiceFactory.getDefault().getManager(
				StandardQueueService.class);

		// if manager is null, then it means problem in locating the service.
		// Exception is thrown
		if (manager == null) {
			// A missing queue service is turned into a WTException so callers never receive a null
			// manager.
			throw new WTException("cant find manager");
		}
		return manager;
	}

	/**
	 * Creates a normal processing queue or schedule queue depending upon the
	 * class specified.
	 * 
	 * @param name
	 * @param queueClass
	 * @return
	 * @throws WTException
	 */
	private static WtQueue createQueue(String name, Class queueClass)
			throws WTException {
		WtQueue queue = null;
		// Create Indexing Queue
		try {
			// Only ProcessingQueue selects a processing queue; every other class, including
			// subclasses, gets a schedule queue.
			if (queueClass == ProcessingQueue.class) {
				queue = ((StandardQueueService) getManager()).createQueue(name,
						true);
			} else {
				queue = ((StandardQueueService) getManager())
						.createScheduleQueue(name, true);
			}
		} catch (WTException e) {
			indexLogger
					.debug("Exception caught in createQueue method" + e);
			throw e;
		}
		return queue;
	}
}
