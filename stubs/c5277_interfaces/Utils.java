// Stand-in for the gateway host's library c5277_interfaces, written from the driver's calls.
package c5277_interfaces;

public class Utils {

    public static String Short2Hex(short l_value) {
        return String.format("%04X", l_value & 0xffff);
    }
}
