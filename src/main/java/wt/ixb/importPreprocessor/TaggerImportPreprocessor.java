package wt.ixb.importPreprocessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import wt.facade.ixb.staging.IxbReadRepository;
import wt.facade.ixb.tag.IxTag;
import wt.facade.ixb.tag.IxTagRepository;
import wt.facade.ixb.tag.IxTagType;
import wt.ixb.parallelImport.IxRespositoryStream;
import wt.ixb.parallelImport.IxRespositoryStreamImpl;
import wt.ixb.publicforapps.ImportContainer;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.PriorityTransactionRepositories;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.tag.IxTagNameBuilder;
import wt.util.WTException;

/**
 * Preprocesses an {@link IxTagRepository}, allowing {@link TaggedImportBatch} to be grouped and sorted per {@link PriorityTransactionRepositories} as
 * well as a stream conforming to {@link IxRespositoryStream} which will include the serial streams.
 * 
 */
public class TaggerImportPreprocessor implements ImportPreprocessor
{

    /**
     * {@link IxbReadRepository} to be processed
     */
    private IxbReadRepository repository;
    /**
     * Container for priority transaction {@link IxRespositoryStream} objects
     */
    private HashMap<String, PriorityTransactionRepositories> prioTxnRepoMap = new HashMap<String, PriorityTransactionRepositories>();
    /**
     * {@link Importer} that belongs to this preprocessor
     */
    private Importer importer;

    /**
     * Constructor which should be used
     * 
     * @param importer
     *            {@link Importer} belonging to this preprocessor
     * @param repository
     *            {@link IxbReadRepository} to be preprocessed
     */
    public TaggerImportPreprocessor(Importer importer, IxbReadRepository repository)
    {
        this.repository = repository;
        this.importer = importer;

    }

    /*
     * (non-Javadoc)
     * @see wt.ixb.importPreprocessor.ImportPreprocessor#preProcess()
     */
    @Override
    public ImportContainer preProcess() throws WTException
    {
        // A repository that cannot be read by tag yields null rather than an empty container, so
        // callers must expect null.
        if (!(repository instanceof IxTagRepository))
        {
            return null;
        }
        IxTagRepository ixTagRepo = (IxTagRepository) repository;
        // Logging runs before any batches are built; failures inside it are printed and do not
        // stop the import.
        processLogging(ixTagRepo);
        return createRepositories(ixTagRepo.getAllTags(IxTagType.IMPORT_BATCH), ixTagRepo);
    }

    /**
     * Method that creates a collection of {@link PriorityTransactionRepositories} from the {@link IxTagRepository} provided.
     * 
     * @param importTagCollection
     *            {@link Collection} of {@link IxTag} to be processed into repositories
     * @param ixTagRepo
     *            {@link IxTagRepository} of the repository that is to be processed
     * @return {@link ImportContainer} containing the {@link PriorityTransactionRepositories}
     * @throws WTException
     */
    private ImportContainer createRepositories(Collection<IxTag> importTagCollection, IxTagRepository ixTagRepo) throws WTException
    {
        ImportContainer container = new ImportContainer(repository);
        HashMap<String, List<IxTag>> txnTagMap = new HashMap<String, List<IxTag>>();
        List<IxTag> serialTagList = new ArrayList<IxTag>();
        List<String> txnNameList = new ArrayList<String>();
        for (IxTag tag : importTagCollection)
        {
            String tagValue = tag.getValue();
            // Serial batches skip priority grouping and all go into the single serial stream set
            // on the container.
            if (IxTagNameBuilder.isSerialImportTag(tagValue))
            {
                serialTagList.add(tag);
            }
            else
            {
                String transactionTag = IxTagNameBuilder.getTransactionTagName(tagValue);
                // Any batch tag that is neither serial nor carries a transaction name aborts the
                // whole preprocessing step.
                if (transactionTag == null)
                {
                    throw new WTException("Invalid batch tag Name:" + tagValue);
                }
                // The first tag value seen for each transaction is stored, so its priority decides
                // which priority group the whole transaction joins.
                if (!txnTagMap.containsKey(transactionTag))
                {
                    txnTagMap.put(transactionTag, new ArrayList<IxTag>());
                    // Keeps the transaction order of first appearance; the map alone gives no
                    // iteration order.
                    txnNameList.add(tag.getValue());
                }
                txnTagMap.get(transactionTag).add(tag);
            }
        }

        for (String tag : txnNameList)
        {
            // The stored tag value is reduced back to its transaction name to find the tags
            // grouped above.
            Collection<IxTag> txnTagCollection = txnTagMap.get(IxTagNameBuilder.getTransactionTagName(tag));
            // Transactions with the same priority string share one
            // PriorityTransactionRepositories, each adding its own stream.
            PriorityTransactionRepositories priorityLatch = getTxnPriorityLatch(tag);
            priorityLatch.addRepository(createReservoir(txnTagCollection, ixTagRepo));
        }
        // The map is a field, so a second call to preProcess would carry over groups from the
        // first call.
        for (PriorityTransactionRepositories priorityLatch : prioTxnRepoMap.values())
        {
            container.addPriorityTransactionRepositories(priorityLatch);
        }

        if (container.getPriorityTransactionRepositories() != null)
        {
            // Groups are added in hash order and only become ordered through this sort.
            Collections.sort(container.getPriorityTransactionRepositories());
        }
        // The serial stream is always set, even when there are no serial tags, and then holds no
        // batches.
        container.setSerialRepositoryStream(createReservoir(serialTagList, ixTagRepo));
        return container;

    }

    /**
     * Method that retrieves the current {@link PriorityTransactionRepositories} mapped to the txnName provided.
     * 
     * @param txnName
     *            {@link String} name of the transaction
     * @return {@link PriorityTransactionRepositories} corresponding to the transaction, or a newly created instance
     */
    private PriorityTransactionRepositories getTxnPriorityLatch(String txnName)
    {
        // Groups are keyed by the priority string as returned, so two spellings of one priority
        // form separate groups.
        String prioString = IxTagNameBuilder.getPriority(txnName);
        PriorityTransactionRepositories priorityLatch = prioTxnRepoMap.get(prioString);
        if (priorityLatch == null)
        {
            priorityLatch = new PriorityTransactionRepositories(prioString);
            prioTxnRepoMap.put(prioString, priorityLatch);
        }
        return priorityLatch;
    }
    
    /**
     * Method to process the logging for this {@link TaggerImportPreprocessor}
     * 
     * @param ixRepo
     *            {@link IxTagRepository} whose log is being processed
     */
    private void processLogging(IxTagRepository ixRepo)
    {
        ImportLoggingTask loggingTask = new ImportLoggingTask(ixRepo);
        try
        {
            // Runs synchronously on the calling thread even though the task is callable.
            loggingTask.call();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Method that creates a {@link IxRespositoryStream} from the batches specified within the tag collection.
     * 
     * @param importTagCollection
     *            {@link Collection} of {@link IxTag} to be processed
     * @param ixTagRepo
     *            {@link IxTagRepository} that is to be processed
     * @return {@link IxRespositoryStream} container that stores the processed repository information.
     * @throws WTException
     */
    private IxRespositoryStream createReservoir(Collection<IxTag> importTagCollection, IxTagRepository ixTagRepo) throws WTException
    {
        List<TaggedImportBatch> taglist = new ArrayList<TaggedImportBatch>();
        for (IxTag tag : importTagCollection)
        {
            // Batch size and thread count are read from the importer again for every tag.
            taglist.add(new TaggedImportBatch(ixTagRepo, tag, getBatchSize(), getNoOfThreads()));
        }
        // Sorts by the natural order of TaggedImportBatch, so the stream order does not depend on
        // the tag collection order.
        Collections.sort(taglist);
        return new IxRespositoryStreamImpl((IxbReadRepository) ixTagRepo, taglist);
    }

    /**
     * Convenience Method to retrieve number of threads from this class's importer object
     * 
     * @return int number of threads
     * @throws WTException
     */
    private int getNoOfThreads() throws WTException
    {
        return IxbHndHelper.getNoOfThreads(importer);
    }

    /**
     * Convenience Method to retrieve batch size
     * 
     * @return int batch size
     * @throws WTException
     */
    private int getBatchSize() throws WTException
    {
        return IxbHndHelper.getBatchSize(importer);
    }
}
