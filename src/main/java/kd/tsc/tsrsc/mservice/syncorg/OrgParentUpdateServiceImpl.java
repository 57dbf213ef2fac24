/*
 * Handles a parent-change message for an administrative org by moving the matching foreign
 * recruitment org under its new parent. consumerSaveMsg builds a tsrbs_foreignorgmsgsync row with
 * subscribe event "2". It then asks a remote business service for the effective change detail to
 * learn the new parent id. The org and its new parent must both exist as foreign orgs. The org
 * gets the new parent, name and level, and the parent is marked non-leaf. The sync row and earlier
 * event-"2" rows for the org are then saved with status "1". When an enabled tenant row exists, it
 * records an UPDATE sync and writes both orgs. Every path returns success; failures are kept on
 * the sync row with status "2".
 */
package kd.tsc.tsrsc.mservice.syncorg;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.domain.config.service.BizConfigParamHelper;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.OperationType;
import kd.tsc.tsrbs.business.domain.synrecord.SynRecordService;
import kd.tsc.tsrsc.mservice.api.syncorg.IOrgParentUpdateService;

public class OrgParentUpdateServiceImpl implements IOrgParentUpdateService {

    private static final Log LOGGER = LogFactory.getLog(OrgParentUpdateServiceImpl.class);

    private static final HRBaseServiceHelper FOREIGN_ADMIN_ORG_HELPER = new HRBaseServiceHelper("tsrbs_foreignadminorg");

    private static final HRBaseServiceHelper SYNC_SERVICE_HELPER = new HRBaseServiceHelper("tsrbs_foreignorgmsgsync");

    private static final HRBaseServiceHelper SYNC_RECORD_HELPER = new HRBaseServiceHelper("tsrbs_synrecordobj");

    private static final HRBaseServiceHelper BIND_EXT_ORG_HELPER = new HRBaseServiceHelper("tsrbs_bindextternalorg");

    private static final HRBaseServiceHelper TENANT_HELPER = new HRBaseServiceHelper("tsrsc_partner_tenant");

    @Override
    public HRMServiceResult consumerSaveMsg(DynamicObject tplDy) {
        if (isNotAutoSyncForeign("autocreateforeign")) {
            String msg = ResManager.loadKDString("是否根据行政组织自动生成对外招聘组织的配置为关闭状态，不生成对外招聘组织", "AdminorgAllSyncTask_1", "tsc-tsrsc-business");
            LOGGER.info(msg);
            return HRMServiceResult.success();
        }

        DynamicObject syncRecordDy = SYNC_SERVICE_HELPER.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(tplDy, syncRecordDy);
        syncRecordDy.set("subscribeevent", "2");
        Map<String, Object> msgContentMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(tplDy.getString("msgcontent"));
        syncRecordDy.set("msgcontent", SerializationUtils.toJsonString(msgContentMap));
        syncRecordDy.set("syncstatus", "3");
        // "billid", "boid" and "name" are all read before the try block, so a missing key throws
        // without any sync row being saved.
        long billId = Long.parseLong(msgContentMap.get("billid").toString());
        long boid = Long.parseLong(msgContentMap.get("boid").toString());
        String name =  msgContentMap.get("name").toString();
        syncRecordDy.set("orgid", boid);

        try {
            // The remote query receives the bill id and org id and must return a map with an
            // "afterChgInfo" entry; a null result or a missing entry throws inside the try and is
            // recorded as a failure.
            Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService(
                    "odc", "homs", "IHAOSAdminOrgMsgQueryService", "orgParentChgEffectQueryDetail", new Object[]{billId, boid});

            Map<String, Object> afterChgInfoMap = (Map<String, Object>)resultMap.get("afterChgInfo");
            LOGGER.info("OrgParentUpdateServiceImpl consumerSaveMsg afterChgInfoMap:{}", afterChgInfoMap);
            // The cast requires "parentorgid" to hold a Long; an Integer or null value throws and
            // ends in the catch block.
            long parentOrgId = (Long)afterChgInfoMap.get("parentorgid");

            // One query loads both the moved org and its new parent by id.
            QFilter qFilter = new QFilter("id", "in", new Long[]{boid, parentOrgId});
            DynamicObject[] foreignDys = FOREIGN_ADMIN_ORG_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
            // Fewer than two rows means one of the two ids has no foreign org, so the message is
            // recorded as failed with both ids in the error text.
            if (HRArrayUtils.isEmpty(foreignDys) || foreignDys.length < 2) {
                syncRecordDy.set("syncstatus", "2");
                syncRecordDy.set("errormsg", ResManager.loadKDString("未找到上级对外招聘组织，当前行政组织id为：{0}，上级行政组织id为：{1}", "OfferBaseBtnSubmitPlugin_7",
                    "tsc-tsrbs-business", new Object[]{boid, parentOrgId}));
                SYNC_SERVICE_HELPER.saveOne(syncRecordDy);
                LOGGER.error("OrgParentUpdateServiceImpl foreignDys is empty parentOrgId：{}", parentOrgId);
                return HRMServiceResult.success();
            }

            // Both loaded rows are adjusted in place: the moved org gets the parent id and new
            // name, and the parent is flagged as no longer a leaf.
            Arrays.stream(foreignDys).forEach(foreignDy1 -> {
                long id = foreignDy1.getLong("id");
                if (id == boid) {
                    foreignDy1.set("parent_id", parentOrgId);
                    foreignDy1.set("name", name);
                } else if (id == parentOrgId) {
                    foreignDy1.set("isleaf", "0");
                }
            });

            // The two rows are picked out again by id, so nothing depends on the order in which
            // they were loaded.
            List<DynamicObject> foreignDyList = Arrays.stream(foreignDys)
                    .filter(dy -> dy.getLong("id") == boid)
                    .collect(Collectors.toList());
            DynamicObject foreignDy = foreignDyList.get(0);

            List<DynamicObject> parentOrgDyList = Arrays.stream(foreignDys)
                    .filter(dy -> dy.getLong("id") == parentOrgId)
                    .collect(Collectors.toList());
            DynamicObject parentOrgDy = parentOrgDyList.get(0);
            // The parent object is set alongside parent_id, and the level sits one below the
            // parent's: a parent at level 3 puts this org at level 4.
            foreignDy.set("parent", parentOrgDy);
            foreignDy.set("level", parentOrgDy.getInt("level") + 1);
            // Set only on the moved org; the parent row keeps its own value.
            foreignDy.set("lastestsyncstatus", "2");

            // 生成原始消息数据
            syncRecordDy.set("syncstatus", "1");
            // The row is saved before the tenant check, so it shows status "1" even when neither
            // org is written.
            SYNC_SERVICE_HELPER.saveOne(syncRecordDy);

            QFilter syncOrgFilter = new QFilter("orgid", "=", foreignDy.getLong("id"));
            QFilter filter = new QFilter("subscribeevent", "=", "2");
            // Matches every parent-change row for this org, including the one just saved, and
            // resets them to status "1" with no error and the current time.
            DynamicObject[] oldSyncRecordDys = SYNC_SERVICE_HELPER.query("id,orgid,syncstatus,errormsg,modifytime", new QFilter[]{syncOrgFilter, filter});
            Arrays.stream(oldSyncRecordDys).forEach(oldSyncRecordDy -> {
                oldSyncRecordDy.set("syncstatus", "1");
                oldSyncRecordDy.set("errormsg", "");
                oldSyncRecordDy.set("modifytime", new Date());
            });
            SYNC_SERVICE_HELPER.update(oldSyncRecordDys);

            QFilter tenantQfilter = new QFilter("partner", "=", "Moka");
            QFilter qfilter = new QFilter("enable", "=", "1");
            // Only the earliest enabled tenant of a fixed partner value is read, and only whether
            // it exists matters.
            DynamicObject tenantDy = TENANT_HELPER.queryOne("id,adminemail", new QFilter[]{tenantQfilter, qfilter}, "createtime asc");
            // Returning here leaves both foreign orgs unchanged in storage, since their writes
            // happen below.
            if (HRObjectUtils.isEmpty(tenantDy)) {
                LOGGER.info("tenantDy is null");
                return HRMServiceResult.success();
            }

            // Only the moved org gets a sync record, while update writes both rows so that the
            // parent's leaf flag is persisted too.
            SynRecordService.createSynRecordObj(Collections.singletonList(foreignDy), OperationType.UPDATE.code);
            FOREIGN_ADMIN_ORG_HELPER.update(foreignDys);

        } catch (Exception exception) {
            LOGGER.error("OrgParentUpdateServiceImpl consumerSaveMsg exception:", exception);
            // Any failure after the sync row was set up, including a remote-call or save error,
            // overwrites it with status "2" and the exception text.
            syncRecordDy.set("syncstatus", "2");
            syncRecordDy.set("errormsg", exception.toString());
            SYNC_SERVICE_HELPER.saveOne(syncRecordDy);
            return HRMServiceResult.success();
        }

        return HRMServiceResult.success();
    }

    /**
     * True only when the tsrbd_foreignconfig value renders as "2"; null or any other value lets
     * the message be processed.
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
