package kd.tsc.tsrsc.mservice.api.syncorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * Consumes a administrative org info change and re-enabling (event 3) message for the foreign recruitment orgs.
 */
public interface IOrgInfoUpdateService {

    HRMServiceResult consumerSaveMsg(DynamicObject tplDy);

}
