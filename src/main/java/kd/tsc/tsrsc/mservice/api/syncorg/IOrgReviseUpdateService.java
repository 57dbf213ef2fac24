package kd.tsc.tsrsc.mservice.api.syncorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * Consumes a administrative org revision (event 5) message for the foreign recruitment orgs.
 */
public interface IOrgReviseUpdateService {

    HRMServiceResult consumerSaveMsg(DynamicObject tplDy);

}
