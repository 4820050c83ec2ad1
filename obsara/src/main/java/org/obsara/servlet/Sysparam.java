/*
 * Holds one extra system parameter's value with the refId of the configuration it came from; clone
 * copies both fields into a new instance.
 */
package org.obsara.servlet;

class Sysparam implements Cloneable
{
     protected String value = null;
     protected String refId = null;
     
     @Override
     public Object clone()
     {
       Sysparam p = new Sysparam();
       p.value = this.value;
       p.refId = this.refId;
       return p;
     }     
}
