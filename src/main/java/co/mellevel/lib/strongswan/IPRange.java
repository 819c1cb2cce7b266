package co.mellevel.lib.strongswan;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A contiguous range of IPv4 or IPv6 addresses, from and to inclusive.
 */
public class IPRange implements Comparable<IPRange> {
    final BigInteger from;
    final BigInteger to;
    /** Address length in bytes: 4 or 16. */
    final int length;

    /** The subnet address/prefix, e.g. 10.1.2.3/24 gives 10.1.2.0 to 10.1.2.255. */
    public IPRange(String address, int prefix) throws UnknownHostException {
        byte[] bytes = InetAddress.getByName(address).getAddress();
        length = bytes.length;
        int hostBits = length * 8 - prefix;
        BigInteger hostMask = BigInteger.ONE.shiftLeft(hostBits).subtract(BigInteger.ONE);
        from = new BigInteger(1, bytes).andNot(hostMask);
        to = from.or(hostMask);
    }

    IPRange(BigInteger from, BigInteger to, int length) {
        this.from = from;
        this.to = to;
        this.length = length;
    }

    public InetAddress getFrom() {
        byte[] raw = from.toByteArray();
        byte[] bytes = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, bytes, length - copy, copy);
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The prefix length of the range, which is a subnet whenever it was made as one. */
    public int getPrefix() {
        return length * 8 - (to.subtract(from).add(BigInteger.ONE).bitLength() - 1);
    }

    /** The range as CIDR subnets, smallest number of them, in address order. */
    List<IPRange> toSubnets() {
        List<IPRange> subnets = new ArrayList<>();
        BigInteger start = from;
        int bits = length * 8;
        while (start.compareTo(to) <= 0) {
            int size = start.signum() == 0 ? bits : Math.min(bits, start.getLowestSetBit());
            while (size > 0 && start.add(BigInteger.ONE.shiftLeft(size)).subtract(BigInteger.ONE).compareTo(to) > 0) {
                size--;
            }
            BigInteger end = start.add(BigInteger.ONE.shiftLeft(size)).subtract(BigInteger.ONE);
            subnets.add(new IPRange(start, end, length));
            start = end.add(BigInteger.ONE);
        }
        return subnets;
    }

    @Override
    public int compareTo(IPRange other) {
        int result = Integer.compare(length, other.length);
        return result != 0 ? result : from.compareTo(other.from);
    }

    @Override
    public String toString() {
        return getFrom().getHostAddress() + "/" + getPrefix();
    }
}
