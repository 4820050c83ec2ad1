package org.obsara.servlet;

/**
  * interface that defines an object that can be closed.
  */

public interface Closable
{
   /**
    * The single operation an implementer provides to close itself.
    */
   void doClose();
}
