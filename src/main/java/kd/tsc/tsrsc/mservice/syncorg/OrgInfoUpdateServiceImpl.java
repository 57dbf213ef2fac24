/*
 * Handles an information-change message for an administrative org by copying the new name onto the
 * matching foreign recruitment org. When the change scenes show re-enabling, it also switches that
 * org on. consumerSaveMsg builds a tsrbs_foreignorgmsgsync row from the incoming template with
 * subscribe event "3" and stores the decoded message on it as JSON. If no foreign org exists for
 * the boid, the row is saved with status "2" and the message stops there. Otherwise the row is
 * saved with status "1" and earlier event-"3" rows for the org are reset. When an enabled tenant
 * row exists, it creates a sync record with the UPDATE or START_USING code and persists the org.
 * Every path returns success.
 */
package kd.tsc.tsrsc.mservice.syncorg;

import java.util.ArrayList;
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
import kd.tsc.tsrsc.mservice.api.syncorg.IOrgInfoUpdateService;

public class OrgInfoUpdateServiceImpl implements IOrgInfoUpdateService {

    private static final Log LOGGER = LogFactory.getLog(OrgInfoUpdateServiceImpl.class);

    private static final HRBaseServiceHelper FOREIGN_ADMIN_ORG_HELPER = new HRBaseServiceHelper("tsrbs_foreignadminorg");

    private static final HRBaseServiceHelper SYNC_SERVICE_HELPER = new HRBaseServiceHelper("tsrbs_foreignorgmsgsync");

    private static final HRBaseServiceHelper SYNC_RECORD_HELPER = new HRBaseServiceHelper("tsrbs_synrecordobj");

    private static final HRBaseServiceHelper BIND_EXT_ORG_HELPER = new HRBaseServiceHelper("tsrbs_bindextternalorg");

    private static final HRBaseServiceHelper TENANT_HELPER = new HRBaseServiceHelper("tsrsc_partner_tenant");

    @Override
    public HRMServiceResult consumerSaveMsg(DynamicObject tplDy) {
        // A config value of "2" drops the message before any sync row is created.
        if (isNotAutoSyncForeign("autocreateforeign")) {
            String msg = ResManager.loadKDString("是否根据行政组织自动生成对外招聘组织的配置为关闭状态，不生成对外招聘组织", "AdminorgAllSyncTask_1", "tsc-tsrsc-business");
            LOGGER.info(msg);
            return HRMServiceResult.success();
        }

        DynamicObject syncRecordDy = SYNC_SERVICE_HELPER.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(tplDy, syncRecordDy);
        syncRecordDy.set("subscribeevent", "3");
        // The decoded map must contain "boid", "name" and "scenesub"; a missing "boid" throws
        // outside the try block and leaves no sync row behind.
        Map<String, Object> msgContentMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(tplDy.getString("msgcontent"));
        syncRecordDy.set("msgcontent", SerializationUtils.toJsonString(msgContentMap));
        syncRecordDy.set("syncstatus", "3");
        long boid = Long.parseLong(msgContentMap.get("boid").toString());
        syncRecordDy.set("orgid", boid);
        // Defaults to UPDATE and is replaced only by the re-enable branch below.
        String operationType = OperationType.UPDATE.code;
        try {
            // The existence check turns an unknown org into a recorded failure instead of a null
            // dereference later on.
            if (!FOREIGN_ADMIN_ORG_HELPER.isExists(boid)) {
                syncRecordDy.set("syncstatus", "2");
                syncRecordDy.set("errormsg", ResManager.loadKDString("未找到对外招聘组织，变更的行政组织id为：{0}", "OfferBaseBtnSubmitPlugin_7",
                    "tsc-tsrbs-business", new Object[]{boid}));
                SYNC_SERVICE_HELPER.saveOne(syncRecordDy);
                LOGGER.error("OrgInfoUpdateServiceImpl data is not exist boid：{}", boid);
                return HRMServiceResult.success();
            }

            // A missing "name" key sets the org's name to null.
            String name = (String)msgContentMap.get("name");
            DynamicObject foreignDy = FOREIGN_ADMIN_ORG_HELPER.queryOne(boid);
            foreignDy.set("name", name);

            // The list is tested with Long values, so entries stored as Integer would not match
            // and the operation would stay UPDATE; a missing "scenesub" throws and is caught.
            ArrayList<Object> sceneSubList = (ArrayList<Object>)msgContentMap.get("scenesub");
            // 变化场景含有 行政组织启用,且空场景消息里面未包含停用消息,说明是启用操作
            if (sceneSubList.contains(1140L) && !sceneSubList.contains(1040L)) {
                operationType = OperationType.START_USING.code;

                foreignDy.set("enable", "1");
            }
            LOGGER.info("OrgInfoUpdateServiceImpl.sceneSubList:{}, operationType:{}", sceneSubList, operationType);

            // 生成原始消息数据
            syncRecordDy.set("syncstatus", "1");
            // Saved before the tenant lookup, so the row reads status "1" even when the org change
            // is never persisted.
            SYNC_SERVICE_HELPER.saveOne(syncRecordDy);

            QFilter syncOrgFilter = new QFilter("orgid", "=", foreignDy.getLong("id"));
            QFilter filter = new QFilter("subscribeevent", "=", "3");
            // Includes the row just saved, since it carries the same orgid; every match is reset
            // to status "1" with a cleared error and the current time.
            DynamicObject[] oldSyncRecordDys = SYNC_SERVICE_HELPER.query("id,orgid,syncstatus,errormsg,modifytime", new QFilter[]{syncOrgFilter, filter});
            Arrays.stream(oldSyncRecordDys).forEach(oldSyncRecordDy -> {
                oldSyncRecordDy.set("syncstatus", "1");
                oldSyncRecordDy.set("errormsg", "");
                oldSyncRecordDy.set("modifytime", new Date());
            });
            SYNC_SERVICE_HELPER.update(oldSyncRecordDys);

            QFilter tenantQfilter = new QFilter("partner", "=", "Moka");
            QFilter qfilter = new QFilter("enable", "=", "1");
            // Only the earliest enabled tenant of a fixed partner value is fetched, and only its
            // presence matters.
            DynamicObject tenantDy = TENANT_HELPER.queryOne("id,adminemail", new QFilter[]{tenantQfilter, qfilter}, "createtime asc");
            // Returning here skips both the sync record and updateOne, so the new name and enable
            // flag are not written.
            if (HRObjectUtils.isEmpty(tenantDy)) {
                LOGGER.info("tenantDy is null");
                return HRMServiceResult.success();
            }

            // Passing the chosen operation code lets the sync record tell a plain update from a
            // re-enable.
            SynRecordService.createSynRecordObj(Collections.singletonList(foreignDy), operationType);
            FOREIGN_ADMIN_ORG_HELPER.updateOne(foreignDy);

        } catch (Exception exception) {
            LOGGER.error("OrgInfoUpdateServiceImpl consumerSaveMsg exception:", exception);
            // Any exception in the try block, including a failed save or update, overwrites the
            // row with status "2" and the exception text before saving it again.
            syncRecordDy.set("syncstatus", "2");
            syncRecordDy.set("errormsg", exception.toString());
            SYNC_SERVICE_HELPER.saveOne(syncRecordDy);
            return HRMServiceResult.success();
        }

        return HRMServiceResult.success();
    }

    /**
     * Same rule as the other handlers: true only for the config string "2", false for null or any
     * other value.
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
