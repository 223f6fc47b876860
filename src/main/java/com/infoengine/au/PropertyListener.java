package com.infoengine.au;

public interface PropertyListener {

   public void refreshProperties();
}
