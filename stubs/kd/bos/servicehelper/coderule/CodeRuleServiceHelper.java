/*
 * Stand-in for the platform: the code rule, a number sequence kept per entity.
 */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicInteger> SEQUENCES = new ConcurrentHashMap<>();

    public static String getNumber(String entityName, DynamicObject dataObject, String orgId) {
        int next = SEQUENCES.computeIfAbsent(entityName, name -> new AtomicInteger()).incrementAndGet();
        return String.format("%03d", next);
    }

}
