/*
 * Applies a revise message for an administrative organization to the foreign recruitment
 * organization that has the same id as the message's boid, copying its new name and establishment
 * date. Each message is kept as a row in the message sync entity, starting at status 3. The row
 * ends as status 1 when the foreign org exists, or as status 2 with an error text when the org is
 * missing or a step throws. Earlier revise rows for the same org are then set to 1 as well. The
 * foreign org update and its UPDATE sync record object are written only after an enabled partner
 * tenant row is found.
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
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.domain.config.service.BizConfigParamHelper;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.OperationType;
import kd.tsc.tsrbs.business.domain.synrecord.SynRecordService;
import kd.tsc.tsrsc.mservice.api.syncorg.IOrgReviseUpdateService;

public class OrgReviseUpdateServiceImpl implements IOrgReviseUpdateService {
    private static final Log LOGGER = LogFactory.getLog(OrgReviseUpdateServiceImpl.class);
    /**
     * Static helpers, each bound to one entity name and shared by all calls.
     */
    private static final HRBaseServiceHelper FOREIGN_ADMIN_ORG_HELPER = new HRBaseServiceHelper("tsrbs_foreignadminorg");
    private static final HRBaseServiceHelper SYNC_SERVICE_HELPER = new HRBaseServiceHelper("tsrbs_foreignorgmsgsync");
    private static final HRBaseServiceHelper SYNC_RECORD_HELPER = new HRBaseServiceHelper("tsrbs_synrecordobj");
    private static final HRBaseServiceHelper BIND_EXT_ORG_HELPER = new HRBaseServiceHelper("tsrbs_bindextternalorg");
    private static final HRBaseServiceHelper TENANT_HELPER = new HRBaseServiceHelper("tsrsc_partner_tenant");

    /**
     * Reads the message row's msgcontent, a Base64-serialized map that is read for boid, bsed and
     * name. Failures inside the try block are recorded on the sync row, and success is returned on
     * every path that ends normally.
     */
    @Override
    public HRMServiceResult consumerSaveMsg(DynamicObject tplDy) {
        // A config value of 2 skips the message entirely, so no sync row is written for it.
        if(isNotAutoSyncForeign("autocreateforeign")){
            String msg = ResManager.loadKDString("是否根据行政组织自动生成对外招聘组织的配置为关闭状态，不生成对外招聘组织",
                    "AdminorgAllSyncTask_1", "tsc-tsrsc-business");
            LOGGER.info(msg);
            return HRMServiceResult.success();
        }
        DynamicObject syncRecordDy = SYNC_SERVICE_HELPER.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(tplDy, syncRecordDy);
        syncRecordDy.set("subscribeevent","5");
        // The payload and boid are parsed before the try block, so a bad payload or a missing boid
        // throws to the caller instead of producing a status 2 row.
        Map<String,Object> msgContentMap = (Map<String,Object>)SerializationUtils.deSerializeFromBase64(tplDy.getString("msgcontent"));
        syncRecordDy.set("msgcontent",SerializationUtils.toJsonString(msgContentMap));
        long boid = Long.parseLong(msgContentMap.get("boid").toString());
        // Status 3 is only the starting value: every save below first overwrites it with 1 or 2.
        syncRecordDy.set("syncstatus","3");
        syncRecordDy.set("orgid",boid);

        try{
            if(FOREIGN_ADMIN_ORG_HELPER.isExists(boid)){
                DynamicObject foreignDy = FOREIGN_ADMIN_ORG_HELPER.queryOne(boid);
                // 同步修订对象组织数据
                Date bsed = HRDateTimeUtils.parseDate(msgContentMap.get("bsed").toString());
                // bsed is parsed from its string form; name is copied unchanged.
                foreignDy.set("establishmentdate",bsed);
                String name = (String)msgContentMap.get("name");
                foreignDy.set("name",name);
                syncRecordDy.set("syncstatus", "1");
                // The new row is saved before the query below, so the query returns it too, and it
                // is marked again along with the older rows.
                SYNC_SERVICE_HELPER.saveOne(syncRecordDy);
                // 将该组织已有的修订消息数据置为成功状态
                QFilter syncOrgFilter = new QFilter("orgid","=", foreignDy.getLong("id"));
                QFilter filter = new QFilter("subscribeevent","=","5");
                DynamicObject[] oldSyncRecordDys = SYNC_SERVICE_HELPER.query("id,orgid,syncstatus,errormsg,modifytime",
                        new QFilter[]{syncOrgFilter,filter});
                Arrays.stream(oldSyncRecordDys).forEach(oldSyncRecordDy -> {
                    oldSyncRecordDy.set("syncstatus", "1");
                    oldSyncRecordDy.set("errormsg", "");
                    oldSyncRecordDy.set("modifytime", new Date());
                });
                // 更新修订消息的订阅数据的状态
                SYNC_SERVICE_HELPER.update(oldSyncRecordDys);
                // With no enabled tenant row for this partner, the method returns here. The sync
                // rows are already saved, but the sync record object is not created and the
                // revised foreign org is not written.
                QFilter tenantQfilter = new QFilter("partner", "=", "Moka");
                QFilter qfilter = new QFilter("enable", "=", "1");
                // If several tenant rows match, the oldest by createtime is used.
                DynamicObject tenantDy = TENANT_HELPER.queryOne("id,adminemail", new QFilter[]{tenantQfilter, qfilter}, "createtime asc");
                if (HRObjectUtils.isEmpty(tenantDy)) {
                    LOGGER.info("tenantDy is null");
                    return HRMServiceResult.success();
                }
                // 生成更新类型的同步记录
                SynRecordService.createSynRecordObj(Collections.singletonList(foreignDy), OperationType.UPDATE.code);

                // 更新对外招聘组织
                FOREIGN_ADMIN_ORG_HELPER.updateOne(foreignDy);
            }else{
                // The error text carries the boid, so the admin org with no foreign counterpart
                // can be identified.
                syncRecordDy.set("syncstatus", "2");
                syncRecordDy.set("errormsg", ResManager.loadKDString("未找到对外招聘组织，修订的行政组织id为：{0}", "OfferBaseBtnSubmitPlugin_7",
                        "tsc-tsrbs-business", new Object[]{boid}));
                SYNC_SERVICE_HELPER.saveOne(syncRecordDy);
                LOGGER.error("OrgReviseUpdateServiceImpl data is not exist boid：{}", boid);
            }
        }catch(Exception exception){
            LOGGER.error("OrgReviseUpdateServiceImpl consumerSaveMsg exception:",exception);
            // Any exception in the try block, including one raised after the row was first saved
            // as 1, leaves the row as 2 with the exception text.
            syncRecordDy.set("syncstatus", "2");
            syncRecordDy.set("errormsg", exception.toString());
            SYNC_SERVICE_HELPER.saveOne(syncRecordDy);
            return HRMServiceResult.success();
        }
        return HRMServiceResult.success();
    }

    /**
     * 是否根据行政组织自动生成对外招聘组织的配置为关闭状态
     */
    private boolean isNotAutoSyncForeign(String key){
        BizConfigParamHelper bizConfigParamHelper = new BizConfigParamHelper();
        Object autoSyncForeign = bizConfigParamHelper.get("tsrbd_foreignconfig", key);
        // A missing config value counts as enabled, so syncing goes ahead; only the exact string 2
        // disables it.
        if(Objects.isNull(autoSyncForeign)){
            return false;
        }
        String autoSyncForeignStr = autoSyncForeign.toString();
        if(HRStringUtils.equals(autoSyncForeignStr, "2")){
            return true;
        }
        return false;
    }
}
