/*
 * Stand-in for the remote org service of app "homs": the effect of a parent change bill, read
 * from the stored rows of homs_orgchgbill.
 */
package kd.hr.homs.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IHAOSAdminOrgMsgQueryService {

    /**
     * afterChgInfo holds the new parentorgid of the org boid on bill billId; no afterChgInfo where
     * there is no such bill.
     */
    public Map<String, Object> orgParentChgEffectQueryDetail(Long billId, Long boid) {
        DynamicObject billDy = new HRBaseServiceHelper("homs_orgchgbill").loadDynamicObject(
                new QFilter[]{new QFilter("id", "=", billId), new QFilter("boid", "=", boid)});
        Map<String, Object> resultMap = new HashMap<>();
        if (billDy != null) {
            Map<String, Object> afterChgInfoMap = new HashMap<>();
            afterChgInfoMap.put("parentorgid", billDy.getLong("parentorg"));
            resultMap.put("afterChgInfo", afterChgInfoMap);
        }
        return resultMap;
    }

}
