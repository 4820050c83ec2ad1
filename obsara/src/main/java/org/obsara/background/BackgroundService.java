package org.obsara.background;

import org.obsara.servlet.ServiceException;

/**
 *  <p>This is the interface ObsaRa
 *  background service task must implements. </p>
 */
public interface BackgroundService {

   /**
    *  Starts the service.
    */
   public void startService( BackgroundServiceContext context ) throws ServiceException;


   /**
    *  Pauses the service
    */
   public void pauseService();


   /**
    *  Resumes the service.
    */
   public void resumeService() throws ServiceException;


   /**
    *  Stops the service and does clean up.
    */
   public void stopService();


   /**
    *  Gets the service info.
    *
    * @return The service information. The caller could use it to print a service description.
    */
   public BackgroundServiceInfo getServiceInfo();

}
