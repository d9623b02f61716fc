/*
 * Value key of a scheme item within a book type: book type id plus account or cash-flow item
 * master id. Two keys with the same ids are equal.
 */
package kd.fi.ict.business.intertrans.syndata;

import java.util.Objects;

public final class AcctOrCfItemGroupKey {

    private final Long bookTypeId;
    private final Long itemId;

    private AcctOrCfItemGroupKey(Long bookTypeId, Long itemId) {
        this.bookTypeId = bookTypeId;
        this.itemId = itemId;
    }

    public static AcctOrCfItemGroupKey of(Long bookTypeId, Long itemId) {
        return new AcctOrCfItemGroupKey(bookTypeId, itemId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AcctOrCfItemGroupKey)) {
            return false;
        }
        AcctOrCfItemGroupKey other = (AcctOrCfItemGroupKey) o;
        return Objects.equals(bookTypeId, other.bookTypeId) && Objects.equals(itemId, other.itemId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bookTypeId, itemId);
    }

    @Override
    public String toString() {
        return bookTypeId + "-" + itemId;
    }
}
