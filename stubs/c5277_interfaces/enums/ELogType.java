// Stand-in for the gateway host's library c5277_interfaces, written from the driver's calls.
package c5277_interfaces.enums;

public enum ELogType {
    ERR, DBG
}
