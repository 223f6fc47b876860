package wt.fc;

public interface IdentificationObjectNamespace extends Persistable {
}
