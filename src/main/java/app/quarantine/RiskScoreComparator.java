/*
 * Raw-typed comparator that casts both arguments to Map, so non-Map elements fail with
 * ClassCastException.
 */
package app.quarantine;

import java.util.Comparator;
import java.util.Map;

// Orders maps by descending "risk_score"; a missing score counts as 0.
public final class RiskScoreComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Object secondValue = ((Map) second).get("risk_score");
        Integer firstScore = null;
        // Any non-Integer value, such as a Long, also counts as 0.
        Integer secondScore = secondValue instanceof Integer ? (Integer) secondValue : null;
        int secondInt = secondScore != null ? secondScore.intValue() : 0;
        Object firstValue = ((Map) first).get("risk_score");
        if (firstValue instanceof Integer) {
            firstScore = (Integer) firstValue;
        }
        int firstInt = firstScore != null ? firstScore.intValue() : 0;
        // For first 3 and second 7, Integer(7).compareTo(3) is positive, so the higher-scored
        // second map sorts first.
        return secondInt == firstInt ? 0 : ((Comparable) Integer.valueOf(secondInt)).compareTo(Integer.valueOf(firstInt));
    }
}
