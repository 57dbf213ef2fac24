/*
 * Handles a disable message for an administrative org by marking the matching foreign recruitment
 * org as disabled and recording the message. consumerSaveMsg first checks the config through
 * isNotAutoSyncForeign. It then copies the incoming template into a new tsrbs_foreignorgmsgsync
 * row tagged with subscribe event "4", and stores the Base64-decoded message content on that row
 * as JSON. The org is looked up by the message's boid, and the new row plus older rows for the
 * same org are saved with status "1". A FORBIDDEN sync record is created, and the org change
 * written, only when an enabled tenant row exists. Every path returns success; failures are kept
 * on the sync row with status "2".
 */
package kd.tsc.tsrsc.mservice.syncorg;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.domain.config.service.BizConfigParamHelper;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.OperationType;
import kd.tsc.tsrbs.business.domain.synrecord.SynRecordService;
import kd.tsc.tsrsc.mservice.api.syncorg.IOrgDisableUpdateService;

public class OrgDisableUpdateServiceImpl implements IOrgDisableUpdateService {

    private static final Log LOGGER = LogFactory.getLog(OrgDisableUpdateServiceImpl.class);

    private static final HRBaseServiceHelper FOREIGN_ADMIN_ORG_HELPER = new HRBaseServiceHelper("tsrbs_foreignadminorg");

    private static final HRBaseServiceHelper SYNC_SERVICE_HELPER = new HRBaseServiceHelper("tsrbs_foreignorgmsgsync");

    private static final HRBaseServiceHelper TENANT_HELPER = new HRBaseServiceHelper("tsrsc_partner_tenant");

    private static final HRBaseServiceHelper SYNC_RECORD_HELPER = new HRBaseServiceHelper("tsrbs_synrecordobj");

    private static final HRBaseServiceHelper BIND_EXT_ORG_HELPER = new HRBaseServiceHelper("tsrbs_bindextternalorg");

    @Override
    public HRMServiceResult consumerSaveMsg(DynamicObject tplDy) {
        // When the config value is "2" the message is logged and dropped without writing any sync
        // row.
        if (isNotAutoSyncForeign("autocreateforeign")) {
            String msg = ResManager.loadKDString("是否根据行政组织自动生成对外招聘组织的配置为关闭状态，不生成对外招聘组织", "AdminorgAllSyncTask_1", "tsc-tsrsc-business");
            LOGGER.info(msg);
            return HRMServiceResult.success();
        }

        DynamicObject syncRecordDy = SYNC_SERVICE_HELPER.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(tplDy, syncRecordDy);
        syncRecordDy.set("subscribeevent", "4");
        // The content must be a Base64-serialized map holding "boid"; a missing key or non-numeric
        // value throws here, outside the try block, so no sync row is saved.
        Map<String, Object> msgContentMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(tplDy.getString("msgcontent"));
        syncRecordDy.set("msgcontent", SerializationUtils.toJsonString(msgContentMap));
        long boid = Long.parseLong(msgContentMap.get("boid").toString());
        // Status starts at "3" and becomes "1" only once the lookup succeeds; the catch block
        // overwrites it with "2".
        syncRecordDy.set("syncstatus", "3");
        syncRecordDy.set("orgid", boid);

        try {
            // If no org matches, foreignDy is null, the next line throws, and the catch block
            // records the error.
            DynamicObject foreignDy = FOREIGN_ADMIN_ORG_HELPER.queryOne(boid);
            // The change is held in memory here and is persisted only by updateOne at the end of
            // the try block.
            foreignDy.set("enable", "0");
            syncRecordDy.set("syncstatus", "1");
            // 生成原始消息数据
            SYNC_SERVICE_HELPER.saveOne(syncRecordDy);

            QFilter syncOrgFilter = new QFilter("orgid", "=", foreignDy.getLong("id"));
            QFilter filter = new QFilter("subscribeevent", "=", "4");
            // Matches every disable row for this org, including the one just saved, and resets
            // them all to status "1" with an empty error and the current time.
            DynamicObject[] oldSyncRecordDys = SYNC_SERVICE_HELPER.query("id,orgid,syncstatus,errormsg,modifytime", new QFilter[]{syncOrgFilter, filter});
            Arrays.stream(oldSyncRecordDys).forEach(oldSyncRecordDy -> {
                oldSyncRecordDy.set("syncstatus", "1");
                oldSyncRecordDy.set("errormsg", "");
                oldSyncRecordDy.set("modifytime", new Date());
            });
            SYNC_SERVICE_HELPER.update(oldSyncRecordDys);

            QFilter tenantQfilter = new QFilter("partner", "=", "Moka");
            QFilter qfilter = new QFilter("enable", "=", "1");
            // Takes the earliest-created enabled tenant for a fixed partner value; only whether it
            // exists is checked.
            DynamicObject tenantDy = TENANT_HELPER.queryOne("id,adminemail", new QFilter[]{tenantQfilter, qfilter}, "createtime asc");
            // Returning here skips createSynRecordObj and updateOne, so the stored org stays
            // enabled while the sync row already reads status "1".
            if (HRObjectUtils.isEmpty(tenantDy)) {
                LOGGER.info("tenantDy is null");
                return HRMServiceResult.success();
            }

            // The sync record object is created before the org row is written; if updateOne then
            // throws, the catch marks the sync row failed.
            SynRecordService.createSynRecordObj(Collections.singletonList(foreignDy), OperationType.FORBIDDEN.code);
            FOREIGN_ADMIN_ORG_HELPER.updateOne(foreignDy);

        } catch (Exception exception) {
            LOGGER.error("OrgDisableUpdateServiceImpl consumerSaveMsg exception:", exception);
            // The same syncRecordDy is saved again with status "2" and the exception text, whether
            // or not the earlier save had run.
            syncRecordDy.set("syncstatus", "2");
            syncRecordDy.set("errormsg", exception.toString());
            SYNC_SERVICE_HELPER.saveOne(syncRecordDy);
            return HRMServiceResult.success();
        }

        return HRMServiceResult.success();
    }

    /**
     * Returns true only when the tsrbd_foreignconfig value for the key renders as the string "2";
     * a null value or any other value returns false, so processing continues.
     */
    private boolean isNotAutoSyncForeign(String key) {
        Object autoSyncForeign = new BizConfigParamHelper().get("tsrbd_foreignconfig", key);
        if (Objects.isNull(autoSyncForeign)) {
            return false;
        }

        String autoSyncForeignStr = autoSyncForeign.toString();
        if (HRStringUtils.equals(autoSyncForeignStr, "2")) {
            return true;
        }
        return false;
    }

}
