package wt.part;

public interface WTPartUsageLinkTypeInterface {
}
