/*
 * Plays the platform's part for the five org sync handlers: stores what the messages need, sends
 * one message to each handler through its interface and prints the rows each call left.
 */
package kd.tsc.tsrsc.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.tsc.tsrsc.mservice.api.syncorg.IOrgDisableUpdateService;
import kd.tsc.tsrsc.mservice.api.syncorg.IOrgInfoUpdateService;
import kd.tsc.tsrsc.mservice.api.syncorg.IOrgParentUpdateService;
import kd.tsc.tsrsc.mservice.api.syncorg.IOrgReviseUpdateService;
import kd.tsc.tsrsc.mservice.api.syncorg.ISyncNewOrgService;
import kd.tsc.tsrsc.mservice.syncorg.OrgDisableUpdateServiceImpl;
import kd.tsc.tsrsc.mservice.syncorg.OrgInfoUpdateServiceImpl;
import kd.tsc.tsrsc.mservice.syncorg.OrgParentUpdateServiceImpl;
import kd.tsc.tsrsc.mservice.syncorg.OrgReviseUpdateServiceImpl;
import kd.tsc.tsrsc.mservice.syncorg.SyncNewOrgServiceImpl;

public class SyncOrgExample {

    /**
     * Id of the foreign root org; the adminorg and bill rows below name it as parentorg.
     */
    private static final long ROOT_ID = 100L;

    /**
     * The org id (boid) that all five messages act on; the new-org message creates the foreign org
     * row with this id.
     */
    private static final long ORG_ID = 200L;

    public static void main(String[] args) {
        // Level 1 and longnumber "01" are what a child builds on: the test expects a child at
        // level 2 with longnumber "01." plus its own number.
        DynamicObject rootDy = new DynamicObject();
        rootDy.set("id", ROOT_ID);
        rootDy.set("number", "01");
        rootDy.set("longnumber", "01");
        rootDy.set("name", "总部");
        rootDy.set("fullname", "总部");
        rootDy.set("level", 1);
        new HRBaseServiceHelper("tsrbs_foreignadminorg").saveOne(rootDy);

        // Without an enabled "Moka" tenant the handlers leave the foreign orgs untouched. The row
        // gets the next free id in its table, as it sets none.
        DynamicObject tenantDy = new DynamicObject();
        tenantDy.set("partner", "Moka");
        tenantDy.set("enable", "1");
        tenantDy.set("createtime", new Date());
        new HRBaseServiceHelper("tsrsc_partner_tenant").saveOne(tenantDy);

        // Version row 5001 of org 200 under the root; the new-org message points at it by
        // aftervid.
        DynamicObject adminOrgDy = new DynamicObject();
        adminOrgDy.set("id", 5001L);
        adminOrgDy.set("boid", ORG_ID);
        adminOrgDy.set("parentorg", ROOT_ID);
        adminOrgDy.set("name", "销售部");
        adminOrgDy.set("enable", "1");
        adminOrgDy.set("bsed", new Date());
        new HRBaseServiceHelper("homs_adminorg").saveOne(adminOrgDy);

        // Change bill 7001 that the parent-change message names by billid. Its parentorg is the
        // root again, so org 200 keeps its parent while the message renames it.
        DynamicObject chgBillDy = new DynamicObject();
        chgBillDy.set("id", 7001L);
        chgBillDy.set("boid", ORG_ID);
        chgBillDy.set("parentorg", ROOT_ID);
        new HRBaseServiceHelper("homs_orgchgbill").saveOne(chgBillDy);

        HashMap<String, Object> newOrgMsg = new HashMap<>();
        newOrgMsg.put("aftervid", 5001L);
        ISyncNewOrgService newOrgService = new SyncNewOrgServiceImpl();
        print("new org", newOrgService.consumerSaveMsg(template(newOrgMsg)));

        HashMap<String, Object> parentMsg = new HashMap<>();
        parentMsg.put("billid", 7001L);
        parentMsg.put("boid", ORG_ID);
        parentMsg.put("name", "华南销售部");
        IOrgParentUpdateService parentService = new OrgParentUpdateServiceImpl();
        print("parent change", parentService.consumerSaveMsg(template(parentMsg)));

        HashMap<String, Object> disableMsg = new HashMap<>();
        disableMsg.put("boid", ORG_ID);
        // Comes before the info message, so that message finds the org disabled and can switch it
        // back on.
        IOrgDisableUpdateService disableService = new OrgDisableUpdateServiceImpl();
        print("disable", disableService.consumerSaveMsg(template(disableMsg)));

        HashMap<String, Object> infoMsg = new HashMap<>();
        infoMsg.put("boid", ORG_ID);
        infoMsg.put("name", "华南销售中心");
        // With 1140 in scenesub and no 1040, the test expects a disabled org to be enabled again
        // and recorded as START_USING.
        infoMsg.put("scenesub", new ArrayList<>(Arrays.asList(1140L)));
        IOrgInfoUpdateService infoService = new OrgInfoUpdateServiceImpl();
        print("info change, re-enabling", infoService.consumerSaveMsg(template(infoMsg)));

        HashMap<String, Object> reviseMsg = new HashMap<>();
        reviseMsg.put("boid", ORG_ID);
        reviseMsg.put("name", "华南营销中心");
        // bsed is a yyyy-MM-dd text that becomes the org's establishmentdate.
        reviseMsg.put("bsed", "2026-01-01");
        IOrgReviseUpdateService reviseService = new OrgReviseUpdateServiceImpl();
        print("revise", reviseService.consumerSaveMsg(template(reviseMsg)));
    }

    /**
     * A tsrbs_foreignorgmsgsync object holding the message as the platform hands it on.
     */
    private static DynamicObject template(HashMap<String, Object> msgContentMap) {
        DynamicObject tplDy = new HRBaseServiceHelper("tsrbs_foreignorgmsgsync").generateEmptyDynamicObject();
        // The handlers get the message only through this field, so every map value must be
        // Serializable. After a call the test finds the content stored as JSON on the sync row.
        tplDy.set("msgcontent", SerializationUtils.serializeToBase64(msgContentMap));
        return tplDy;
    }

    private static void print(String message, HRMServiceResult result) {
        System.out.println("== " + message + ": success=" + result.isSuccess());
        for (String entityName : new String[]{"tsrbs_foreignadminorg", "tsrbs_foreignorgmsgsync", "tsrbs_synrecordobj"}) {
            System.out.println("  " + entityName + ":");
            // An empty filter array matches every row, so each table prints whole. Rows from
            // earlier calls stay, so each block shows everything written so far, and a parent held
            // as a value prints as its id.
            for (DynamicObject row : new HRBaseServiceHelper(entityName).query("id", new QFilter[0])) {
                System.out.println("    " + row);
            }
        }
    }

}
