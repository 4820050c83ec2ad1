package org.obsara.mmcomp.reldb;

import org.obsara.evaluator.Symbol;

/**
 * Instances of this class represent parameters to the call.
 */
class CallParameter {
    int index;
    /**
     * Until set, type stays 0, symbol null, and the parameter is not a result set.
     */
    int type = 0;
    Symbol symbol = null;
    boolean resultSet = false;
}
