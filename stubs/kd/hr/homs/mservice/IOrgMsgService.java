/*
 * Stand-in for the remote org service of app "homs": the admin org of a version, read from the
 * stored rows of homs_adminorg.
 */
package kd.hr.homs.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IOrgMsgService {

    /**
     * Code 200 with data holding the org (boid, parentorg, name, enable, bsed) whose id is the
     * vid; code 404 and no data where there is none.
     */
    public Map<String, Object> getOrgInfoByOrgVidForAdd(Long vid) {
        DynamicObject orgDy = new HRBaseServiceHelper("homs_adminorg").queryOne(vid);
        Map<String, Object> resultMap = new HashMap<>();
        if (orgDy == null) {
            resultMap.put("code", 404);
            return resultMap;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("org", orgDy);
        resultMap.put("code", 200);
        resultMap.put("data", dataMap);
        return resultMap;
    }

}
