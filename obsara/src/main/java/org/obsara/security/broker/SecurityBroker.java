/*
 * Declares the storage and authentication contract for users, roles and check points. A caller
 * first runs init with a SecurityBrokerConfig, then calls prepare for a request to obtain a
 * BrokerCommunicationContext. Every lookup, save, delete and authentication method takes that
 * context as its first argument. Failures are reported through separate exception types for
 * missing entities, failed saves, failed deletes and failed authentication.
 */
package org.obsara.security.broker;

import org.obsara.security.AuthenticationException;
import org.obsara.security.CheckPoint;
import org.obsara.security.DeleteSecurityEntityException;
import org.obsara.security.MissingSecurityEntityException;
import org.obsara.security.Role;
import org.obsara.security.SaveSecurityEntityException;
import org.obsara.security.User;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.MutableInt;

public interface SecurityBroker
{
   // methods to init the broker
   public void init(ObsaRaRequest mmr, SecurityBrokerConfig config) throws SecurityBrokerException;
   public BrokerCommunicationContext prepare(ObsaRaRequest mmr) throws SecurityBrokerException;

   // User methods.
   User getUser(BrokerCommunicationContext bcc, String id) throws MissingSecurityEntityException;
   User getUserByEmail(BrokerCommunicationContext bcc, String id) throws MissingSecurityEntityException;
   void deleteUser(BrokerCommunicationContext bcc, String id) throws DeleteSecurityEntityException;
   void saveUser(BrokerCommunicationContext bcc, User ur) throws SaveSecurityEntityException;

   User[] getUsers(BrokerCommunicationContext bcc) throws MissingSecurityEntityException;
   /**
    * Paged form: start and count select a slice of users, and a MutableInt is passed alongside for
    * a total.
    */
   User[] getUsers(BrokerCommunicationContext bcc, int start, int count, MutableInt total) throws MissingSecurityEntityException;
   /**
    * Takes the same paging arguments as getUsers, narrowed by a criteria string.
    */
   User[] searchUsers(BrokerCommunicationContext bcc, String criteria, int start, int count, MutableInt total) throws MissingSecurityEntityException;

   /**
    * Returns nothing, so failure is signalled only by AuthenticationException.
    */
   void authenticateUser(BrokerCommunicationContext bcc, User ur, String password, String externalUserId) throws AuthenticationException;


   // Role methods.
   Role getRole(BrokerCommunicationContext bcc, String id) throws MissingSecurityEntityException;
   void deleteRole(BrokerCommunicationContext bcc, String id) throws DeleteSecurityEntityException;
   /**
    * Unlike the other lookups, the list methods for roles and check points declare no checked
    * exception.
    */
   Role[] getRoles(BrokerCommunicationContext bcc);
   void saveRole(BrokerCommunicationContext bcc, Role ur) throws SaveSecurityEntityException;


   // CheckPoint methods.
   CheckPoint getCheckPoint(BrokerCommunicationContext bcc, String id) throws MissingSecurityEntityException;
   CheckPoint[] getCheckPoints(BrokerCommunicationContext bcc);
   void deleteCheckPoint(BrokerCommunicationContext bcc, String id) throws DeleteSecurityEntityException;
   void saveCheckPoint(BrokerCommunicationContext bcc, CheckPoint ur) throws SaveSecurityEntityException;
}
