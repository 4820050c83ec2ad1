package org.obsara.log;

/**
 * Dummy Logger class that discards the information without outputting it
 */


public class DummyLogger extends Logger {

  /**
   * Override superclass method
   */
  public void prepare() {
  }

  /**
   * Override superclass method
   */
  public void print(String s) {
  }

  /**
   * Override superclass method
   */
  public void print(String str, String spc) {
  }

  /**
   * Override superclass method
   */
  public void finalize() {
  }

}
