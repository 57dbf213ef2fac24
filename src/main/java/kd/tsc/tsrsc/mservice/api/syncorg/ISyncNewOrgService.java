package kd.tsc.tsrsc.mservice.api.syncorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * Consumes a new administrative org (event 1) message for the foreign recruitment orgs.
 */
public interface ISyncNewOrgService {

    HRMServiceResult consumerSaveMsg(DynamicObject tplDy);

}
