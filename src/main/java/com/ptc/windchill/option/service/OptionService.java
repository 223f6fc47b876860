package com.ptc.windchill.option.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ptc.windchill.option.delegate.OptionSetDelegateResult;
import com.ptc.windchill.option.model.Choice;
import com.ptc.windchill.option.model.Option;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.method.RemoteInterface;
import wt.option.ChoiceMappable;
import wt.util.WTException;

@RemoteInterface
public interface OptionService {

    Map<Option, Set<Choice>> getChoicesByIdentity(Collection<String[]> identities) throws WTException;

    Map<ChoiceMappable, List<Choice>[]> getChoices(Collection<ChoiceMappable> choiceMappables) throws WTException;

    WTValuedMap getOptionForChoices(WTCollection choices) throws WTException;

    OptionSetDelegateResult getAssignedOptionSets(WTSet optionSetAssignees) throws WTException;
}
