package org.obsara.config;

import java.io.File;

/**
 *  Holds information about a configuration file. This is a utility
 *  class that holds information about a file as well as the reference
 *  id of the 'session' of the file.  
 */
public class ConfigFile
{
  File file = null;
  long lmodified = 0;
  int counter = 0;
  
  String refIdPrefix;
  String refId;
  
  
  boolean processed = false;
  
  public ConfigFile(File f)
  {
    file = f;
    counter = 0;
    // Based on the hash of the absolute path, so it is the same for the same path and different
    // paths can collide.
    refIdPrefix = f.getAbsolutePath().hashCode() + "";
    update(f);
  }
  
  /**
   *  Returns true if the supplied file object is newer than the file
   *  on which this ConfigFile object is constructed on.
   */
  public boolean isNewer(File f)
  {
    // This first call's result is unused.
    f.lastModified();
    return (f.lastModified() > lmodified); 
  }
  
  /**
   *  Updates this abstraction with the timestamp
   *  of the supplied file. It also refreshes the reference id. 
   */
  public void update(File f)
  {
    lmodified = f.lastModified();
    // The counter gives every update a new refId: "<hash>_1", "<hash>_2", and so on; the
    // constructor already makes it _1.
    refId = refIdPrefix + "_" + (++counter);
  }
  
  public String getRefId()
  {
    return refId;
  }
  
  public String getRefIdShort()
  {
    return refIdPrefix;
  }
  
  public File getFile()
  {
    return file;
  }
}
