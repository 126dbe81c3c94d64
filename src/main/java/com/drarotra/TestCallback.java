/*
 * Callback interface with one activation method.
 */
package com.drarotra;

public interface TestCallback
{
  public void on_callback_activate();
}
