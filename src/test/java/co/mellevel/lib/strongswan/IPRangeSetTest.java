/*
 * Checks IPRangeSet's merge, removal and subnet split on one IPv4 and one IPv6 route.
 */
package co.mellevel.lib.strongswan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The route arithmetic the tunnel's builder rests on: routes with the proxy hosts cut out. */
public class IPRangeSetTest {

    private static List<String> subnets(IPRangeSet set) {
        List<String> out = new ArrayList<>();
        for (IPRange range : set.subnets()) out.add(range.toString());
        return out;
    }

    @Test
    public void removingHostsSplitsRoutesIntoSubnets() throws Exception {
        IPRangeSet routes = new IPRangeSet();
        routes.add(new IPRange("10.0.0.0", 24));
        routes.add(new IPRange("10.0.1.0", 24));
        routes.add(new IPRange("fd00::", 64));
        // The two adjacent /24 ranges merge into one /23, and IPv4 sorts ahead of IPv6.
        assertEquals(List.of("10.0.0.0/23", "fd00:0:0:0:0:0:0:0/64"), subnets(routes));

        IPRangeSet excluded = new IPRangeSet();
        excluded.add(new IPRange("10.0.0.5", 32));
        excluded.add(new IPRange("10.0.1.0", 24));
        routes.remove(excluded);
        assertEquals(List.of("10.0.0.0/30", "10.0.0.4/32", "10.0.0.6/31", "10.0.0.8/29", "10.0.0.16/28",
                "10.0.0.32/27", "10.0.0.64/26", "10.0.0.128/25", "fd00:0:0:0:0:0:0:0/64"), subnets(routes));
    }
}
