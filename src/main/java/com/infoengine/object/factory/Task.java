package com.infoengine.object.factory;

import java.io.Serializable;

import com.infoengine.object.IeCollection;
import com.infoengine.object.IeMultipartInputStream;
import com.infoengine.object.IeMultipartOutputStream;
import com.infoengine.object.IeRequest;

public class Task implements Serializable {

   static final long serialVersionUID = 1;

   private final IeRequest request;

   public Task() {
      this(new IeRequest());
   }

   public Task(IeRequest request) {
      this.request = request;
   }

   public Task(Webject webject) {
      this(new IeRequest());
      request.setWebject(webject);
   }

   public IeRequest getRequest() {
      return request;
   }

   public String getName() {
      return request.getTaskName();
   }

   public Webject getWebject() {
      return request.getWebject();
   }

   public Group getContextGroup(String name) {
      return request.getContextGroup(name);
   }

   public Group getContext(String name) {
      return request.getContextGroup(name);
   }

   public IeCollection getVdb() {
      return request.getCollection();
   }

   public Group getVdb(String name) {
      return request.getCollection().getGroup(name);
   }

   public void addVdb(Group group) {
      request.getCollection().addGroup(group);
   }

   public Group getGroupIn() {
      Webject webject = getWebject();
      String groupIn = webject == null ? "" : webject.paramValue("GROUP_IN");
      return groupIn.equals("") ? request.getCollection().lastGroup() : getVdb(groupIn);
   }

   public IeMultipartInputStream getInputStream() {
      return request.getInputStream();
   }

   public IeMultipartOutputStream getOutputStream() {
      return request.getOutputStream();
   }
}
