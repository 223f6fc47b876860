package com.ptc.core.adapter.server.impl;

import com.infoengine.object.factory.Task;

import wt.util.WTException;

public interface TypeAwareWebjectDelegate {

   public Task invoke(Task task) throws WTException;
}
