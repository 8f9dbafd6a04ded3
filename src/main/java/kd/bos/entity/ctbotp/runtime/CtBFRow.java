/*
 * Pairs a row id with its source row id, and equals and hashCode cover both. CtBFRowId equality
 * ignores its entity keys, sync model and name, so two rows naming the same ids with different
 * extra data are equal.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.Objects;

/**
 * A link row: the id of a row and the id of its source row.
 */
public class CtBFRow {

    private CtBFRowId id;
    private CtBFRowId sId;

    public CtBFRowId getId() {
        return id;
    }

    public void setId(CtBFRowId id) {
        this.id = id;
    }

    public CtBFRowId getSId() {
        return sId;
    }

    public void setSId(CtBFRowId sId) {
        this.sId = sId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CtBFRow that = (CtBFRow) o;
        return Objects.equals(id, that.id)
                && Objects.equals(sId, that.sId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, sId);
    }
}
