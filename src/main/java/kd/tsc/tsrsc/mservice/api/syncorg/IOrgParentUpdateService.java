package kd.tsc.tsrsc.mservice.api.syncorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * Consumes a administrative org parent change (event 2) message for the foreign recruitment orgs.
 */
public interface IOrgParentUpdateService {

    HRMServiceResult consumerSaveMsg(DynamicObject tplDy);

}
