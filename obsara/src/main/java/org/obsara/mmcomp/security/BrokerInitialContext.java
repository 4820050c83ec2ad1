/*
 * Holds the settings one broker works with: the configuration given to the constructor, its own
 * Properties pool, a debug flag, and static SQL texts for checkpoints, roles, users and the links
 * between them. PreparedContext reads the debug flag to decide whether to print each statement
 * before it runs it.
 */
package org.obsara.mmcomp.security;

import java.util.Properties;

import org.obsara.config.Config;

class BrokerInitialContext
{
  protected Config conConfig = null;
  protected Properties pool = null;
  protected boolean debug = false;

  /**
   * These are static, so every instance shares one set of statement texts, and each starts as
   * null.
   */
  protected static String sql_CheckTables = null;
  protected static String sql_CreateTables = null;

  protected static String sql_CheckInitialData = null;
  protected static String sql_FillInInitialData = null;

  protected static String sql_UpdateCheckPoint = null;
  protected static String sql_InsertCheckPoint = null;
  protected static String sql_RemoveCheckPoint = null;
  protected static String sql_GetCheckPointInfoByName = null;
  protected static String sql_GetAllCheckPoints = null;

  protected static String sql_UpdateRole = null;
  protected static String sql_InsertRole = null;
  protected static String sql_RemoveRole = null;
  protected static String sql_GetRoleInfoByName = null;
  protected static String sql_GetAllRoles = null;

  protected static String sql_AddCheckPointToRole = null;
  protected static String sql_ClearCheckPointsofRole = null;
  protected static String sql_GetCheckPointsofRole = null;

  protected static String sql_UpdateUser = null;
  protected static String sql_InsertUser = null;
  protected static String sql_RemoveUser = null;
  protected static String sql_GetUserIdByName = null;
  protected static String sql_GetUserInfoByName = null;
  protected static String sql_GetUserInfoByEmail = null;
  protected static String sql_GetAllUsers = null;

  protected static String sql_AddRoleToUser = null;
  protected static String sql_ClearRolesofUser = null;
  protected static String sql_GetRolesofUser = null;

  protected static String sql_SearchUsers = null;

  /**
   * The constructor stores the config as given, without a null check, and gives each instance its
   * own empty pool. An exception here is printed and not rethrown.
   */
  protected BrokerInitialContext(Config conConfig)
  {
    try
    {
      this.conConfig = conConfig;
      pool = new Properties();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
