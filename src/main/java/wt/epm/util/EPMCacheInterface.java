package wt.epm.util;

public interface EPMCacheInterface {
}
