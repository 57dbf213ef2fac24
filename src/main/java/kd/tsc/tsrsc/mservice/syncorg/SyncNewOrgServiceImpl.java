/*
 * Builds or refreshes a foreign recruitment organization when a new administrative organization
 * arrives. The message's aftervid is sent to a remote org service. The returned org is placed
 * under the foreign org whose id equals its parentorg, and it inherits that parent's level, long
 * number and full name. Each message is kept as a sync row that ends as status 1 on success, or 2
 * with an error text when the parent is missing or a step throws. Earlier add rows for the org are
 * marked 1 as well. The parent is always marked as non-leaf, but the new org and its INSERT sync
 * record object are written only when an enabled partner tenant row exists.
 */
package kd.tsc.tsrsc.mservice.syncorg;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.domain.config.service.BizConfigParamHelper;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.OperationType;
import kd.tsc.tsrbs.business.domain.synrecord.SynRecordService;
import kd.tsc.tsrsc.mservice.api.syncorg.ISyncNewOrgService;

public class SyncNewOrgServiceImpl implements ISyncNewOrgService {
	private static final Log LOGGER = LogFactory.getLog(SyncNewOrgServiceImpl.class);
	private static final HRBaseServiceHelper FOREIGN_ADMIN_ORG_HELPER = new HRBaseServiceHelper("tsrbs_foreignadminorg");
	/**
	 * Sync rows are keyed by orgid, the administrative org boid, which is also used as the foreign
	 * org id.
	 */
	private static final HRBaseServiceHelper SYNC_SERVICE_HELPER = new HRBaseServiceHelper("tsrbs_foreignorgmsgsync");

	@Override
	public HRMServiceResult consumerSaveMsg(DynamicObject tplDy) {
	    // A config value of 2 skips the message without writing any sync row.
	    if(isNotAutoSyncForeign("autocreateforeign")){
            String msg = ResManager.loadKDString("是否根据行政组织自动生成对外招聘组织的配置为关闭状态，不生成对外招聘组织",
                    "AdminorgAllSyncTask_1", "tsc-tsrsc-business");
            LOGGER.info(msg);
            return HRMServiceResult.success();
        }
		DynamicObject syncRecordDy = SYNC_SERVICE_HELPER.generateEmptyDynamicObject();
		HRDynamicObjectUtils.copy(tplDy, syncRecordDy);
		syncRecordDy.set("subscribeevent", "1");
		try {
			Map<String, Object> msgContentMap = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(tplDy.getString("msgcontent"));
			syncRecordDy.set("msgcontent", SerializationUtils.toJsonString(msgContentMap));
			syncRecordDy.set("syncstatus", "3");
			long afterVid = Long.parseLong(msgContentMap.get("aftervid").toString());
			// The remote call looks up the org by its version id, aftervid, and returns a map with
			// code and data.
			Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("odc", "homs", "IOrgMsgService", "getOrgInfoByOrgVidForAdd", new Object[] { afterVid });
			LOGGER.info("SyncNewOrgServiceImpl consumerSaveMsg resultMap:{}", resultMap);
			Integer code = (Integer)resultMap.get("code");
			// For any code other than 200, nothing is saved and success is returned, so no sync
			// row records the message.
			if (code == 200) {
				DynamicObject resultDy = (DynamicObject)((Map)resultMap.get("data")).get("org");
				syncRecordDy.set("orgid", resultDy.get("boid"));
				long parentOrgId = resultDy.getLong("parentorg");
				QFilter idFilter = new QFilter("id", "=", parentOrgId);
				// The parent is looked up among foreign orgs by the admin parentorg id, which
				// relies on foreign org ids equalling admin boids.
				DynamicObject parentDy = FOREIGN_ADMIN_ORG_HELPER.loadDynamicObject(new QFilter[] { idFilter });
				if (HRObjectUtils.isEmpty(parentDy)) {
					syncRecordDy.set("syncstatus", "2");
					syncRecordDy.set("errormsg", ResManager.loadKDString("新增组织失败，未找到上级对外招聘组织，上级行政组织id为：{0}", "OfferBaseBtnSubmitPlugin_7", "tsc-tsrbs-business", new Object[] { parentOrgId }));
					SYNC_SERVICE_HELPER.saveOne(syncRecordDy);
					LOGGER.error("foreign parent org is not exist afterVid：{}，parentOrgId：{}", afterVid, parentOrgId);
					return HRMServiceResult.success();
				}
				Object id = resultDy.get("boid");
				DynamicObject foreignDy = null;
				// An existing foreign org with this id is refreshed in place; otherwise a new
				// empty one is filled in.
				if (FOREIGN_ADMIN_ORG_HELPER.isExists(id)) {
					foreignDy = FOREIGN_ADMIN_ORG_HELPER.queryOne(id);
					LOGGER.info("SyncNewOrgServiceImpl.syncNewOrg.isExists.id：{}", id);
				} else {
					foreignDy = FOREIGN_ADMIN_ORG_HELPER.generateEmptyDynamicObject();
					LOGGER.info("SyncNewOrgServiceImpl.syncNewOrg.isNotExists.id：{}", id);
				}
				int level = parentDy.getInt("level");
				// The level is one below the parent: a parent at level 2 gives 3.
				foreignDy.set("level", level + 1);
				// A fresh number comes from the code rule on every message, even when the org
				// already exists.
				foreignDy.set("number", CodeRuleServiceHelper.getNumber("tsrbs_foreignadminorg", BusinessDataServiceHelper.newDynamicObject("tsrbs_foreignadminorg"), null));
				foreignDy.set("name", resultDy.get("name"));
				// The number and name must be set before these two lines. For example, a parent
				// longnumber 01.02 and new number 03 give 01.02.03, and fullname joins the
				// parent's fullname and the new name the same way.
				foreignDy.set("longnumber", parentDy.getString("longnumber") + "." + foreignDy.getString("number"));
				foreignDy.set("fullname", parentDy.getString("fullname") + "." + foreignDy.getString("name"));
				foreignDy.set("parent", parentDy);
				foreignDy.set("id", resultDy.get("boid"));
				foreignDy.set("enable", resultDy.get("enable"));
				foreignDy.set("status", "C");
				foreignDy.set("establishmentdate", resultDy.get("bsed"));
				foreignDy.set("lastestsyncstatus", "1");
				foreignDy.set("isleaf", "1");
				// An existing default admin-org entry is refreshed; a row is added only when there is none.
				DynamicObjectCollection entryCol = foreignDy.getDynamicObjectCollection("entryentity");
				DynamicObject entryDy = entryCol.stream().filter(oldEntryDy -> "1".equals(oldEntryDy.getString("isdefaultadminorg"))).findFirst().orElseGet(entryCol::addNew);
				entryDy.set("realadminorg", resultDy.get("boid"));
				entryDy.set("isdefaultadminorg", "1");
				// masterid copies the id set above, so it equals the admin boid.
				foreignDy.set("masterid", foreignDy.get("id"));
				parentDy.set("isleaf", "0");
				// The parent is saved here, before the tenant check, so it becomes non-leaf even
				// when the child is never written.
				FOREIGN_ADMIN_ORG_HELPER.saveOne(parentDy);
				syncRecordDy.set("syncstatus", "1");
				// Saved before the query, so the new row is among those marked below.
				SYNC_SERVICE_HELPER.saveOne(syncRecordDy);
				// Every add row (event 1) for this org is set to 1 with a cleared error.
				QFilter syncOrgFilter = new QFilter("orgid", "=", foreignDy.getLong("id"));
				QFilter filter = new QFilter("subscribeevent", "=", "1");
				DynamicObject[] oldSyncRecordDys = SYNC_SERVICE_HELPER.query("id,orgid,syncstatus,errormsg,modifytime", new QFilter[] { filter, syncOrgFilter });
				Arrays.stream(oldSyncRecordDys).forEach(oldSyncRecordDy -> {
						oldSyncRecordDy.set("syncstatus", "1");
						oldSyncRecordDy.set("errormsg", "");
						oldSyncRecordDy.set("modifytime", new Date());
					});
				SYNC_SERVICE_HELPER.update(oldSyncRecordDys);
				HRBaseServiceHelper tenantHelper = new HRBaseServiceHelper("tsrsc_partner_tenant");
				QFilter tenantQfilter = new QFilter("partner", "=", "Moka");
				QFilter qfilter = new QFilter("enable", "=", "1");
				// The oldest enabled tenant for the partner is used. If none exists, the method
				// returns before the foreign org is saved.
				DynamicObject tenantDy = tenantHelper.queryOne("id,adminemail", new QFilter[] { tenantQfilter, qfilter }, "createtime asc");
				if (HRObjectUtils.isEmpty(tenantDy)) {
					LOGGER.info("tenantDy is null");
					return HRMServiceResult.success();
				} 
				// The INSERT sync record object is created before the foreign org itself is saved.
				SynRecordService.createSynRecordObj(Collections.singletonList(foreignDy), OperationType.INSERT.code);
				FOREIGN_ADMIN_ORG_HELPER.saveOne(foreignDy);
			} 
		} catch (Exception exception) {
			LOGGER.error("SyncNewOrgServiceImpl consumerSaveMsg exception:", exception);
			syncRecordDy.set("syncstatus", "2");
			syncRecordDy.set("errormsg", exception.toString());
			// Any exception leaves the row as 2 with the exception text and a new modifytime, even
			// if it was already saved as 1.
			syncRecordDy.set("modifytime", new Date());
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
        // A missing config value counts as enabled; only the exact string 2 turns syncing off.
        if(Objects.isNull(autoSyncForeign)){
            return false;
        }
        String autoSyncForeignStr = autoSyncForeign.toString();
        if(HRStringUtils.equals(autoSyncForeignStr,"2")){
            return true;
        }
        return false;
    }
}
