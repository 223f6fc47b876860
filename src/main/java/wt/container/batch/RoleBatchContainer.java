package wt.container.batch;

public interface RoleBatchContainer extends BatchContainer {

    String getAssociationName();

    String getRoleName();

    Object getFromObject();
}
