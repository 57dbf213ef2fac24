package kd.tsc.tsrbd.business.domain.config.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the business config parameters kept on a config entity's row.
 */
public class BizConfigParamHelper {

    /**
     * The value of field key on the stored row of configEntity, null when there is no row.
     */
    public Object get(String configEntity, String key) {
        DynamicObject configDy = new HRBaseServiceHelper(configEntity).loadDynamicObject(new QFilter[0]);
        return configDy == null ? null : configDy.get(key);
    }

}
