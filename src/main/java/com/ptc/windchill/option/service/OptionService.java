package com.ptc.windchill.option.service;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import com.ptc.windchill.option.model.Choice;
import com.ptc.windchill.option.model.Option;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface OptionService {

    Map<Option, Set<Choice>> getChoicesByIdentity(Collection<String[]> identities) throws WTException;
}
