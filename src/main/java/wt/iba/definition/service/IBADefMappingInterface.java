package wt.iba.definition.service;

import wt.util.WTException;

public interface IBADefMappingInterface {

	boolean isIBAReferred(long definitionId) throws WTException;
}
