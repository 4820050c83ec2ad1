/*
 * Abstract holder of named string properties that can be cleared.
 */
package org.obsara.security.broker;

public abstract class BrokerCommunicationContext
{
   public abstract void setProperty(String name, String value);
   public abstract void clearProperties();
}
