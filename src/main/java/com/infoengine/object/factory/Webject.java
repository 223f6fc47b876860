package com.infoengine.object.factory;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import com.infoengine.util.IEException;

public class Webject implements Serializable {

   static final long serialVersionUID = 1;

   private final String name;
   private final Vector<Param> params = new Vector<Param>();

   public Webject(String name) {
      this.name = name == null ? "" : name;
   }

   public String getName() {
      return name;
   }

   public void addParam(Param param) {
      params.addElement(param);
   }

   public Enumeration getParams(String name) {
      Vector<Param> named = new Vector<Param>();
      for (Param param : params)
         if (param.getName().equalsIgnoreCase(name))
            named.addElement(param);
      return named.elements();
   }

   public String paramValue(String name) {
      return paramValue(name, "");
   }

   public String paramValue(String name, String defaultValue) {
      for (Param param : params)
         if (param.getName().equalsIgnoreCase(name) && param.getData() != null)
            return param.getData();
      return defaultValue;
   }

   public Enumeration paramValues(String name) {
      Vector<String> values = new Vector<String>();
      for (Param param : params)
         if (param.getName().equalsIgnoreCase(name) && param.getData() != null)
            values.addElement(param.getData());
      return values.elements();
   }

   public void validate(Class webjectClass, Task task) throws IEException {
      WebjectDef def = (WebjectDef) webjectClass.getAnnotation(WebjectDef.class);
      if (def == null)
         return;
      for (Param param : params) {
         ParameterDef paramDef = parameterDef(def, param.getName());
         if (paramDef == null)
            throw new IEException(null, def.name() + ": unknown parameter " + param.getName());
         int count = 0;
         for (Enumeration e = getParams(param.getName()); e.hasMoreElements(); e.nextElement())
            count++;
         if (paramDef.maxValues() >= 0 && count > paramDef.maxValues())
            throw new IEException(null, def.name() + ": parameter " + param.getName() + " takes at most " + paramDef.maxValues() + " values");
      }
   }

   public Object objectParamValue(String name) {
      Vector<String> values = new Vector<String>();
      for (Enumeration e = paramValues(name); e != null && e.hasMoreElements();)
         values.addElement((String) e.nextElement());
      return values.toArray(new String[values.size()]);
   }

   private static ParameterDef parameterDef(WebjectDef def, String name) {
      for (ParameterDef paramDef : def.parameters())
         if (paramDef.name().equalsIgnoreCase(name))
            return paramDef;
      return null;
   }

   public String toString() {
      StringBuilder text = new StringBuilder("<ie:webject name=\"").append(name).append("\">\n");
      for (Param param : params)
         text.append("  <ie:param name=\"").append(param.getName()).append("\" data=\"").append(param.getData()).append("\"/>\n");
      return text.append("</ie:webject>").toString();
   }
}
