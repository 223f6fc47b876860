package wt.change2;

public interface ChangeRecord2TypeInterface {
}
