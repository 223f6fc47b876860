/*
 * Computes display identifiers for translatable objects in bulk, running batches under 2000
 * objects on the caller's thread and larger ones on a shared fixed-size thread pool.
 * populateTranslatedIdentities splits the list round-robin into one share per pool thread and
 * submits each share as a callable wrapped in a future task. A latch counted down by every
 * callable lets the caller wait, after which it merges each returned identity map into
 * IdentityCacheMaps. Each callable runs under the caller's method context, or a new one derived
 * from it, and feeds sublists of about 1000 objects to populateIdentity. populateIdentity
 * registers row objects, keeps only translatable types and prepares their displayIdentifier
 * attribute in the session locale.
 */
package wt.identity;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.DisplayOperationIdentifier;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import wt.jmx.core.NamedThreadFactory;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodLocalMap;
import wt.pom.DBProperties;
import wt.services.ServiceProviderHelper;
import wt.session.SessionHelper;
import wt.type.TypedUtility;
import wt.util.WTException;

public final class BatchIdentityPopulator {

    private static final Logger LOGGER = LogR.getLogger(BatchIdentityPopulator.class.getName());
    /**
     * Looked up once under the "logical" key and used to resolve the displayIdentifier attribute
     * for each translatable type.
     */
    private static IdentifierFactory IDENTIFIER_FACTORY = (IdentifierFactory) ServiceProviderHelper.getService(IdentifierFactory.class, "logical");
    private static final int THRESHOLD_BATCH_SIZE = 2000; // below this size no thread pool is used ...all the work is done inside the current thread.
    private static final int TASK_POOL_SIZE;
    /**
     * Per-callable sublist target: a share of 2500 objects gives 2500/1000 = 2 sublists, so each
     * prepare call handles about 1250 instances.
     */
    private static final int THRESHOLD_CHUNK_SIZE = 1000;
    /**
     * Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait rather than
     * spawn threads; idle threads die after 15 seconds.
     */
    private static final ThreadPoolExecutor THREADPOOLEXECUTOR;
    /**
     * The task and callable are inner classes, so they are instantiated through this single
     * instance.
     */
    private static BatchIdentityPopulator BIP;
	private static final String DISPLAY_IDENTIFIER_ATTR_NAME = "displayIdentifier";

	// 	define threadefactory and threadpoolsize and threadpool ..as a static constant inside BatchIdentityPopulator.java.
    static{
		final long toMillis = TimeUnit.SECONDS.toMillis(15);
		// At least three threads; otherwise one per five allowed database connections, for example
		// 100 connections give 20 threads.
		TASK_POOL_SIZE = Math.max( 3, (int)(DBProperties.MAX_DB_CONNECTIONS/5));
		THREADPOOLEXECUTOR = new ThreadPoolExecutor( TASK_POOL_SIZE, TASK_POOL_SIZE, toMillis, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory( "BatchIdentityPopulator Task Executor", false ));
		THREADPOOLEXECUTOR.allowCoreThreadTimeOut(true);
		BIP = new BatchIdentityPopulator();
    }

	// Prepares the display identifiers of the translatable objects in one batch.
	private static TypeInstance[] populateIdentity(List <Object> objects) throws WTException{
		// Stays null when no object is translatable, including for an empty list.
		TypeInstance[] ti_prepared_array = null;

		List<TypeInstanceIdentifier> ti_list = new ArrayList<TypeInstanceIdentifier>(objects.size());
		List <AttributeTypeIdentifier> ati_list = new ArrayList<AttributeTypeIdentifier>();
		Map<TypeIdentifier, Boolean> typeTranslationCache = new HashMap<TypeIdentifier, Boolean>();
		boolean translatableObject = false;

		for (Object obj : objects) {
			TypeIdentifier ti  = TypedUtility.getTypeIdentifier(obj);
			TypeInstanceIdentifier tii = TypedUtility.getTypeInstanceIdentifier(obj);
			// Registers the object under its instance identifier for the prepare call below; the
			// registrations are cleared only after a prepare actually runs.
			IdentityCacheMaps.getInstance().putRowObject(tii, obj);

			translatableObject = false;

			// Translatability is decided once per type within this batch, so objects of the same
			// type skip the factory check.
			if(typeTranslationCache.containsKey(ti))
			{
				translatableObject = typeTranslationCache.get(ti);
			}
			else
			{
				if(IdentityFactory.isTranslatableObject2(obj))
				{
					typeTranslationCache.put(ti, true);	
					translatableObject = true;
				}
				else
					typeTranslationCache.put(ti, false);
			}
			if(translatableObject)
			{
				AttributeTypeIdentifier ati = null;
				try
				{
					ati = (AttributeTypeIdentifier) IDENTIFIER_FACTORY.get(DISPLAY_IDENTIFIER_ATTR_NAME, ti);
				}
				catch(Exception e)
				{
					// A failed lookup is logged and the object is still queued for preparation,
					// just without adding an attribute identifier.
					LOGGER.error("Error getting AttributeTypeIdentifier for TypeIdentifier --->"+ti, e);
				}
				
				if (ati != null) {
					// Several objects of one type share an attribute identifier, so each is passed
					// to prepare only once.
					if (!ati_list.contains(ati))
						ati_list.add(ati);
				}
				ti_list.add(tii);
			}
		}
		if(LOGGER.isDebugEnabled())
		{
			LOGGER.debug("ati_list :: "+ ati_list);
			LOGGER.debug("ti_list :: "+ ti_list);
		}
		if (!ti_list.isEmpty())
		{
			Locale lc = SessionHelper.getLocale();
			AttributeTypeIdentifier[] ati_prepared_array = (AttributeTypeIdentifier[]) ati_list.toArray(new AttributeTypeIdentifier[ati_list.size()]);
			ti_prepared_array  = TypedUtility.prepare((TypeInstanceIdentifier[]) ti_list.toArray(new TypeInstanceIdentifier[ti_list.size()]), ati_prepared_array, new DisplayOperationIdentifier(), lc, true, true);
			IdentityCacheMaps.getInstance().clearRowObjects();
		}

		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Type Instance Array ::"+ ti_prepared_array);
		return ti_prepared_array;
	}

	/**
	 * Splits a list of objects round-robin into the given number of lists
	 * @param list
	 * @param sizee number of lists
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 * @return list of objects
	 */
	static <T> List<List<T>> split(List<T> list, int sizee) throws NullPointerException, IllegalArgumentException {
		if(list == null) {
			throw new NullPointerException("list is null.");
		}
		if(sizee <= 0) {
			throw new IllegalArgumentException("size must be more than 0.");
		}
		List<List<T>> splitList = new ArrayList<List<T>>(sizee);
		for(int i = 0; i < sizee; i++) {
			splitList.add(new ArrayList<T>());
		}

		int i = 0;
		for(T t : list) {
			List<T> sub = splitList.get(i);
			sub.add(t);
			// Round-robin placement: five elements into two lists give [a, c, e] and [b, d], so
			// sizes differ by at most one.
			i = (i + 1) % sizee;
		}
		return splitList;
	}

	// Populates the translated identities of the given objects, in parallel for large lists.
	public static void populateTranslatedIdentities(List <Object> objects)
	{
	    if(IdentityFactory.getCalculateTranslatedValue()) // skip when translated values are not to be calculated
        {
			int size = objects.size();
			if(size >= THRESHOLD_BATCH_SIZE)
			{
				// One count per submitted task; each callable counts down in a finally block, so a
				// failing task still releases the wait.
				final CountDownLatch cdl = new CountDownLatch(TASK_POOL_SIZE);
				// Used as the number of lists, not their length: 2000 objects with 3 threads gives
				// 2000/666 = 3 lists of 667, 667 and 666.
				int chunkSize = Math.max( 1, (int) ( size / ((int) (size /TASK_POOL_SIZE))));
				if(LOGGER.isDebugEnabled())
					LOGGER.debug("size "+size+"\tsizee "+chunkSize);
				List<List<Object>> objectsList = split(objects, chunkSize);
				List<IdentityPopulatorTask> futures = new ArrayList<IdentityPopulatorTask>();
				long toMillis = System.currentTimeMillis();

				// Exactly TASK_POOL_SIZE tasks are submitted, each taking the list at its own
				// index.
				for(int i = 0; i < TASK_POOL_SIZE; i++)
				{
					IdentityPopulatorCallable tasklet = BIP.new IdentityPopulatorCallable(objectsList.get(i), cdl);
					IdentityPopulatorTask task = BIP.new IdentityPopulatorTask(tasklet);
					futures.add(task);
					THREADPOOLEXECUTOR.execute(task);
				}

				try
				{
					// An interrupt is only logged; the get calls below still block until each task
					// finishes.
					cdl.await();
				}
				catch(InterruptedException ex)
				{
					LOGGER.error("exception in threadPoolExecutor.execute ",ex);
				}

				try
				{
					for(int i = 0; i < TASK_POOL_SIZE; i++)
					{
						// Each map is a copy made inside the worker's context; merging it here
						// makes the worker results visible to the caller's context. A task failure
						// surfaces as ExecutionException and stops merging the remaining maps.
						final Map<String, Object> objectsTranslationMap = (Map<String, Object>) futures.get(i).get();
						IdentityCacheMaps.getInstance().addIdentityMap(objectsTranslationMap);
						if(LOGGER.isDebugEnabled())
							LOGGER.debug("MAP "+objectsTranslationMap.size());
					}
				}
				catch(InterruptedException | ExecutionException ex)
				{
					LOGGER.error("exception in taking value out of IdentityPopulatorTask ", ex);
				}
				if(LOGGER.isDebugEnabled())
				{
					toMillis = System.currentTimeMillis() - toMillis;
					LOGGER.debug("***populateIdentities total time ::"+toMillis+ "for "+ objects.size()+ " objects.  "+Thread.currentThread());
				}
			}
			else // below the threshold no threads are started.
			{
				if(LOGGER.isDebugEnabled())
				{
					LOGGER.debug("LESS DATA THAN THRESHOLD_BATCH_SIZE "+size);
				}
				try
				{
					// The prepared array is discarded; the call is made for its effect on the
					// identity caches.
					populateIdentity(objects);
				} 
				catch(WTException ex)
				{
					LOGGER.error("exception in populateIdentity in main thread ",ex);
				}
			}
        }
		return;
	}

    /**
     * Exposes the callable's returned map through get(), which the caller uses after the latch
     * opens.
     */
    public class IdentityPopulatorTask extends FutureTask
    {
        public IdentityPopulatorTask(Callable callable) {
            super(callable);
        }
    }

	// Populates the identities of its share of objects and returns a copy of the resulting identity map.
	public class IdentityPopulatorCallable implements Callable
    {
		private final MethodContext parent;
	    private final List<Object> objects;
        private final CountDownLatch latch;
        IdentityPopulatorCallable(List<Object> objects, CountDownLatch latch) {
            this.latch = latch;
            this.objects = objects;
	        // Captured on the submitting thread, because pool threads run call() without that
	        // thread's context.
	        this.parent = MethodContext.getContext();
        }

        @Override
        public Object call() throws Exception {
            // a thread without a method context gets a new one based on the caller's context
            boolean isNew = false;
            // A pool thread may still hold a context; only a context created here is unregistered
            // afterwards.
            MethodContext ctx = MethodContext.getContext(Thread.currentThread());
            if(ctx == null) {
                ctx = new MethodContext(parent);
                isNew = true;
            }

            try {
                long toMillis =  System.currentTimeMillis();
				// The division is on integers before ceil, so 667 objects give 0 and the max
				// raises it to one sublist.
				final int sizee = Math.max(1, (int) Math.ceil(objects.size()/THRESHOLD_CHUNK_SIZE));
				List<List<Object>> objectsList = split(objects, sizee);
				if(LOGGER.isDebugEnabled())
					LOGGER.debug("size "+sizee);
                for (List<Object> listOfObjects : objectsList) {
					long subListTime = 0;
					if (LOGGER.isDebugEnabled()) {
						subListTime = System.currentTimeMillis();
					}
                    populateIdentity(listOfObjects);
                    if (LOGGER.isDebugEnabled()) {
                        subListTime = System.currentTimeMillis() - subListTime;
                        LOGGER.debug("	IdentityPopulatorCallable time ::" + subListTime + "for " + listOfObjects.size() + " objects.  " + Thread.currentThread());
                    }
                }

				// Read from the worker's own context; a plain HashMap copy is returned so the
				// result can be merged after the context is unregistered.
				MethodLocalMap imap = IdentityCacheMaps.getInstance().getIdentityMap();
				Map<String, Object> copyMap = new HashMap<String, Object>();
				copyMap.putAll(imap);

                if (LOGGER.isDebugEnabled()) {
                    toMillis = System.currentTimeMillis() - toMillis;
                    LOGGER.debug("	IdentityPopulatorCallable total time ::" + toMillis+ "for " + objects.size() + " objects.  "+Thread.currentThread()+"\t :: "+copyMap.size());
                }
                return copyMap;
            } finally {
                // Counted down before unregistering so the waiting caller is released on success
                // and on any exception.
                latch.countDown();
                if(isNew) {
                    ctx.unregister();
                }
            }
        }
    }
	
}
