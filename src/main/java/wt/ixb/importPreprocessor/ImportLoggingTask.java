package wt.ixb.importPreprocessor;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import wt.facade.ixb.tag.IxTag;
import wt.facade.ixb.tag.IxTagRepository;
import wt.log4j.LogR;

public class ImportLoggingTask implements Callable<Void> {

    private static final Logger logger = LogR.getLogger(ImportLoggingTask.class.getName());

    private final IxTagRepository repository;

    public ImportLoggingTask(IxTagRepository repository) {
        this.repository = repository;
    }

    @Override
    public Void call() throws Exception {
        if (logger.isDebugEnabled()) {
            for (IxTag tag : repository.getAllTags()) {
                logger.debug(tag + ": " + repository.getSubRepository(tag).getAllTaggables().size() + " objects");
            }
        }
        return null;
    }
}
