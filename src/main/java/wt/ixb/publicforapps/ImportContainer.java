package wt.ixb.publicforapps;

import java.util.ArrayList;
import java.util.List;

import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.parallelImport.IxRespositoryStream;

public class ImportContainer {

    private final IxbReadRepository repository;
    private List<PriorityTransactionRepositories> priorityTransactionRepositories;
    private IxRespositoryStream serialRepositoryStream;

    public ImportContainer(IxbReadRepository repository) {
        this.repository = repository;
    }

    public void addPriorityTransactionRepositories(PriorityTransactionRepositories repositories) {
        if (priorityTransactionRepositories == null) {
            priorityTransactionRepositories = new ArrayList<PriorityTransactionRepositories>();
        }
        priorityTransactionRepositories.add(repositories);
    }

    public List<PriorityTransactionRepositories> getPriorityTransactionRepositories() {
        return priorityTransactionRepositories;
    }

    public void setSerialRepositoryStream(IxRespositoryStream serialRepositoryStream) {
        this.serialRepositoryStream = serialRepositoryStream;
    }
}
