/*
 * Checks the lcd1602 driver's init and SET_VALUE exec against a Bus that decodes I2C packets and
 * GPIO pin levels back into display values, with 0x100 marking a command (RS low). Each test inits
 * over an I2C or GPIO bus with a subtype, then compares the values each write produced.
 */
package root;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class x0009x0001_winstar_lcd1602Test {

    // d0..d7, rs, rw, enable, at the driver's pin indexes 0x01..0x0B.
    private static final int[] PINS = {10, 11, 12, 13, 14, 15, 16, 17, 20, 21, 22};
    /**
     * Init commands for nibble transfers (I2C and 4-bit GPIO); 8-bit GPIO drops 0x133 and 0x132
     * and sends 0x138 where this has 0x128.
     */
    private static final List<Integer> INIT_2_LINES = List.of(0x133, 0x132, 0x128, 0x108, 0x101, 0x106, 0x10c, 0x101);

    /** Records what reaches the display, as values with bit 0x100 for a command, as the driver builds them. */
    static class Bus extends Interface {
        /**
         * write() clears and returns this very list, so its result must be checked before the next
         * write.
         */
        final List<Integer> values = new ArrayList<>();
        final List<byte[]> packets = new ArrayList<>();
        /**
         * Makes communicate answer FAULT after recording the value, and flush return FAULT before
         * reading any pin.
         */
        boolean fail = false;
        /**
         * High nibble from the first strobe of a 4-bit GPIO transfer; null between values.
         */
        private Integer high_nibble = null;

        Bus(EInterfaceType l_type, HashMap<Integer, String> l_params) {
            super(l_type, l_params);
        }

        @Override
        public Packet communicate(Packet l_request, int l_timeout, boolean l_answer_required) {
            byte[] d = l_request.get_data();
            packets.add(d);
            // RS sits in bit 0, the high nibble in byte 0 and the low nibble in the top bits of
            // byte 3; the mask drops the byte's sign extension. Example: bytes 0x38 and 0x38 give
            // 0x100|0x30|0x3 = 0x133; 0x49 and 0x19 give 0x40|0x1 = 0x41, 'A'.
            values.add((0 == (d[0] & 0x01) ? 0x100 : 0) | (d[0] & 0xf0) | (d[3] >> 4 & 0x0f));
            return new Packet(new byte[0], fail ? EProcResult.FAULT : EProcResult.OK);
        }

        @Override
        public EProcResult flush() {
            if (fail) {
                return EProcResult.FAULT;
            }
            // Only a flush with enable high counts as a transfer.
            if (pins.get(PINS[10])) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    value |= pins.getOrDefault(PINS[bit], false) ? 1 << bit : 0;
                }
                int command = pins.get(PINS[8]) ? 0 : 0x100;
                // An opened d0 means 8-bit wiring; otherwise d4..d7 carry two nibbles and the
                // unopened d0..d3 read low.
                if (pins.containsKey(PINS[0])) {
                    values.add(command | value);
                } else if (null == high_nibble) {
                    high_nibble = value & 0xf0;
                } else {
                    // The second nibble also sits on d4..d7, hence the shift: 0x40 then 0x10 gives
                    // 0x41, and RS comes from this second transfer.
                    values.add(command | high_nibble | value >> 4);
                    high_nibble = null;
                }
            }
            return EProcResult.OK;
        }
    }

    private x0009x0001_winstar_lcd1602 lcd = new x0009x0001_winstar_lcd1602(new LogHandler(), 0);

    private static Bus i2c(String l_addr) {
        HashMap<Integer, String> params = new HashMap<>();
        params.put(EParamType.BUS_ADDR.get_id(), l_addr);
        return new Bus(EInterfaceType.I2C, params);
    }

    /**
     * Pin index i+1 goes in key bits 24..31; starting at 4 gives 4-bit wiring, starting at 5 also
     * drops d4.
     */
    private static Bus gpio(int l_first_pin) {
        HashMap<Integer, String> params = new HashMap<>();
        for (int i = l_first_pin; i < PINS.length; i++) {
            params.put((i + 1) << 24 | EParamType.GPIO_PIN.get_id(), Integer.toString(PINS[i]));
        }
        return new Bus(EInterfaceType.TTL_GPIO, params);
    }

    private EProcResult init(Bus l_bus, String l_subtype) {
        HashMap<Integer, String> params = new HashMap<>();
        params.put(EParamType.SUBTYPE.get_id(), l_subtype);
        return lcd.init(null, l_bus, params);
    }

    private List<Integer> write(Bus l_bus, String l_text) {
        l_bus.values.clear();
        assertEquals(EProcResult.OK, lcd.exec(ECommandType.SET_VALUE, 1, l_text.getBytes(StandardCharsets.UTF_8)));
        return l_bus.values;
    }

    @Test
    void i2c_init_then_writes_only_changed_positions() {
        Bus bus = i2c("39");
        assertEquals(EProcResult.OK, init(bus, "1200"));
        assertEquals(INIT_2_LINES, bus.values);
        assertArrayEquals(new byte[]{0x38, 0x3C, 0x38, 0x38, 0x3C, 0x38}, bus.packets.get(0));

        assertEquals(List.of(0x102, 0x180, (int) 'A'), write(bus, "A"));
        assertArrayEquals(new byte[]{0x49, 0x4D, 0x49, 0x19, 0x1D, 0x19}, bus.packets.get(bus.packets.size() - 1));
        assertEquals(List.of(0x102, 0x1c0, (int) 'B'), write(bus, "A\r\nB"));
        // Nothing changed, so only 0x102 goes out.
        assertEquals(List.of(0x102), write(bus, "A\nB"));
        assertEquals(List.of(0x102, 0x181, (int) 'C'), write(bus, "AC\nB"));
    }

    @Test
    void subtype_sets_line_count() {
        Bus bus = i2c("39");
        assertEquals(EProcResult.OK, init(bus, "1202"));
        // 0x120 in place of 0x128 selects one line, so the second text line is then dropped.
        assertEquals(0x120, bus.values.get(2));
        assertEquals(List.of(0x102, 0x180, (int) 'A'), write(bus, "A\nB"));

        lcd = new x0009x0001_winstar_lcd1602(new LogHandler(), 0);
        assertEquals(EProcResult.OK, init(bus, "1204"));
        // Lines start at 0x80, 0xc0, 0x94 and 0xd4, and changes go out in address order, so C
        // precedes B.
        assertEquals(List.of(0x102, 0x180, (int) 'A', 0x194, (int) 'C', 0x1c0, (int) 'B', 0x1d4, (int) 'D'), write(bus, "A\nB\nC\nD"));
    }

    @Test
    void gpio_8_bit_carries_value_on_d0_d7() {
        Bus bus = gpio(0);
        assertEquals(EProcResult.OK, init(bus, "1200"));
        assertEquals(List.of(0x138, 0x108, 0x101, 0x106, 0x10c, 0x101), bus.values);
        assertEquals(List.of(0x102, 0x180, (int) 'A'), write(bus, "A"));
    }

    @Test
    void gpio_4_bit_carries_nibbles_on_d4_d7() {
        Bus bus = gpio(4);
        assertEquals(EProcResult.OK, init(bus, "1200"));
        assertEquals(INIT_2_LINES, bus.values);
        assertEquals(List.of(0x102, 0x180, (int) 'A'), write(bus, "A"));
    }

    @Test
    void cyrillic_goes_through_display_table() {
        Bus bus = i2c("39");
        init(bus, "1200");
        // The two UTF-8 bytes of Б become 0xa0, and each character gets its own address command.
        assertEquals(List.of(0x102, 0x180, 0xa0, 0x181, (int) 'A'), write(bus, "БА"));
    }

    @Test
    void init_errors() {
        // Address 128 gives INVALID_DATA; a missing d4 and subtype 1210 give FAULT.
        assertEquals(EProcResult.INVALID_DATA, init(i2c("128"), "1200"));
        assertEquals(EProcResult.FAULT, init(gpio(5), "1200"));
        assertEquals(EProcResult.FAULT, init(i2c("39"), "1210"));
        Bus bus = gpio(0);
        bus.fail = true;
        // A failing flush during init is reported as INVALID_DATA, not the bus's FAULT.
        assertEquals(EProcResult.INVALID_DATA, init(bus, "1200"));
    }

    @Test
    void exec_errors() {
        Bus bus = i2c("39");
        init(bus, "1200");
        assertEquals(EProcResult.INVALID_DATA, lcd.exec(ECommandType.SET_VALUE, 2, new byte[]{'A'}));

        bus.fail = true;
        assertEquals(EProcResult.INVALID_DATA, lcd.exec(ECommandType.SET_VALUE, 1, new byte[]{'A'}));
        bus.fail = false;
        // After a failed write, the next one repeats the full init before writing 'A' afresh.
        List<Integer> expected = new ArrayList<>(INIT_2_LINES);
        expected.addAll(List.of(0x102, 0x180, (int) 'A'));
        assertEquals(expected, write(bus, "A"));
    }
}
