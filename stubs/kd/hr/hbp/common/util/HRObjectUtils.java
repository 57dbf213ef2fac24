/*
 * Stand-in for the platform: object checks.
 */
package kd.hr.hbp.common.util;

public class HRObjectUtils {

    public static boolean isEmpty(Object obj) {
        return obj == null;
    }

}
