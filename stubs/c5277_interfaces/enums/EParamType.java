// Stand-in for the gateway host's library c5277_interfaces, written from the driver's calls.
package c5277_interfaces.enums;

public enum EParamType {
    // GPIO_PIN leaves bits 24..31 free: the driver ORs a pin's index 0x01..0x0B into them.
    SUBTYPE(0x01), BUS_ADDR(0x02), GPIO_PIN(0x03);

    private final int id;

    EParamType(int l_id) {
        id = l_id;
    }

    public int get_id() {
        return id;
    }
}
