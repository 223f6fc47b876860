package com.ptc.core.adapter.server.impl;

import com.infoengine.log.ServiceWriter;
import com.infoengine.object.factory.Task;
import com.infoengine.object.factory.Webject;

import wt.adapter.WebjectDelegate;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;
import wt.util.WTProperties;

public class WebjectDelegateFactory {

   public static TypeAwareWebjectDelegate getDelegate(Webject webject) throws WTException {
      String className = webject.paramValue("CLASS");
      if (className.equals(""))
         className = webject.paramValue("TYPE");
      if (className.regionMatches(true, 0, "WCTYPE|", 0, 7))
         className = className.substring(7);
      int bar = className.indexOf('|');
      if (bar != -1)
         className = className.substring(0, bar);
      Class requestor = Object.class;
      if (!className.equals("")) {
         try {
            requestor = Class.forName(className);
         }
         catch (ClassNotFoundException e) {
            return null;
         }
      }
      DefaultServiceProvider provider = DefaultServiceProvider.getDefault();
      Object delegate = provider.getConfiguredService(requestor, TypeAwareWebjectDelegate.class.getName(), webject.getName());
      if (delegate != null)
         return (TypeAwareWebjectDelegate) delegate;
      final WebjectDelegate basic = (WebjectDelegate) provider.getConfiguredService(requestor, WebjectDelegate.class.getName(),
            webject.getName());
      if (basic == null)
         return null;
      return task -> {
         try {
            return basic.invoke(task, WTProperties.getLocalProperties(),
                  task.getOutputStream() == null ? null : new ServiceWriter(task.getOutputStream()));
         }
         catch (java.io.IOException e) {
            throw new WTException(e);
         }
      };
   }

   public static Task invokeDelegate(TypeAwareWebjectDelegate delegate, Task task) throws WTException {
      return delegate.invoke(task);
   }
}
