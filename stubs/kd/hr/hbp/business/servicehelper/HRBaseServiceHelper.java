/*
 * Stand-in for the platform: an in-memory store, one table per entity name, shared by every
 * helper of that name in the process. A row read is a copy: a change reaches the store only
 * through a save or an update.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private final Map<Long, DynamicObject> table;

    public HRBaseServiceHelper(String entityName) {
        this.table = TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject();
    }

    public DynamicObject queryOne(Object pk) {
        DynamicObject row = table.get(((Number) pk).longValue());
        return row == null ? null : copy(row);
    }

    /**
     * The first row that passes the filters, in the order such as "createtime asc", or null.
     */
    public DynamicObject queryOne(String fields, QFilter[] filters, String orderBy) {
        Stream<DynamicObject> rows = select(filters);
        if (orderBy != null) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> order = Comparator.comparing(row -> (Comparable) row.get(parts[0]),
                    Comparator.nullsLast(Comparator.naturalOrder()));
            rows = rows.sorted(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
        }
        return rows.findFirst().orElse(null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return select(filters).findFirst().orElse(null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return select(filters).toArray(DynamicObject[]::new);
    }

    public boolean isExists(Object pk) {
        return table.containsKey(((Number) pk).longValue());
    }

    /**
     * Gives a row whose id is unset or 0 a new id, set on the object passed in, then stores it.
     */
    public void saveOne(DynamicObject dataEntity) {
        if (dataEntity.getLong("id") == 0L) {
            dataEntity.set("id", table.keySet().stream().mapToLong(Long::longValue).max().orElse(0L) + 1);
        }
        updateOne(dataEntity);
    }

    public void updateOne(DynamicObject dataEntity) {
        table.put(dataEntity.getLong("id"), copy(dataEntity));
    }

    public void update(DynamicObject[] dataEntities) {
        Arrays.stream(dataEntities).forEach(this::updateOne);
    }

    private Stream<DynamicObject> select(QFilter[] filters) {
        return table.values().stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .map(HRBaseServiceHelper::copy);
    }

    private static DynamicObject copy(DynamicObject row) {
        return (DynamicObject) SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(row));
    }

}
