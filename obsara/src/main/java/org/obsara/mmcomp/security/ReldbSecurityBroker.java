/*
 * Keeps users, roles and checkpoints of the security layer in a relational database, running named
 * SQL patterns that are read from a text file. init reads the connection name and the pattern
 * file, and registers the file so that doChange reloads the patterns when it changes. It also
 * creates and seeds the tables when the CheckTables query finds none. Each operation casts the
 * context from prepare to ReldbBrokerPreparedContext, sets named properties on it, and runs a
 * pattern by name: execQ for queries, exec for statements. A full user read calls getRole per role
 * row, and each role calls getCheckPoint per row, so nested queries share one context and its
 * properties.
 */
package org.obsara.mmcomp.security;

import java.io.File;

import org.obsara.cache.FileChangeNotification;
import org.obsara.config.ConfigParameterException;
import org.obsara.security.Role;
import org.obsara.security.broker.BrokerCommunicationContext;
import org.obsara.security.broker.SecurityBroker;
import org.obsara.security.broker.SecurityBrokerConfig;
import org.obsara.security.broker.SecurityBrokerException;
import org.obsara.util.JdbcConnection;
import org.obsara.util.MutableInt;
import org.obsara.util.XString;

public class ReldbSecurityBroker implements SecurityBroker, FileChangeNotification
{
   /**
    * Name of the jdbcConnection configuration, taken from the conn parameter in init and used to
    * look up conConfig.
    */
   public String conName = "";
   /**
    * Set first thing in init; encryptor() and prepare both read it, so neither works before init
    * has run.
    */
   protected SecurityBrokerConfig sbconfig = null;
   /**
    * Looked up in init and handed to JdbcConnection by prepare for every new context.
    */
   private org.obsara.config.Config conConfig = null;
   private org.obsara.log.Logger logger;
   /**
    * Maps each pattern name to its SqlPattern, as filled by loadSQLPatterns; saveUser checks it
    * for an optional GetUserIdByName pattern.
    */
   protected java.util.HashMap patterns = new java.util.HashMap();
   /**
    * Created lazily by encryptor() and then reused for the life of the broker.
    */
   private org.obsara.security.Encryptor _encryptor = null;

   /**
    * On the first call, instantiates the class named by the encryptor parameter through its
    * no-argument constructor, or takes the system encryptor when no class is named. Any failure
    * during lookup or creation also falls back to the system encryptor, so later calls get a
    * non-null cached instance as long as SystemContext supplies one.
    */
   private org.obsara.security.Encryptor encryptor()
   {
      if (_encryptor == null)
      {
         try
         {
            String encryptorClassName = sbconfig.getParameter("encryptor").stringValue(null);
            if (encryptorClassName == null)
            {
               _encryptor = org.obsara.servlet.SystemContext.encryptor();
            }
            else
            {
               _encryptor = (org.obsara.security.Encryptor) Class.forName(encryptorClassName).newInstance();
            }
         }
         catch(Exception e)
         {
            e.printStackTrace();
            _encryptor = org.obsara.servlet.SystemContext.encryptor();
         }
      }
      return _encryptor;
   }

   /**
    * With a challenge, the client is expected to send the stored password hashed with that
    * challenge, so the stored value is hashed the same way and compared. Without one, the plain
    * password is hashed with the system challenge and compared to the stored value. Returning
    * normally means success; every mismatch throws AuthenticationException.
    */
   private void _authenticateUser(org.obsara.security.User user, String password, String challenge) throws org.obsara.security.AuthenticationException
   {
      if (challenge != null)
      {
         String pass = encryptor().oneWayEncrypt(user.getPassword(), challenge);
         if (pass.equals(password)) return;
         else throw new org.obsara.security.AuthenticationException("Invalid password for user " + user.getName());
      }
      String systemChallenge = org.obsara.servlet.SystemConfig.systemChallenge();
      // An input that is already encrypted under the system challenge is refused. Without this
      // check, submitting the stored hash itself would match at the second comparison below,
      // because both sides would then be hashed once more.
      if (encryptor().isEncrypted(password, systemChallenge))
      {
         throw new org.obsara.security.AuthenticationException("Invalid password for user " + user.getName());
      }
      String upass = user.getPassword();
      password = encryptor().oneWayEncrypt(password, systemChallenge);
      if (password.equals(upass)) return;
      // The second comparison accepts a stored password kept as plain text: both the input and the
      // stored value are hashed, so equal plain texts give equal hashes.
      upass = encryptor().oneWayEncrypt(upass, systemChallenge);
      if (password.equals(upass)) return;
      throw new org.obsara.security.AuthenticationException("Invalid password for user " + user.getName());
   }

   /**
    * Maps null to "", so context properties and entity attributes never receive null.
    */
   private String safeval(String s)
   {
      if (s == null) return "";
      else return s;
   }

   /**
    * Builds a User from the row the cursor is on, so the caller must already have called next. The
    * six fixed columns fill the constructor and id. Every other column becomes a string attribute,
    * with null values turned into "". With full set, the user's roles are loaded as well, which
    * runs further queries on the same context.
    */
   private org.obsara.security.User openUser(org.obsara.security.broker.BrokerCommunicationContext bcc, java.sql.ResultSet rs, boolean full) throws Exception
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      String id = rs.getString("ID");
      String name = rs.getString("NAME");
      String password = rs.getString("PASSWORD");
      String fullname = rs.getString("FULLNAME");
      String email = rs.getString("EMAIL");
      String disabled = rs.getString("DISABLED");
      // The account counts as disabled only when the column text is exactly "true"; null, "TRUE"
      // or "1" all read as enabled. saveUser writes the flag as "true" or "false", so the value
      // round-trips.
      org.obsara.security.User user = new org.obsara.security.User(name, password, email, fullname, ((disabled != null) && disabled.equals("true")));
      user.setId(id);
      java.sql.ResultSetMetaData md = rs.getMetaData();
      int columnCount = md.getColumnCount();
      for (int i = 1; i <= columnCount; i++)
      {
         String colName = md.getColumnLabel(i);
         // An empty or blank label falls back to the column name.
         if (colName == null || colName.trim().length() == 0) colName = md.getColumnName(i);
         // The comparison is exact and case-sensitive, so a column returned as lowercase id would
         // also be stored as an attribute.
         if (colName.equals("ID") || colName.equals("NAME") || colName.equals("PASSWORD") || colName.equals("FULLNAME") || colName.equals("EMAIL") || colName.equals("DISABLED")) continue;
         String colValue = rs.getString(i);
         user.setAttribute(colName, safeval(colValue));
      }
      if (!full) return user;
      fillRolesOfUser(bcc, user);
      return user;
   }

   /**
    * Sets userid and username, runs GetRolesofUser, and resolves each NAME in the result through
    * getRole, which also loads that role's checkpoints. getRole overwrites rolename and roleid on
    * the shared context, and a role name it cannot find throws and ends the whole fill.
    */
   public void fillRolesOfUser(org.obsara.security.broker.BrokerCommunicationContext bcc, org.obsara.security.User user) throws Exception
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      context.setProperty("userid", XString.safe(user.getId()));
      context.setProperty("username", user.getName());
      java.sql.ResultSet rs = context.execQ("GetRolesofUser");
      if (rs != null)
      {
         while (rs.next())
         {
            org.obsara.security.Role role = getRole(bcc, rs.getString("NAME"));
            user.addRole(role);
         }
         rs.getStatement().close();
      }
   }

   /**
    * Looks up one user by name and loads their roles. A null result set, an empty result or any
    * other exception all surface as MissingSecurityEntityException; for other exceptions only the
    * original message is kept. When several rows match, only the first is used.
    */
   public org.obsara.security.User getUser(org.obsara.security.broker.BrokerCommunicationContext bcc, String userName) throws org.obsara.security.MissingSecurityEntityException
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      try
      {
         context.setProperty("username", userName);
         java.sql.ResultSet rs = context.execQ("GetUserInfoByName");
         if (rs == null) throw new org.obsara.security.MissingSecurityEntityException("User " + userName + " not found.");
         if (!rs.next())
         {
            rs.getStatement().close();
            throw new org.obsara.security.MissingSecurityEntityException("User " + userName + " not found.");
         }
         org.obsara.security.User user = openUser(bcc, rs, true);
         rs.getStatement().close();
         return user;
      }
      catch (Exception e)
      {
         throw new org.obsara.security.MissingSecurityEntityException(e.getMessage());
      }
   }

   /**
    * Same flow as getUser, keyed on email. A null email is sent as "", so it matches only what the
    * GetUserInfoByEmail pattern matches for an empty value.
    */
   public org.obsara.security.User getUserByEmail(org.obsara.security.broker.BrokerCommunicationContext bcc, String email) throws org.obsara.security.MissingSecurityEntityException
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      try
      {
         context.setProperty("email", safeval(email));
         java.sql.ResultSet rs = context.execQ("GetUserInfoByEmail");
         if (rs == null) throw new org.obsara.security.MissingSecurityEntityException("User with Email '" + email + "' not found.");
         if (!rs.next())
         {
            rs.getStatement().close();
            throw new org.obsara.security.MissingSecurityEntityException("User with Email '" + email + "' not found.");
         }
         org.obsara.security.User user = openUser(bcc, rs, true);
         rs.getStatement().close();
         return user;
      }
      catch (Exception e)
      {
         throw new org.obsara.security.MissingSecurityEntityException(e.getMessage());
      }
   }

   /**
    * Reads every row of GetAllUsers without roles (full is false), so no nested role or checkpoint
    * queries run. Rows come back in the order the pattern returns them.
    */
   public org.obsara.security.User[] getUsers(org.obsara.security.broker.BrokerCommunicationContext bcc) throws org.obsara.security.MissingSecurityEntityException
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      org.obsara.security.User[] result = null;
      try
      {
         java.util.LinkedList list = new java.util.LinkedList();
         java.sql.ResultSet rs = context.execQ("GetAllUsers");
         if (rs != null)
         {
            while (rs.next())
            {
               list.addLast(openUser(bcc, rs, false));
            }
            rs.getStatement().close();
            result = new org.obsara.security.User[list.size()];
         }
         list.toArray(result);
         return result;
      }
      catch(Exception e)
      {
         throw new org.obsara.security.MissingSecurityEntityException(e);
      }
   }

   /**
    * Paged form of getUsers. from is the number of leading rows to skip and amount is the largest
    * number of users returned. Every row is still walked so that noi receives the total row count.
    * Example: from=10, amount=5 over 23 rows returns rows 11 to 15 and sets noi to 23. With a null
    * result set, noi keeps its value and an empty array comes back.
    */
   public org.obsara.security.User[] getUsers(org.obsara.security.broker.BrokerCommunicationContext bcc, int from, int amount, MutableInt noi) throws org.obsara.security.MissingSecurityEntityException
   {
      org.obsara.security.User[] result = null;
      try
      {
         // A sum of from and amount above Integer.MAX_VALUE wraps negative, and then no row
         // satisfies count <= to.
         int to = from + amount;
         ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
         java.util.LinkedList list = new java.util.LinkedList();
         java.sql.ResultSet rs = context.execQ("GetAllUsers");
         if (rs != null)
         {
            int count = 0;
            while (rs.next())
            {
               count++;
               // count is 1-based here, so rows from+1 through from+amount qualify; only those
               // rows are turned into User objects.
               if (count > from && count <= to)
               {
                  org.obsara.security.User user = openUser(bcc, rs, false);
                  list.addLast(user);
               }
            }
            rs.getStatement().close();
            noi.value = count;
         }
         result = new org.obsara.security.User[list.size()];
         list.toArray(result);
         return result;
      }
      catch(Exception e)
      {
         throw new org.obsara.security.MissingSecurityEntityException(e);
      }
   }

   /**
    * searchCriteria is a ';'-separated list of name=value items, and each one becomes a context
    * property that the SearchUsers pattern can use. For example, "fullname=A%;disabled=false" sets
    * fullname to "A%" and disabled to "false". Paging and the noi count then work as in the paged
    * getUsers.
    */
   public org.obsara.security.User[] searchUsers(org.obsara.security.broker.BrokerCommunicationContext bcc, String searchCriteria, int from, int amount, MutableInt noi) throws org.obsara.security.MissingSecurityEntityException
   {
      org.obsara.security.User[] result = null;
      try
      {
         int to = from + amount;
         ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
         org.obsara.util.StringParser parser = new org.obsara.util.StringParser(searchCriteria, ';');
         while (!parser.eos())
         {
            String definition = parser.nextItem();
            String prmName = org.obsara.util.XString.before(definition, '=', "");
            String prmValue = org.obsara.util.XString.after(definition, '=', "");
            // Items whose part before '=' comes back empty set nothing. An item named like a fixed
            // property, such as username, overwrites that property on the shared context.
            if (prmName.length() > 0)
            {
               context.setProperty(prmName, safeval(prmValue));
            }
         }
         java.util.LinkedList list = new java.util.LinkedList();
         java.sql.ResultSet rs = context.execQ("SearchUsers");
         if (rs != null)
         {
            int count = 0;
            while (rs.next())
            {
               count++;
               if (count > from && count <= to)
               {
                  org.obsara.security.User user = openUser(bcc, rs, false);
                  list.addLast(user);
               }
            }
            rs.getStatement().close();
            noi.value = count;
         }
         result = new org.obsara.security.User[list.size()];
         list.toArray(result);
         return result;
      }
      catch (Exception e)
      {
         throw new org.obsara.security.MissingSecurityEntityException(e);
      }
   }

   /**
    * Passes only username to the RemoveUser pattern. Any failure is wrapped in
    * DeleteSecurityEntityException.
    */
   public void deleteUser(org.obsara.security.broker.BrokerCommunicationContext bcc, String userName) throws org.obsara.security.DeleteSecurityEntityException
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      try
      {
         context.setProperty("username", userName);
         context.exec("RemoveUser");
         return;
      }
      catch (Exception e)
      {
         throw new org.obsara.security.DeleteSecurityEntityException(e);
      }
   }

   /**
    * Sets the fixed user properties, then adds attributes, then chooses UpdateUser when the user
    * has an id and InsertUser when not. After an insert it reads the new id back by name. It
    * finishes by rewriting the role links, which need that id.
    */
   public void saveUser(org.obsara.security.broker.BrokerCommunicationContext bcc, org.obsara.security.User user) throws org.obsara.security.SaveSecurityEntityException
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      try
      {
         context.setProperty("username", user.getName());
         context.setProperty("password", user.getPassword());
         context.setProperty("fullname", safeval(user.getFullname()));
         context.setProperty("email", safeval(user.getEmail()));
         // Written as "true" or "false", the form openUser parses back.
         context.setProperty("disabled", ""+ user.isAccountDisabled());
         java.util.Properties attrs = user.getAttributes();
         if (attrs != null)
         {
            java.util.Enumeration names = attrs.propertyNames();
            while (names.hasMoreElements())
            {
               String attrName = (String) names.nextElement();
               String attrValue = safeval(attrs.getProperty(attrName));
               // An attribute is only set when no property of that name exists yet. A name
               // clashing with a fixed property, or with one left on the context by an earlier
               // call such as rolename, keeps the existing value.
               if (!context.hasProperty(attrName)) context.setProperty(attrName, attrValue);
            }
         }
         if (user.getId() != null)
         {
            context.setProperty("userid", user.getId());
            context.exec("UpdateUser");
         }
         else
         {
            context.exec("InsertUser");
            java.sql.ResultSet rs = null;
            // Uses the narrower GetUserIdByName query when the pattern file defines it, and the
            // full info query otherwise; both rely on the username set above.
            if (patterns.get("GetUserIdByName") != null) rs = context.execQ("GetUserIdByName");
            else rs = context.execQ("GetUserInfoByName");
            if (rs != null)
            {
               // The inserted row is expected to be found. With no row, reading ID throws and the
               // save ends as SaveSecurityEntityException.
               rs.next();
               user.setId(rs.getString("ID"));
               rs.getStatement().close();
            }
         }
         saveRolesOfUser(bcc, user);
         return;
      }
      catch (Exception ex)
      {
         throw new org.obsara.security.SaveSecurityEntityException(ex);
      }
   }

   /**
    * Clears all stored role links first, then adds one link per role, so afterwards the stored set
    * matches the user's current roles. Roles flagged as external are skipped and never written.
    * Example: roles A (internal) and B (external) leave a single link for A.
    */
   public void saveRolesOfUser(org.obsara.security.broker.BrokerCommunicationContext bcc, org.obsara.security.User user) throws Exception
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      context.setProperty("userid", XString.safe(user.getId()));
      context.setProperty("username", user.getName());
      context.exec("ClearRolesofUser");
      org.obsara.security.Role[] roles = user.getRoles();
      if (roles != null)
      {
         for (int i = 0; i < roles.length; i++)
         {
            org.obsara.security.Role role = roles[i];
            if (!role.isExternal())
            {
               context.setProperty("roleid", XString.safe(role.getId()));
               context.setProperty("rolename", XString.safe(role.getName()));
               context.exec("AddRoleToUser");
            }
         }
      }
   }

   /**
    * Ignores the context; it checks only against the password already on the loaded user object.
    */
   public void authenticateUser(org.obsara.security.broker.BrokerCommunicationContext bcc, org.obsara.security.User user, String password, String challenge) throws org.obsara.security.AuthenticationException
   {
      _authenticateUser(user, password, challenge);
   }

   /**
    * Same column handling as openUser, with ID, NAME and DESCR as the fixed columns. It always
    * loads the role's checkpoints, one getCheckPoint query per linked checkpoint.
    */
   private org.obsara.security.Role openRole(BrokerCommunicationContext bcc, java.sql.ResultSet rs) throws Exception
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      String id = rs.getString("ID");
      String name = rs.getString("NAME");
      String descr = rs.getString("DESCR");
      org.obsara.security.Role role = new org.obsara.security.Role(name, descr);
      role.setId(id);
      java.sql.ResultSetMetaData md = rs.getMetaData();
      int columnCount = md.getColumnCount();
      for (int i = 1; i <= columnCount; i++)
      {
         String colName = md.getColumnLabel(i);
         if (colName == null || colName.trim().length() == 0) colName = md.getColumnName(i);
         if (colName.equals("ID") || colName.equals("NAME") || colName.equals("DESCR")) continue;
         String colValue = rs.getString(i);
         role.setAttribute(colName, safeval(colValue));
      }
      fillCheckPointsOfRole(bcc, role);
      return role;
   }

   /**
    * Sets roleid and rolename, runs GetCheckPointsofRole, and resolves each NAME through
    * getCheckPoint. A checkpoint name that is not found throws and stops the fill.
    */
   public void fillCheckPointsOfRole(org.obsara.security.broker.BrokerCommunicationContext bcc, org.obsara.security.Role role) throws Exception
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      context.setProperty("roleid", XString.safe(role.getId()));
      context.setProperty("rolename", role.getName());
      java.sql.ResultSet rs = context.execQ("GetCheckPointsofRole");
      if (rs != null)
      {
         while (rs.next())
         {
            org.obsara.security.CheckPoint cp = getCheckPoint(bcc, rs.getString("NAME"));
            role.addCheckPoint(cp);
         }
         rs.getStatement().close();
      }
   }

   /**
    * An empty result throws MissingSecurityEntityException, but a null result set returns null
    * instead. Callers such as fillRolesOfUser may then add a null role.
    */
   public org.obsara.security.Role getRole(org.obsara.security.broker.BrokerCommunicationContext bcc, String roleName) throws org.obsara.security.MissingSecurityEntityException
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      org.obsara.security.Role result = null;
      try
      {
         context.setProperty("rolename", roleName);
         java.sql.ResultSet rs = context.execQ("GetRoleInfoByName");
         if (rs != null)
         {
            if (!rs.next())
            {
               rs.getStatement().close();
               throw new org.obsara.security.MissingSecurityEntityException("Role " + roleName + " not found");
            }
            result = openRole(bcc, rs);
            rs.getStatement().close();
         }
         return result;
      }
      catch(Exception e)
      {
         throw new org.obsara.security.MissingSecurityEntityException(e);
      }
   }

   /**
    * Loads every role with its checkpoints. Exceptions are printed rather than thrown, and because
    * the array is only built after the loop, any failure makes the method return null.
    */
   public Role[] getRoles(org.obsara.security.broker.BrokerCommunicationContext bcc)
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      Role[] result = null;
      try
      {
         java.util.LinkedList list = new java.util.LinkedList();
         java.sql.ResultSet rs = context.execQ("GetAllRoles");
         if (rs != null)
         {
            while (rs.next())
            {
               Role role = openRole(bcc, rs);
               list.addLast(role);
            }
            rs.getStatement().close();
         }
         result = new Role[list.size()];
         list.toArray(result);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Follows the same order as saveUser: fixed properties, then attributes that do not clash, then
    * an update or an insert with the id read back through GetRoleInfoByName using the rolename set
    * above. The checkpoint links are rewritten last.
    */
   public void saveRole(org.obsara.security.broker.BrokerCommunicationContext bcc, org.obsara.security.Role role) throws org.obsara.security.SaveSecurityEntityException
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      try
      {
         context.setProperty("rolename", role.getName());
         context.setProperty("roledescr", safeval(role.getDescription()));
         java.util.Properties attrs = role.getAttributes();
         if (attrs != null)
         {
            java.util.Enumeration names = attrs.propertyNames();
            while (names.hasMoreElements())
            {
               String attrName = (String) names.nextElement();
               String attrValue = safeval(attrs.getProperty(attrName));
               if (!context.hasProperty(attrName)) context.setProperty(attrName, attrValue);
            }
         }
         if (role.getId() != null)
         {
            context.setProperty("roleid", role.getId());
            context.exec("UpdateRole");
         }
         else
         {
            context.exec("InsertRole");
            java.sql.ResultSet rs = context.execQ("GetRoleInfoByName");
            if (rs != null)
            {
               rs.next();
               role.setId(rs.getString("ID"));
               rs.getStatement().close();
            }
         }
         saveCheckpointsOfRole(bcc, role);
         return;
      }
      catch (Exception e)
      {
         throw new org.obsara.security.SaveSecurityEntityException(e);
      }
   }

   /**
    * Clears then re-adds the links, so the stored set equals the role's current checkpoints.
    * Unlike saveRolesOfUser, no entry is filtered out.
    */
   public void saveCheckpointsOfRole(org.obsara.security.broker.BrokerCommunicationContext bcc, org.obsara.security.Role role) throws Exception
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      context.setProperty("roleid", XString.safe(role.getId()));
      context.setProperty("rolename", role.getName());
      context.exec("ClearCheckPointsofRole");
      org.obsara.security.CheckPoint[] cps = role.getCheckPoints();
      if (cps != null)
      {
         for (int i = 0; i < cps.length; i++)
         {
            context.setProperty("cpid", XString.safe(cps[i].getId()));
            context.setProperty("cpname", cps[i].getName());
            context.exec("AddCheckPointToRole");
         }
      }
   }

   /**
    * Passes only rolename to the RemoveRole pattern. Any failure is wrapped in
    * DeleteSecurityEntityException.
    */
   public void deleteRole(org.obsara.security.broker.BrokerCommunicationContext bcc, String roleName) throws org.obsara.security.DeleteSecurityEntityException
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      try
      {
         context.setProperty("rolename", roleName);
         context.exec("RemoveRole");
         return;
      }
      catch (Exception e)
      {
         throw new org.obsara.security.DeleteSecurityEntityException(e);
      }
   }

   /**
    * Builds a CheckPoint from the current row. The extra columns become attributes, and unlike
    * users and roles no nested query runs here.
    */
   private org.obsara.security.CheckPoint openCheckPoint(BrokerCommunicationContext bcc, java.sql.ResultSet rs) throws Exception
   {
      String id = rs.getString("ID");
      String name = rs.getString("NAME");
      String descr = rs.getString("DESCR");
      org.obsara.security.CheckPoint cp = new org.obsara.security.CheckPoint(name, descr);
      cp.setId(id);
      java.sql.ResultSetMetaData md = rs.getMetaData();
      int columnCount = md.getColumnCount();
      for (int i = 1; i <= columnCount; i++)
      {
         String colName = md.getColumnLabel(i);
         if (colName == null || colName.trim().length() == 0) colName = md.getColumnName(i);
         if (colName.equals("ID") || colName.equals("NAME") || colName.equals("DESCR")) continue;
         String colValue = rs.getString(i);
         cp.setAttribute(colName, safeval(colValue));
      }
      return cp;
   }

   /**
    * Behaves like getRole: an empty result throws, while a null result set returns null.
    */
   public org.obsara.security.CheckPoint getCheckPoint(org.obsara.security.broker.BrokerCommunicationContext bcc, String checkPointName) throws org.obsara.security.MissingSecurityEntityException
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      org.obsara.security.CheckPoint result = null;
      try
      {
         context.setProperty("cpname", checkPointName);
         java.sql.ResultSet rs = context.execQ("GetCheckPointInfoByName");
         if (rs != null)
         {
            if (!rs.next())
            {
               rs.getStatement().close();
               throw new org.obsara.security.MissingSecurityEntityException("CheckPoint " + checkPointName + " not found.");
            }
            result = openCheckPoint(bcc, rs);
            rs.getStatement().close();
         }
         return result;
      }
      catch(Exception e)
      {
         throw new org.obsara.security.MissingSecurityEntityException(e);
      }
   }

   /**
    * Exceptions are printed and null is returned, because the array is created only after every
    * row has been read.
    */
   public org.obsara.security.CheckPoint[] getCheckPoints(org.obsara.security.broker.BrokerCommunicationContext bcc)
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      org.obsara.security.CheckPoint[] result = null;
      try
      {
         java.util.LinkedList list = new java.util.LinkedList();
         java.sql.ResultSet rs = context.execQ("GetAllCheckPoints");
         if (rs != null)
         {
            while (rs.next())
            {
               org.obsara.security.CheckPoint cp = openCheckPoint(bcc, rs);
               list.addLast(cp);
            }
            rs.getStatement().close();
         }
         result = new org.obsara.security.CheckPoint[list.size()];
         list.toArray(result);
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
      return result;
   }

   /**
    * A null checkpoint or a blank name returns without saving anything. An insert sends the name,
    * description and attributes, then reads the id back by name. An update sets only cpid and
    * cpdescr, so the UpdateCheckPoint pattern gets no new name or attributes from this call.
    */
   public void saveCheckPoint(org.obsara.security.broker.BrokerCommunicationContext bcc, org.obsara.security.CheckPoint cp) throws org.obsara.security.SaveSecurityEntityException
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      if (cp == null || cp.getName().trim().equals("")) return;
      try
      {
         if (cp.getId() == null)
         {
            context.setProperty("cpname", cp.getName());
            context.setProperty("cpdescr", safeval(cp.getDescription()));
            java.util.Properties attrs = cp.getAttributes();
            if (attrs != null)
            {
               java.util.Enumeration names = attrs.propertyNames();
               while (names.hasMoreElements())
               {
                  String attrName = (String) names.nextElement();
                  String attrValue = safeval(attrs.getProperty(attrName));
                  if (!context.hasProperty(attrName)) context.setProperty(attrName, attrValue);
               }
            }
            context.exec("InsertCheckPoint");
            java.sql.ResultSet rs = context.execQ("GetCheckPointInfoByName");
            if (rs != null)
            {
               rs.next();
               cp.setId(rs.getString("ID"));
               rs.getStatement().close();
            }
         }
         else
         {
            context.setProperty("cpid", cp.getId());
            context.setProperty("cpdescr", safeval(cp.getDescription()));
            context.exec("UpdateCheckPoint");
         }
         return;
      }
      catch (Exception e)
      {
         throw new org.obsara.security.SaveSecurityEntityException(e);
      }
   }

   /**
    * Passes only cpname to the RemoveCheckPoint pattern. Any failure is wrapped in
    * DeleteSecurityEntityException.
    */
   public void deleteCheckPoint(org.obsara.security.broker.BrokerCommunicationContext bcc, String checkPointName) throws org.obsara.security.DeleteSecurityEntityException
   {
      ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) bcc;
      try
      {
         context.setProperty("cpname", checkPointName);
         context.exec("RemoveCheckPoint");
         return;
      }
      catch (Exception e)
      {
         throw new org.obsara.security.DeleteSecurityEntityException(e);
      }
   }

   /**
    * The order matters: sbconfig and conConfig must be set and the patterns loaded before prepare
    * and any exec run. When CheckTables finds no tables, the tables are created and seeded.
    * CheckInitialData then runs in every case and refills the seed data when it finds none, so
    * deleted seed rows come back on the next init.
    */
   public void init(org.obsara.servlet.ObsaRaRequest request, org.obsara.security.broker.SecurityBrokerConfig config) throws org.obsara.security.broker.SecurityBrokerException
   {
      sbconfig = config;
      try
      {
         // When the parameter is missing, the exception is caught and conName keeps its current
         // value, "" on a fresh instance. The lookup below then uses that value.
         conName = config.getParameter("conn").stringValue();
      }
      catch (ConfigParameterException ex)
      {
         if (conName == null)
         {
            throw new SecurityBrokerException("No Connection configuration defined.");
         }
      }
      try
      {
         conConfig = org.obsara.config.ConfigManager.getConfig("jdbcConnection", conName);
         if (conConfig == null)
         {
             throw new Exception("Connection configuration  " + conName + " not found!");
         }
         logger = config.getLogDefinition().getLogger(null, "Reldb Security Broker");
         if (logger.LEVEL1)
         {
            logger.print("Debug is on");
         }
         // The file name may depend on the request; the file is looked up under the
         // config/security/bsp folder of the home path.
         String fileName = config.getParameter("sqlPatternFile").resolve(request).stringValue();
         String filePath = org.obsara.servlet.SystemConfig.mmHomePath() + "/config/security/bsp";
         java.io.File file = new java.io.File(filePath, fileName);
         this.loadSQLPatterns(file);
         // Registers this broker for change callbacks on the pattern file, which drive doChange
         // and doDelete.
         org.obsara.cache.FileChangeDetector.getInstance().addFile(file, this);

         ReldbBrokerPreparedContext context = (ReldbBrokerPreparedContext) prepare(request);
         boolean exist = false;
         java.sql.ResultSet rs = context.execQ("CheckTables");
         if (rs != null)
         {
            // The tables count as present only when the first row exists and its first column is
            // non-null.
            if (rs.next() && rs.getString(1) != null) exist = true;
            rs.getStatement().close();
         }
         if (!exist)
         {
            // Security tables does not exist. Create and fill in initial data
            String systemChallenge = org.obsara.servlet.SystemConfig.systemChallenge();
            // The tables are missing, so the admin account is seeded with the initial password
            // of the broker's initialpassword setting, hashed with the system challenge so
            // _authenticateUser's first comparison accepts it.
            String pass = encryptor().oneWayEncrypt(config.getParameter("initialpassword").stringValue(), systemChallenge);
            // Placed straight into the context's params map under initialpassword, ready for the
            // CreateTables and FillInInitialData statements that follow.
            context.params.put("initialpassword", pass);
            context.exec("CreateTables");
            context.exec("FillInInitialData");
         }
         // After a fresh creation this normally finds the rows FillInInitialData has just written,
         // so the seed step runs again only when they are absent.
         rs = context.execQ("CheckInitialData");
         if (rs != null)
         {
            if (!rs.next() || rs.getString(1) == null)
            {
               context.exec("FillInInitialData");
            }
            rs.getStatement().close();
         }
      }
      catch(Exception e)
      {
         throw new SecurityBrokerException(e);
      }
   }

   /**
    * Parses blocks of the form: a header line starting with '#', a line with just "{" (or the
    * header itself ending in "{"), body lines, and a line with just "}". The map is cleared first,
    * so a reload replaces every pattern, and a later duplicate name replaces the earlier one.
    * Lines outside a block are ignored, and an unclosed block at the end of the file is dropped.
    */
   public void loadSQLPatterns(java.io.File file) throws Exception
   {
      patterns.clear();
      java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(file));
      String line = null;
      int state = 0;
      String name = null;
      String pattern = "";
      while ((line = reader.readLine()) != null)
      {
         if (state == 0 && line.startsWith("#"))
         {
            // The whole header line, '#' included, goes to SqlPattern, whose getName supplies the
            // key.
            name = line; state = 1;
            if (line.endsWith("{")) state = 2;
            continue;
         }
         // In state 1 any line other than "{" is skipped, including another '#' header.
         if (state == 1 && line.equals("{"))
         {
            state = 2;
            continue;
         }
         if (state == 2 && !line.equals("}"))
         {
            // Each body line is added after a newline. For example, "{", "SELECT 1", "}" gives the
            // text "\nSELECT 1".
            pattern = pattern + "\n" + line;
            continue;
         }
         if (state == 2 && line.equals("}"))
         {
            SqlPattern sqlPattern = new SqlPattern(name, pattern);
            patterns.put(sqlPattern.getName(), sqlPattern);
            state = 0;
            pattern = "";
         }
      }
      reader.close();
   }

   /**
    * Return a BrokerCommunicationContext object that will be used while the broker operations performed.
    * @param request A ObsaRaRequest object that identifies the current context.
    * @return BrokerCommunicationContext
    * @throws org.obsara.security.broker.SecurityBrokerException
    */
   public org.obsara.security.broker.BrokerCommunicationContext prepare(org.obsara.servlet.ObsaRaRequest request) throws org.obsara.security.broker.SecurityBrokerException
   {
      try
      {
         // Each call builds a new context with its own connection from JdbcConnection for this
         // request and its own logger, so property values set by one operation stay within that
         // context.
         ReldbBrokerPreparedContext context = new ReldbBrokerPreparedContext();
         context.broker = this;
         context.con = JdbcConnection.getConnection(request, conConfig);
         context.request = request;
         context.logger = sbconfig.getLogDefinition().getLogger(null, "Reldb Security Broker");
         return context;
      }
      catch (Exception e)
      {
         throw new org.obsara.security.broker.SecurityBrokerException(e);
      }
   }

   /**
    * Perform any release and cleanup action on the prepared object.
    * @param preparedObject org.obsara.security.broker.BrokerCommunicationContext
    */
   public void cleanUp(Object preparedObject) {}

   /**
    * Reloads the patterns when the file changes. A failure is only printed, and since loading
    * clears the map first, the patterns can then be empty or partial until the next successful
    * reload.
    */
   public void doChange(File f)
   {
      try
      {
         this.loadSQLPatterns(f);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * A deleted pattern file leaves the patterns already loaded in memory in use.
    */
   public void doDelete(File f) {}

}
