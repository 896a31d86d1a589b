/*
 * Abstract oscim map Layer that subclasses extend so it also receives map input events.
 */
package com.beldario.appid1716.utils;

import org.oscim.layers.Layer;
import org.oscim.map.Map;

public abstract class BaseMapLayer extends Layer implements Map.InputListener  {

    public BaseMapLayer(Map map) {
        super(map);
    }
}
