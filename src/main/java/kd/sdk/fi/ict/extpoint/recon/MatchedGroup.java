/*
 * A group of elements (relation-record ids) that check against each other.
 */
package kd.sdk.fi.ict.extpoint.recon;

import java.util.List;

public class MatchedGroup<T> {

    private final List<T> matchedElements;

    public MatchedGroup(List<T> matchedElements) {
        this.matchedElements = matchedElements;
    }

    public List<T> getMatchedElements() {
        return matchedElements;
    }

    @Override
    public String toString() {
        return "MatchedGroup" + matchedElements;
    }
}
