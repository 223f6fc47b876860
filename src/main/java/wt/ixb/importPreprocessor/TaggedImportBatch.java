package wt.ixb.importPreprocessor;

import wt.facade.ixb.staging.IxbReadRepository;
import wt.facade.ixb.tag.IxTag;
import wt.facade.ixb.tag.IxTagRepository;
import wt.ixb.tag.IxTagNameBuilder;
import wt.util.WTException;

public class TaggedImportBatch implements ImportBatch, Comparable<TaggedImportBatch> {

    private final IxTagRepository repository;
    private final IxTag tag;

    public TaggedImportBatch(IxTagRepository repository, IxTag tag, int batchSize, int noOfThreads) {
        this.repository = repository;
        this.tag = tag;
    }

    @Override
    public IxbReadRepository getRepository() throws WTException {
        return (IxbReadRepository) repository.getSubRepository(tag);
    }

    @Override
    public int compareTo(TaggedImportBatch other) {
        String mine = IxTagNameBuilder.getBatch(tag.getValue());
        String theirs = IxTagNameBuilder.getBatch(other.tag.getValue());
        try {
            return Long.compare(Long.parseLong(mine), Long.parseLong(theirs));
        }
        catch (NumberFormatException e) {
            return mine.compareTo(theirs);
        }
    }
}
