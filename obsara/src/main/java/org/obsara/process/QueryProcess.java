package org.obsara.process;

/**
 * The base process class for the query processes
 */

public abstract class QueryProcess extends Process {

  /**
   * Gives the names of the fields in the query result.
   */
  public abstract String[] getFieldNames() throws ProcessException;

  /**
   * Gives the next result record of the query.
   */
  public abstract MemoryProcessRecord getNextResultRecord() throws ProcessException;

}
