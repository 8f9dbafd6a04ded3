/*
 * Holds one cross-tenant conversion path as six plain strings: the app, entity number and entity
 * name of each end. It has value equality over all six, so paths can be compared or collected in
 * hash sets and maps. Nothing is validated or defaulted, and any field may be null.
 */
package kd.bos.entity.ctbotp;

import java.util.Objects;

/**
 * A cross-tenant conversion path: the source and target app and entity.
 */
public class CtConvertPath {

    /**
     * The entity names take part in equality too, so two paths between the same entity numbers
     * whose names differ count as different paths.
     */
    private String sourceBizAppName;
    private String sourceEntityNumber;
    private String sourceEntityName;
    private String targetBizAppName;
    private String targetEntityNumber;
    private String targetEntityName;

    public String getSourceBizAppName() {
        return sourceBizAppName;
    }

    public void setSourceBizAppName(String sourceBizAppName) {
        this.sourceBizAppName = sourceBizAppName;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getSourceEntityName() {
        return sourceEntityName;
    }

    public void setSourceEntityName(String sourceEntityName) {
        this.sourceEntityName = sourceEntityName;
    }

    public String getTargetBizAppName() {
        return targetBizAppName;
    }

    public void setTargetBizAppName(String targetBizAppName) {
        this.targetBizAppName = targetBizAppName;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getTargetEntityName() {
        return targetEntityName;
    }

    public void setTargetEntityName(String targetEntityName) {
        this.targetEntityName = targetEntityName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // CtConvertPath.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CtConvertPath that = (CtConvertPath) o;
        // Objects.equals treats two null fields as equal, so a path with every field unset equals
        // any other such path.
        return Objects.equals(sourceBizAppName, that.sourceBizAppName)
                && Objects.equals(sourceEntityNumber, that.sourceEntityNumber)
                && Objects.equals(sourceEntityName, that.sourceEntityName)
                && Objects.equals(targetBizAppName, that.targetBizAppName)
                && Objects.equals(targetEntityNumber, that.targetEntityNumber)
                && Objects.equals(targetEntityName, that.targetEntityName);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal paths hash alike. Changing a
        // field after the path is put into a HashSet or used as a map key leaves it filed under
        // its old hash.
        return Objects.hash(sourceBizAppName, sourceEntityNumber, sourceEntityName,
                targetBizAppName, targetEntityNumber, targetEntityName);
    }
}
