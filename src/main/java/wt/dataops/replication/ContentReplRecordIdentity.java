package wt.dataops.replication;

public abstract class ContentReplRecordIdentity extends _ContentReplRecordIdentity {

    static final long serialVersionUID = 1;
}
