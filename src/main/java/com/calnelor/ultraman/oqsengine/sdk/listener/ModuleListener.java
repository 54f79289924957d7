/*
 * Bridges Spring application events to the entity facade: each published
 * MetadataModulePreparedEvent is passed unchanged to EntityFacade.onEvent.
 */
package com.calnelor.ultraman.oqsengine.sdk.listener;

import com.calnelor.ultraman.oqsengine.sdk.event.MetadataModulePreparedEvent;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;

import org.springframework.context.event.EventListener;

public class ModuleListener {

    private EntityFacade entityFacade;

    public ModuleListener(EntityFacade entityFacade) {
        this.entityFacade = entityFacade;
    }

    /**
     * Spring calls this for events of the parameter's type.
     */
    @EventListener
    public void refresh(MetadataModulePreparedEvent event) {
        this.entityFacade.onEvent(event);
    }
}
