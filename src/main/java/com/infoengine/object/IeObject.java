package com.infoengine.object;

import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;

public class IeObject {

   private final Element element;

   public IeObject(Element element) {
      this.element = element;
   }

   public IeAtt getAtt(String name) {
      Att att = element.getAtt(name);
      return att == null ? null : att.getAtt();
   }
}
