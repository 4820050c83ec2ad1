package org.obsara.servlet;

/**
 * Base class of ObsaRa responses.
 */
public abstract class ObsaRaResponse {

}
