// Stand-in for the gateway host's library c5277_interfaces, written from the driver's calls.
// It stands in for the real I2C bus or GPIO pins and the display behind them: it keeps the
// level of each opened pin and prints the traffic to stdout.
package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;
import java.util.TreeMap;

public class Interface {

    private final EInterfaceType type;
    private final HashMap<Integer, String> params;
    // Level of each opened pin, by pin number.
    protected final TreeMap<Integer, Boolean> pins = new TreeMap<>();

    public Interface(EInterfaceType l_type, HashMap<Integer, String> l_params) {
        type = l_type;
        params = l_params;
    }

    public EInterfaceType get_type() {
        return type;
    }

    public HashMap<Integer, String> get_params() {
        return params;
    }

    public EProcResult gpio_open(int l_pin, EGPIOMode l_mode) {
        pins.put(l_pin, false);
        return EProcResult.OK;
    }

    public EProcResult gpio_set(int l_pin, boolean l_level) {
        pins.put(l_pin, l_level);
        return EProcResult.OK;
    }

    public EProcResult flush() {
        StringBuilder line = new StringBuilder("gpio");
        pins.forEach((l_pin, l_level) -> line.append(' ').append(l_pin).append('=').append(l_level ? 1 : 0));
        System.out.println(line);
        return EProcResult.OK;
    }

    public Packet communicate(Packet l_request, int l_timeout, boolean l_answer_required) {
        StringBuilder line = new StringBuilder("i2c " + params.get(EParamType.BUS_ADDR.get_id()) + ":");
        for (byte b : l_request.get_data()) {
            line.append(String.format(" %02X", b & 0xff));
        }
        System.out.println(line);
        return new Packet(new byte[0]);
    }
}
