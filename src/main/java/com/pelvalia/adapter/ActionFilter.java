package com.pelvalia.adapter;

import com.pelvalia.data.PoiAction;

/**
 * Lets a caller take over a clicked action before the handler runs it.
 */
public interface ActionFilter {
    /**
     * Provides a way for client to intercept the action and take their
     * own execution.
     * 
     * @param action the action to execute
     * @return true if the action is intercepted.
     */
    boolean intercept(PoiAction action);
}
