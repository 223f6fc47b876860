package wt.change2;

public interface RelevantRequestData2TypeInterface {
}
