// Stand-in for the gateway host's library c5277_interfaces, written from the driver's calls.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

// What the host logs through: each line goes to stderr with its log type.
public class LogHandler {

    public void log(ELogType l_type, String l_text) {
        System.err.println(l_type + ": " + l_text);
    }
}
