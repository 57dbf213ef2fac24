/*
 * Stand-in for the platform: copies between data objects.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    /**
     * Sets every value of source but its id on target.
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        source.getPropertyNames().stream()
                .filter(name -> !"id".equals(name))
                .forEach(name -> target.set(name, source.get(name)));
    }

}
