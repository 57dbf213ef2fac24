package kd.tsc.tsrsc.mservice.api.syncorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * Consumes a administrative org disabling (event 4) message for the foreign recruitment orgs.
 */
public interface IOrgDisableUpdateService {

    HRMServiceResult consumerSaveMsg(DynamicObject tplDy);

}
