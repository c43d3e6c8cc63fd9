// Stands in for the gateway host program: it does the host's part for the driver and no more.
// Usage: i2c <bus address> | gpio <d0..d7,rs,rw,enable pin numbers, empty for absent>, then the
// subtype, then one or more texts.
package gateway;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;
import root.x0009x0001_winstar_lcd1602;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class Gateway {

    public static void main(String[] l_args) {
        HashMap<Integer, String> iface_params = new HashMap<>();
        EInterfaceType type;
        if ("i2c".equals(l_args[0])) {
            type = EInterfaceType.I2C;
            iface_params.put(EParamType.BUS_ADDR.get_id(), l_args[1]);
        } else {
            type = EInterfaceType.TTL_GPIO;
            String[] pins = l_args[1].split(",", -1);
            for (int i = 0; i < pins.length; i++) {
                if (!pins[i].isEmpty()) {
                    iface_params.put((i + 1) << 24 | EParamType.GPIO_PIN.get_id(), pins[i]);
                }
            }
        }
        HashMap<Integer, String> params = new HashMap<>();
        params.put(EParamType.SUBTYPE.get_id(), l_args[2]);

        x0009x0001_winstar_lcd1602 lcd = new x0009x0001_winstar_lcd1602(new LogHandler(), 0);
        EProcResult result = lcd.init(null, new Interface(type, iface_params), params);
        System.out.println("init: " + result);
        if (EProcResult.OK != result) {
            return;
        }
        for (int i = 3; i < l_args.length; i++) {
            System.out.println("exec: " + lcd.exec(ECommandType.SET_VALUE, 1, l_args[i].getBytes(StandardCharsets.UTF_8)));
        }
        System.out.println("inquire: " + lcd.inquire(new HashMap<>(), new HashMap<>()));
        System.out.println("info: " + lcd.info(new DeviceInfo(), false));
    }
}
