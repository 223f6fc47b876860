package com.ptc.windchill.option.service;

import wt.services.ServiceFactory;

public class OptionHelper {

    public static final OptionService service = (OptionService) ServiceFactory.getService(OptionService.class);
}
