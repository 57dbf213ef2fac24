package kd.tsc.tsrbs.business.domain.foreignadminorg.datasync.mk;

/**
 * The kind of change a sync record object carries for a foreign recruitment org.
 */
public enum OperationType {

    INSERT("1"),
    UPDATE("2"),
    FORBIDDEN("3"),
    START_USING("4");

    public final String code;

    OperationType(String code) {
        this.code = code;
    }

}
