package kd.tsc.tsrbs.business.domain.synrecord;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Keeps one sync record object per foreign recruitment org change.
 */
public class SynRecordService {

    private static final HRBaseServiceHelper SYN_RECORD_HELPER = new HRBaseServiceHelper("tsrbs_synrecordobj");

    /**
     * Saves a new tsrbs_synrecordobj row for each org, holding its id and the operation code.
     */
    public static void createSynRecordObj(List<DynamicObject> foreignOrgs, String operationType) {
        for (DynamicObject foreignOrg : foreignOrgs) {
            DynamicObject synRecordDy = SYN_RECORD_HELPER.generateEmptyDynamicObject();
            synRecordDy.set("orgid", foreignOrg.getLong("id"));
            synRecordDy.set("operationtype", operationType);
            SYN_RECORD_HELPER.saveOne(synRecordDy);
        }
    }

}
