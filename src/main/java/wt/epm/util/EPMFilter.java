package wt.epm.util;

import java.util.Collection;

import wt.util.WTException;

public interface EPMFilter {

    Collection filter(Collection collection) throws WTException;
}
