/*
 * Reports configuration failures as a ServiceException, passing a root cause, a message, or a
 * message with arguments and cause unchanged to the parent constructors.
 */
package org.obsara.config;

import org.obsara.servlet.ServiceException;

public class ConfigurationException extends ServiceException {
    public ConfigurationException(Exception rootCause) {
        super(rootCause);
    }
    public ConfigurationException(String messsage) {
        super(messsage);
    }
    public ConfigurationException(String messsage, String[] arguments, Exception rootCause) {
        super(messsage, arguments, rootCause);
    }
}
