package wt.index;

import wt.util.WTException;

public class IndexingException extends WTException {
}
