/*
 * Drives each of the five org sync handlers through its interface and checks what it leaves in
 * tsrbs_foreignadminorg, tsrbs_foreignorgmsgsync and tsrbs_synrecordobj. The tables live in static
 * maps that every helper of an entity name shares and nothing clears, so rows survive from test to
 * test; tests that count rows take the count first. setUp puts back root org 100 and an enabled
 * Moka tenant before every test. template builds the messages and saveRemote the remote org data.
 * assertSynced and assertFailed check the two outcomes: sync status "1" with one record row, or
 * status "2" with an error and no record row.
 */
package kd.tsc.tsrsc.mservice.syncorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk.OperationType;
import kd.tsc.tsrsc.mservice.api.syncorg.IOrgDisableUpdateService;
import kd.tsc.tsrsc.mservice.api.syncorg.IOrgInfoUpdateService;
import kd.tsc.tsrsc.mservice.api.syncorg.IOrgParentUpdateService;
import kd.tsc.tsrsc.mservice.api.syncorg.IOrgReviseUpdateService;
import kd.tsc.tsrsc.mservice.api.syncorg.ISyncNewOrgService;

/**
 * Sends messages to the five handlers through their interfaces, on the stand-in store; each test
 * works on its own org ids.
 */
class SyncOrgServiceTest {

    /**
     * Parent of every org that saveOrg stores; the tests expect children of it at level 2.
     */
    private static final long ROOT_ID = 100L;

    /**
     * Reads the same table the handlers write, since helpers of one entity name share it.
     */
    private static final HRBaseServiceHelper FOREIGN_HELPER = new HRBaseServiceHelper("tsrbs_foreignadminorg");

    private static final HRBaseServiceHelper SYNC_HELPER = new HRBaseServiceHelper("tsrbs_foreignorgmsgsync");

    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("tsrbs_synrecordobj");

    private static final HRBaseServiceHelper TENANT_HELPER = new HRBaseServiceHelper("tsrsc_partner_tenant");

    private final ISyncNewOrgService newOrgService = new SyncNewOrgServiceImpl();

    private final IOrgParentUpdateService parentService = new OrgParentUpdateServiceImpl();

    private final IOrgInfoUpdateService infoService = new OrgInfoUpdateServiceImpl();

    private final IOrgDisableUpdateService disableService = new OrgDisableUpdateServiceImpl();

    private final IOrgReviseUpdateService reviseService = new OrgReviseUpdateServiceImpl();

    @BeforeEach
    void setUp() {
        // saveOrg has already stored the row, and the store keeps a copy, so the two extra fields
        // reach it only through updateOne.
        DynamicObject rootDy = saveOrg(ROOT_ID, 1, "1");
        rootDy.set("longnumber", "01");
        rootDy.set("fullname", "Root");
        FOREIGN_HELPER.updateOne(rootDy);
        // Runs before every test because one test sets the tenant to "0", and the fixed tenant id
        // lets this overwrite that row.
        setTenantEnable("1");
    }

    @Test
    void newOrgIsBuiltUnderItsParent() throws Exception {
        // Version 5001 of org 200 under the root; the message points at it by aftervid.
        saveRemote("homs_adminorg", 5001L, 200L, ROOT_ID);
        assertTrue(newOrgService.consumerSaveMsg(template("aftervid", 5001L)).isSuccess());

        DynamicObject orgDy = FOREIGN_HELPER.queryOne(200L);
        // One below the root's level 1.
        assertEquals(2, orgDy.getInt("level"));
        // The number is generated, so the expected longnumber is built from the stored one: parent
        // "01", a dot, then the number.
        assertEquals("01." + orgDy.getString("number"), orgDy.getString("longnumber"));
        // Parent fullname "Root", a dot, then the name "Org" that saveRemote gives every remote
        // row.
        assertEquals("Root.Org", orgDy.getString("fullname"));
        assertEquals(ROOT_ID, ((DynamicObject) orgDy.get("parent")).getLong("id"));
        // The root has a child now, so it is no longer a leaf.
        assertEquals("0", FOREIGN_HELPER.queryOne(ROOT_ID).getString("isleaf"));
        DynamicObjectCollection entryCol = orgDy.getDynamicObjectCollection("entryentity");
        assertEquals(1, entryCol.size());
        assertEquals(200L, entryCol.get(0).getLong("realadminorg"));
        assertEquals("1", entryCol.get(0).getString("isdefaultadminorg"));
        // Event "1"; the message is kept as JSON on the sync row and recorded as INSERT.
        assertSynced(200L, "1", "{\"aftervid\":5001}", OperationType.INSERT.code);

        // A second add message refreshes the org and keeps a single default entry.
        assertTrue(newOrgService.consumerSaveMsg(template("aftervid", 5001L)).isSuccess());
        // The org is not built twice: its default entry stays at one.
        assertEquals(1, FOREIGN_HELPER.queryOne(200L).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void parentChangeMovesTheOrg() throws Exception {
        // Both start under the root; bill 7001 moves 300 under 301.
        saveOrg(300L, 2, "1");
        saveOrg(301L, 2, "1");
        saveRemote("homs_orgchgbill", 7001L, 300L, 301L);
        parentService.consumerSaveMsg(template("billid", 7001L, "boid", 300L, "name", "Moved"));

        DynamicObject orgDy = FOREIGN_HELPER.queryOne(300L);
        assertEquals(301L, orgDy.getLong("parent_id"));
        assertEquals(301L, ((DynamicObject) orgDy.get("parent")).getLong("id"));
        assertEquals("Moved", orgDy.getString("name"));
        // 301 is at level 2, so the moved org goes to 3.
        assertEquals(3, orgDy.getInt("level"));
        // 301 has a child now, so it is no longer a leaf.
        assertEquals("0", FOREIGN_HELPER.queryOne(301L).getString("isleaf"));
        assertSynced(300L, "2", "{\"billid\":7001,\"boid\":300,\"name\":\"Moved\"}", OperationType.UPDATE.code);
    }

    @Test
    void infoChangeRenamesTheOrg() throws Exception {
        saveOrg(400L, 2, "1");
        // An empty scenesub leaves enable alone, so this counts as a plain update.
        infoService.consumerSaveMsg(template("boid", 400L, "name", "Renamed", "scenesub", new ArrayList<>()));

        assertEquals("Renamed", FOREIGN_HELPER.queryOne(400L).getString("name"));
        assertSynced(400L, "3", "{\"boid\":400,\"name\":\"Renamed\",\"scenesub\":[]}", OperationType.UPDATE.code);
    }

    @Test
    void disableSwitchesTheOrgOff() throws Exception {
        saveOrg(500L, 2, "1");
        // Event "4", recorded as FORBIDDEN.
        disableService.consumerSaveMsg(template("boid", 500L));

        assertEquals("0", FOREIGN_HELPER.queryOne(500L).getString("enable"));
        assertSynced(500L, "4", "{\"boid\":500}", OperationType.FORBIDDEN.code);
    }

    @Test
    void reviseCopiesNameAndEstablishmentDate() throws Exception {
        saveOrg(600L, 2, "1");
        reviseService.consumerSaveMsg(template("boid", 600L, "name", "Revised", "bsed", "2026-03-01"));

        DynamicObject orgDy = FOREIGN_HELPER.queryOne(600L);
        assertEquals("Revised", orgDy.getString("name"));
        // The bsed text is read as a yyyy-MM-dd date and stored as establishmentdate.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01"), orgDy.get("establishmentdate"));
        assertSynced(600L, "5", "{\"boid\":600,\"name\":\"Revised\",\"bsed\":\"2026-03-01\"}", OperationType.UPDATE.code);
    }

    @Test
    void configTwoDropsTheMessageAndAnotherValueGoesOn() {
        HRBaseServiceHelper configHelper = new HRBaseServiceHelper("tsrbd_foreignconfig");
        DynamicObject configDy = configHelper.generateEmptyDynamicObject();
        // With "2" every handler reports success and writes no sync row. That holds even for an
        // empty object with no msgcontent.
        configDy.set("autocreateforeign", "2");
        configHelper.saveOne(configDy);
        int syncCount = SYNC_HELPER.query("id", new QFilter[0]).length;
        List<Function<DynamicObject, HRMServiceResult>> handlers = Arrays.asList(newOrgService::consumerSaveMsg,
                parentService::consumerSaveMsg, infoService::consumerSaveMsg, disableService::consumerSaveMsg, reviseService::consumerSaveMsg);
        handlers.forEach(handler -> assertTrue(handler.apply(new DynamicObject()).isSuccess()));
        configDy.set("autocreateforeign", "1");
        // configDy got its id from the first save, so this overwrites the same row. A second row
        // would leave a first-row reader such as BizConfigParamHelper.get still seeing "2".
        configHelper.saveOne(configDy);
        // The count taken before the five calls proves none of them added a sync row.
        assertEquals(syncCount, SYNC_HELPER.query("id", new QFilter[0]).length);

        saveOrg(700L, 2, "1");
        disableService.consumerSaveMsg(template("boid", 700L));
        assertEquals("0", FOREIGN_HELPER.queryOne(700L).getString("enable"));
    }

    @Test
    void missingOrgOrParentFailsTheSyncRow() throws Exception {
        // Parent 999 is not in the foreign table, so the sync row fails and names it.
        saveRemote("homs_adminorg", 5101L, 801L, 999L);
        newOrgService.consumerSaveMsg(template("aftervid", 5101L));
        assertFailed(801L, "1", "999");

        saveOrg(810L, 2, "1");
        // The bill moves 810 under 998, which does not exist.
        saveRemote("homs_orgchgbill", 7101L, 810L, 998L);
        parentService.consumerSaveMsg(template("billid", 7101L, "boid", 810L, "name", "Moved"));
        assertFailed(810L, "2", "998");

        // Org 820 was never stored; the error names it.
        infoService.consumerSaveMsg(template("boid", 820L, "name", "Renamed", "scenesub", new ArrayList<>()));
        assertFailed(820L, "3", "820");

        disableService.consumerSaveMsg(template("boid", 830L));
        // For disable, the tests check only that the error names an exception, not the org id.
        assertFailed(830L, "4", "Exception");

        reviseService.consumerSaveMsg(template("boid", 840L, "name", "Revised", "bsed", "2026-03-01"));
        assertFailed(840L, "5", "840");
    }

    @Test
    void withoutEnabledMokaTenantTheOrgIsNotWritten() throws Exception {
        // Overwrites tenant row 1; the next setUp puts "1" back.
        setTenantEnable("0");
        saveRemote("homs_adminorg", 5201L, 900L, ROOT_ID);
        newOrgService.consumerSaveMsg(template("aftervid", 5201L));
        assertFalse(FOREIGN_HELPER.isExists(900L));

        saveOrg(910L, 2, "1");
        saveOrg(911L, 2, "1");
        saveRemote("homs_orgchgbill", 7201L, 910L, 911L);
        parentService.consumerSaveMsg(template("billid", 7201L, "boid", 910L, "name", "Moved"));
        // The org keeps the parent setUp-era saveOrg gave it.
        assertEquals(ROOT_ID, FOREIGN_HELPER.queryOne(910L).getLong("parent_id"));

        saveOrg(920L, 2, "0");
        infoService.consumerSaveMsg(template("boid", 920L, "name", "Renamed", "scenesub", new ArrayList<>(Arrays.asList(1140L))));
        // Even scenesub 1140 does not re-enable without an enabled tenant.
        assertEquals("0", FOREIGN_HELPER.queryOne(920L).getString("enable"));

        saveOrg(930L, 2, "1");
        disableService.consumerSaveMsg(template("boid", 930L));
        assertEquals("1", FOREIGN_HELPER.queryOne(930L).getString("enable"));

        saveOrg(940L, 2, "1");
        reviseService.consumerSaveMsg(template("boid", 940L, "name", "Revised", "bsed", "2026-03-01"));
        assertEquals("Org", FOREIGN_HELPER.queryOne(940L).getString("name"));

        // Each message still gets exactly one sync row, marked "1", but no record row.
        for (long orgId : new long[]{900L, 910L, 920L, 930L, 940L}) {
            DynamicObject[] syncDys = SYNC_HELPER.query("id", new QFilter[]{new QFilter("orgid", "=", orgId)});
            assertEquals(1, syncDys.length);
            assertEquals("1", syncDys[0].getString("syncstatus"));
            assertEquals(0, records(orgId).length);
        }
    }

    @Test
    void reEnableSceneStartsUsingTheOrgUnlessDisabledToo() {
        saveOrg(410L, 2, "0");
        infoService.consumerSaveMsg(template("boid", 410L, "name", "Org", "scenesub", new ArrayList<>(Arrays.asList(1140L))));
        // Disabled org plus 1140 in scenesub: enabled again and recorded as START_USING.
        assertEquals("1", FOREIGN_HELPER.queryOne(410L).getString("enable"));
        assertEquals(OperationType.START_USING.code, records(410L)[0].getString("operationtype"));

        saveOrg(411L, 2, "0");
        infoService.consumerSaveMsg(template("boid", 411L, "name", "Org", "scenesub", new ArrayList<>(Arrays.asList(1140L, 1040L))));
        // With 1040 also in scenesub the org stays disabled and the change is a plain update.
        assertEquals("0", FOREIGN_HELPER.queryOne(411L).getString("enable"));
        assertEquals(OperationType.UPDATE.code, records(411L)[0].getString("operationtype"));
    }

    @Test
    void earlierRowsOfTheSameEventAreReset() {
        saveOrg(950L, 2, "1");
        // Two failed rows with errormsg "old", one for event 4 and one for event 3.
        saveSyncRow(950L, "4");
        saveSyncRow(950L, "3");
        disableService.consumerSaveMsg(template("boid", 950L));

        DynamicObject[] disableDys = syncRows(950L, "4");
        // The old event-4 row and the new one both end as "1" with an empty errormsg. The event-3
        // row keeps its failed status.
        assertEquals(2, disableDys.length);
        for (DynamicObject syncDy : disableDys) {
            assertEquals("1", syncDy.getString("syncstatus"));
            assertEquals("", syncDy.getString("errormsg"));
        }
        assertEquals("2", syncRows(950L, "3")[0].getString("syncstatus"));
    }

    @Test
    void remoteCodeOtherThan200SavesNothing() {
        int syncCount = SYNC_HELPER.query("id", new QFilter[0]).length;
        int orgCount = FOREIGN_HELPER.query("id", new QFilter[0]).length;
        // No version 5999 is stored, so the remote call brings no org. The handler still reports
        // success, and both counts stay as they were.
        assertTrue(newOrgService.consumerSaveMsg(template("aftervid", 5999L)).isSuccess());
        assertEquals(syncCount, SYNC_HELPER.query("id", new QFilter[0]).length);
        assertEquals(orgCount, FOREIGN_HELPER.query("id", new QFilter[0]).length);
    }

    /**
     * Alternating keys and values, as in template("boid", 400L, "name", "Renamed"), giving
     * {boid=400, name=Renamed}. An odd count throws at keyValues[i + 1], and a key that is not a
     * String throws at the cast.
     */
    private static DynamicObject template(Object... keyValues) {
        HashMap<String, Object> msgContentMap = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            msgContentMap.put((String) keyValues[i], keyValues[i + 1]);
        }
        DynamicObject tplDy = SYNC_HELPER.generateEmptyDynamicObject();
        // Stored as Java serialization in Base64, the form in which the handlers receive
        // msgcontent.
        tplDy.set("msgcontent", SerializationUtils.serializeToBase64(msgContentMap));
        return tplDy;
    }

    /**
     * Sets parent_id only, not a parent object, and marks the org a leaf; the explicit id is kept
     * by saveOne.
     */
    private static DynamicObject saveOrg(long id, int level, String enable) {
        DynamicObject orgDy = FOREIGN_HELPER.generateEmptyDynamicObject();
        orgDy.set("id", id);
        orgDy.set("name", "Org");
        orgDy.set("level", level);
        orgDy.set("enable", enable);
        orgDy.set("isleaf", "1");
        orgDy.set("parent_id", ROOT_ID);
        FOREIGN_HELPER.saveOne(orgDy);
        return orgDy;
    }

    /**
     * A homs_adminorg version row or a homs_orgchgbill row for the remote org service.
     */
    private static void saveRemote(String entityName, long id, long boid, long parentOrgId) {
        // The fixed name "Org" is what the fullname and rename checks expect.
        DynamicObject remoteDy = new DynamicObject();
        remoteDy.set("id", id);
        remoteDy.set("boid", boid);
        remoteDy.set("parentorg", parentOrgId);
        remoteDy.set("name", "Org");
        remoteDy.set("enable", "1");
        remoteDy.set("bsed", new Date());
        new HRBaseServiceHelper(entityName).saveOne(remoteDy);
    }

    private static void setTenantEnable(String enable) {
        DynamicObject tenantDy = TENANT_HELPER.generateEmptyDynamicObject();
        // A fixed id, so each call replaces the one tenant row instead of adding another.
        tenantDy.set("id", 1L);
        tenantDy.set("partner", "Moka");
        tenantDy.set("enable", enable);
        tenantDy.set("createtime", new Date());
        TENANT_HELPER.saveOne(tenantDy);
    }

    private static void saveSyncRow(long orgId, String event) {
        DynamicObject syncDy = SYNC_HELPER.generateEmptyDynamicObject();
        syncDy.set("orgid", orgId);
        syncDy.set("subscribeevent", event);
        syncDy.set("syncstatus", "2");
        syncDy.set("errormsg", "old");
        SYNC_HELPER.saveOne(syncDy);
    }

    private static DynamicObject[] syncRows(long orgId, String event) {
        return SYNC_HELPER.query("id", new QFilter[]{new QFilter("orgid", "=", orgId), new QFilter("subscribeevent", "=", event)});
    }

    private static DynamicObject[] records(long orgId) {
        return RECORD_HELPER.query("id", new QFilter[]{new QFilter("orgid", "=", orgId)});
    }

    private static void assertSynced(long orgId, String event, String json, String operationCode) throws Exception {
        DynamicObject[] syncDys = syncRows(orgId, event);
        assertEquals(1, syncDys.length);
        assertEquals("1", syncDys[0].getString("syncstatus"));
        ObjectMapper mapper = new ObjectMapper();
        // Compared as JSON trees because the HashMap gives no fixed key order.
        assertEquals(mapper.readTree(json), mapper.readTree(syncDys[0].getString("msgcontent")));
        DynamicObject[] recordDys = records(orgId);
        assertEquals(1, recordDys.length);
        assertEquals(operationCode, recordDys[0].getString("operationtype"));
    }

    private static void assertFailed(long orgId, String event, String errorPart) {
        DynamicObject[] syncDys = syncRows(orgId, event);
        assertEquals(1, syncDys.length);
        assertEquals("2", syncDys[0].getString("syncstatus"));
        // The stored error is passed as the failure text so a mismatch shows it.
        assertTrue(syncDys[0].getString("errormsg").contains(errorPart), syncDys[0].getString("errormsg"));
        assertEquals(0, records(orgId).length);
    }

}
