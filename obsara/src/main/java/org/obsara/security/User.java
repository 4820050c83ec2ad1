/*
 * Holds one account's identity, password, email, full name, disabled flag, timestamps, optional
 * string attributes and a sorted set of roles, and answers permission questions from those roles.
 * hasCheckPoint and getCheckPointNames both read the role set, so a role added with addRole takes
 * effect in access checks at once. Users order themselves by username through compareTo, which
 * lets them sit in sorted collections.
 */
package org.obsara.security;

import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

public class User implements Comparable
{


   
   
   private String id = null;
   
   private String username;
   private String password;
   private String email;
   private String fullname;
   private boolean accountDisabled = false;
   /**
    * Kept in natural order by TreeSet, so getRoles returns roles sorted, and adding a role equal
    * to one already held leaves the set unchanged.
    */
   private TreeSet roles; 

   private long lmodified;
   private long signInTime;
   private long lastReferredTime;

   /**
    * Created by the first setAttribute; until then getAttributes returns null and getAttribute
    * returns null for every name.
    */
   private Properties attributes = null;
   private boolean external = false;


   public User()
   {
      roles = new TreeSet();
   }


   public User(String name, String password, String email, String fullname, boolean accDsbld)
   {
      this();
      this.username = name;
      this.password = password;
      this.email = email;
      this.fullname = fullname;
      this.accountDisabled = accDsbld;
      // Stamps the creation time in milliseconds since the epoch; the no-argument constructor
      // leaves lmodified at 0.
      this.lmodified = new Date().getTime();
   }

   public void setExternal(boolean value)
   {
      this.external = value;
   } 

   public boolean isExternal()
   {
      return this.external;
   } 

   public long getLModified()
   {
      return this.lmodified;
   } 

   public void setLModified(long value)
   {
      this.lmodified = value;
   }

   public long getSignInTime()
   {
      return this.signInTime;
   }

   public void setSignInTime(long value)
   {
      this.signInTime = value;
   }


   public long getLastReferredTime()
   {
      return this.lastReferredTime;
   }

   public void setLastReferredTime(long value)
   {
      this.lastReferredTime = value;
   }


   /**
    * Returns the live Properties object held by this user, so changes made through it show up in
    * getAttribute.
    */
   public Properties getAttributes()
   {
      return attributes;
   }

   public void setAttribute(String name, String value)
   {
      if(attributes == null)
         attributes = new Properties();
      attributes.setProperty(name, value);
   }

   public String getAttribute(String name)
   {
      if(attributes == null)
         return null;
      return attributes.getProperty(name);
   }

   public void removeAttribute(String name)
   {
      if(attributes != null)
         attributes.remove(name);
   }


   /**
    * Copies the role set into a fresh array in the set's sorted order, so changing the array does
    * not change the user's roles.
    */
   public Role[] getRoles()
   {
      Role[] result = new Role[roles.size()];
      roles.toArray(result);
      return result;
   }


   public boolean isAccountDisabled()
   {
      return accountDisabled;
   }


   public void setAccountDisabled(boolean value)
   {
      accountDisabled = value;
   }

   public void addRole(Role role)
   {
      roles.add(role);
   }

   public void removeRole(Role role)
   {
      roles.remove(role);
   }


   public String getName()
   {
      return username;
   }


   public String getEmail()
   {
      return email;
   }

   
   public void setName(String username)
   {
      this.username = username;
   }


   public void setEmail(String email)
   {
      this.email = email;
   }

   public String getPassword()
   {
      return password;
   }

   public void setPassword(String password)
   {
      this.password = password;
   }

	public String getFullname()
	{
      return fullname;
	}

	public void setFullname(String fullname)
	{
      this.fullname = fullname;
	}


   public String getId()
   {
      return id;
   }

   public void setId(String value) { id = value; }


   
   // check point
   public boolean hasCheckPoint(String checkPoint)
   {
      Role[] rols = getRoles();

      // A name with the IS_ prefix asks for a role: for example "IS_SYS_ADM" drops the first three
      // characters and matches a role named "SYS_ADM". Any other name is matched against the check
      // points of every role.
      if(checkPoint.startsWith("IS_"))
      {
         String roleName = checkPoint.substring(3);

         for(int i = 0; i < rols.length; i++)
         {
            Role role = rols[i];

            if(roleName.equals(role.getName()))
               return true;
         }
      }
      else
      {
         for(int i = 0; i < rols.length; i++)
         {
            Role role = rols[i];
            CheckPoint[] checkPoints = role.getCheckPoints();

            // A null check point array is skipped, so such a role grants nothing in this branch.
            if(checkPoints != null)
               for(int j = 0; j < checkPoints.length; j++)
               {
                  CheckPoint cp = checkPoints[j];
                  
                  if(checkPoint.equals(cp.getName()))
                      return true;
               }
         }
      }

      return false;
   }


   // this methods returns a list of the check points names for the user, it returns a sorted list.
   public String[] getCheckPointNames()
   {
      // Collecting into a TreeSet makes the returned names sorted and removes duplicates, such as
      // a check point shared by two roles.
      TreeSet cpnames = new TreeSet();

      Iterator it = roles.iterator();
      while(it.hasNext())
      {
         Role r = (Role)it.next();
         
         // Each role contributes an IS_ entry, matching the prefix that hasCheckPoint accepts.
         cpnames.add ("IS_" + r.getName());

         CheckPoint[] cps = r.getCheckPoints();

         for (int j = 0; j < cps.length; j++)
         {
            String cpn = cps[j].getName();

            boolean found = false;

            Iterator ti = cpnames.iterator();

            while(ti.hasNext())
            {
               String s = (String)ti.next();

               if (s.equals(cpn))
               {
                  break;
               }
            }

            if(!found)
            {
               cpnames.add (cpn);
            }
         }
      }

      String[] result = new String[cpnames.size()];
      cpnames.toArray(result);
      return result;
   }


   public String toString()
   {
      String result = "User {\n";

      result += "  id: " + getId() + "\n";
      result += "  username: " + getName() + "\n";
      // The password is masked, so text built by toString never contains it.
      result += "  password: ********\n";
      result += "  email: " + getEmail() + "\n";
      result += "  fullname: " + getFullname() + "\n";
      result += "  account disabled: "  + isAccountDisabled();
      
      Role rols[] = getRoles(); 
      for (int i = 0; rols != null && i < rols.length; i++)
         result += "\n  Role[" + i + "]: " + rols[i].getName();
      
      result += "\n}";
      
      return result;
   }


   // comparable methods.
   public int compareTo(Object obj)
   {
      // Ordering is by username alone; comparing with anything that is not a User returns 0, which
      // counts as equal.
      int result = 0;

      if(obj instanceof User)
         result = this.getName().compareTo(((User)obj).getName());

      return result;
   }
}
