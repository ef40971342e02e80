/*
 * Receives FOCUS_GAINED, FOCUS_LOST and ACTIVATED events for form items, and the commands a form
 * fires.
 */
package com.config;

import javax.microedition.lcdui.Command;

public abstract interface ItemListener
{
  public static final int FOCUS_GAINED = 0;
  public static final int FOCUS_LOST = 1;
  public static final int ACTIVATED = 2;
  
  public abstract void onItemEvent(Object item, int event);
  
  public abstract void onCommand(Command command);
}
