/*
 * Keeps a sorted set of disjoint, non-adjacent address ranges: add merges, remove splits, and
 * subnets hands them out as CIDR blocks. The TreeSet orders ranges by family and then start, so
 * subnets lists IPv4 before IPv6.
 */
package co.mellevel.lib.strongswan;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * A set of address ranges, kept merged: overlapping or adjacent ranges of one family become one.
 */
public class IPRangeSet {
    private final TreeSet<IPRange> ranges = new TreeSet<>();

    public void add(IPRange range) {
        BigInteger from = range.from;
        BigInteger to = range.to;
        for (IPRange existing : new ArrayList<>(ranges)) {
            if (existing.length != range.length) continue;
            boolean touches = existing.from.compareTo(to.add(BigInteger.ONE)) <= 0
                    && from.compareTo(existing.to.add(BigInteger.ONE)) <= 0;
            if (touches) {
                ranges.remove(existing);
                from = from.min(existing.from);
                to = to.max(existing.to);
            }
        }
        ranges.add(new IPRange(from, to, range.length));
    }

    public void add(IPRangeSet set) {
        for (IPRange range : set.ranges) {
            add(range);
        }
    }

    public void addAll(Collection<IPRange> collection) {
        for (IPRange range : collection) {
            add(range);
        }
    }

    /** Removes every address of the given set; a range split by a hole becomes two. */
    public void remove(IPRangeSet set) {
        for (IPRange cut : set.ranges) {
            for (IPRange existing : new ArrayList<>(ranges)) {
                if (existing.length != cut.length || existing.to.compareTo(cut.from) < 0
                        || cut.to.compareTo(existing.from) < 0) continue;
                ranges.remove(existing);
                if (existing.from.compareTo(cut.from) < 0) {
                    ranges.add(new IPRange(existing.from, cut.from.subtract(BigInteger.ONE), existing.length));
                }
                if (cut.to.compareTo(existing.to) < 0) {
                    ranges.add(new IPRange(cut.to.add(BigInteger.ONE), existing.to, existing.length));
                }
            }
        }
    }

    /** The set as CIDR subnets, in address order. */
    public List<IPRange> subnets() {
        List<IPRange> subnets = new ArrayList<>();
        for (IPRange range : ranges) {
            subnets.addAll(range.toSubnets());
        }
        return subnets;
    }

    public int size() {
        return ranges.size();
    }
}
