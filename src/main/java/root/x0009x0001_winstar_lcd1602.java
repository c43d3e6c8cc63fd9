/*
 * Drives a character LCD over GPIO pins or an I2C link and shows text sent as a SET_VALUE command
 * on channel 1. The public init sets up the pins or bus address, then calls the private init,
 * which sends the controller start-up commands and resets the lcd_data shadow to spaces. exec lays
 * the text out by row in a fresh 128-byte image, compares it with lcd_data and passes only the
 * changed cells to lcd_send. lcd_send turns each 9-bit value into pin toggles or I2C bytes. A
 * failed send sets init_required, so the next exec re-runs the start-up sequence before writing.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.nio.ShortBuffer;
import java.util.HashMap;

public class x0009x0001_winstar_lcd1602 extends DeviceInstance {

    /**
     * CP1251 bytes at or above this value are replaced through the cp1251 table; lower bytes are
     * sent unchanged.
     */
    private static final int FONT_DATA_OFFSET = 0xc0;
    /**
     * Subtype ids start here, and subtype minus this value indexes lines, so only 0x04B0..0x04B9
     * work; any other id throws and ends in FAULT.
     */
    private static final int PARAM_OFFSET = 0x04B0;
    // LCD character codes for CP1251 bytes 0xC0..0xFF
    private short[] cp1251 = {'A', 0xa0, 'B', 0xa1, 0xe0, 'E', 0xa3, 0xa4, 0xa5, 0xa6, 'K', 0xa7, 'M', 'H', 'O', 0xa8, 'P', 'C', 'T', 0xa9, 0xaa, 'X', 0xe1, 0xab, 0xac, 0xe2, 0xad, 0xae, 'b', 0xaf, 0xb0, 0xb1, 'a', 0xb2, 0xb3, 0xb4, 0xe3, 'e', 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xbb, 0xbc, 0xbd, 'o', 0xbe, 'p', 'c', 0xbf, 'y', 0xe4, 'x', 0xe5, 0xC0, 0xc1, 0xe6, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7};

    /**
     * Number of display rows per subtype, indexed by subtype - PARAM_OFFSET; any value other than
     * 1 selects the multi-row function set during init.
     */
    private static final byte[] lines = {2, 2, 1, 2, 4, 2, 4, 2, 2, 4};
    private int subtype;
    /**
     * Set after a failed send so that exec re-runs the start-up sequence first; only a successful
     * private init clears it.
     */
    private boolean init_required = true;
    private Integer i2c_addr = null;
    /**
     * True on I2C, or on GPIO when any of D0..D3 is missing; each byte is then sent as two 4-bit
     * halves, high half first.
     */
    private boolean nibble_mode = false;

    /**
     * Pin numbers stay -1 when not configured; D0..D3 are optional, and the rest are read
     * unconditionally in init.
     */
    private int d0_pinnum = -1;
    private int d1_pinnum = -1;
    private int d2_pinnum = -1;
    private int d3_pinnum = -1;
    private int d4_pinnum = -1;
    private int d5_pinnum = -1;
    private int d6_pinnum = -1;
    private int d7_pinnum = -1;
    private int enable_pinnum = -1;
    private int rw_pinnum = -1;
    private int rs_pinnum = -1;

    /**
     * Shadow of display addresses 0x00..0x7F as last written, so exec can send only the cells that
     * changed; init resets it to spaces to match the cleared screen.
     */
    private byte[] lcd_data = new byte[128];

    public x0009x0001_winstar_lcd1602(LogHandler l_log, long l_time_delta
    ) {
        super(l_log, l_time_delta);
        version = "0.0.1";
    }

    @Override
    public EProcResult init(Instance l_parent_gateway, Interface l_iface,
            HashMap<Integer, String> l_params
    ) {

        EProcResult result = EProcResult.OK;

        iface = l_iface;
        params = l_params;
        try {
            // A missing or non-numeric subtype throws here, and init returns FAULT.
            subtype = Integer.parseInt(l_params.get(EParamType.SUBTYPE.get_id()));

            if (EInterfaceType.I2C == l_iface.get_type()) {
                i2c_addr = Integer.parseInt(l_iface.get_params().get(EParamType.BUS_ADDR.get_id()));
                // 7-bit bus address range; any other value is rejected before any hardware access.
                if (i2c_addr < 0 || i2c_addr > 127) {
                    return EProcResult.INVALID_DATA;
                }
                // The I2C branch of lcd_send always sends two 4-bit halves, so the start-up
                // sequence must use the 4-bit form.
                nibble_mode = true;
            } else if (EInterfaceType.TTL_GPIO == l_iface.get_type()) {
                // Pin parameters are keyed by the GPIO_PIN id with the pin's ordinal in the top
                // byte: 1..4 for D0..D3, 5..8 for D4..D7, 9 for RS, 10 for RW and 11 for Enable.
                String num = l_iface.get_params().get(0x01000000 | EParamType.GPIO_PIN.get_id());

                if (null != num && !num.isEmpty()) {
                    d0_pinnum = Integer.parseInt(num);
                    iface.gpio_open(d0_pinnum, EGPIOMode.OUT_GND);
                }
                num = l_iface.get_params().get(0x02000000 | EParamType.GPIO_PIN.get_id());
                if (null != num && !num.isEmpty()) {
                    d1_pinnum = Integer.parseInt(num);
                    iface.gpio_open(d1_pinnum, EGPIOMode.OUT_GND);
                }
                num = l_iface.get_params().get(0x03000000 | EParamType.GPIO_PIN.get_id());
                if (null != num && !num.isEmpty()) {
                    d2_pinnum = Integer.parseInt(num);
                    iface.gpio_open(d2_pinnum, EGPIOMode.OUT_GND);
                }
                num = l_iface.get_params().get(0x04000000 | EParamType.GPIO_PIN.get_id());
                if (null != num && !num.isEmpty()) {
                    d3_pinnum = Integer.parseInt(num);
                    iface.gpio_open(d3_pinnum, EGPIOMode.OUT_GND);
                }

                // From D4 on, a missing key makes parseInt throw, so init returns FAULT rather
                // than INVALID_DATA.
                d4_pinnum = Integer.parseInt(l_iface.get_params().get(0x05000000 | EParamType.GPIO_PIN.get_id()));
                iface.gpio_open(d4_pinnum, EGPIOMode.OUT_GND);

                d5_pinnum = Integer.parseInt(l_iface.get_params().get(0x06000000 | EParamType.GPIO_PIN.get_id()));
                iface.gpio_open(d5_pinnum, EGPIOMode.OUT_GND);

                d6_pinnum = Integer.parseInt(l_iface.get_params().get(0x07000000 | EParamType.GPIO_PIN.get_id()));
                iface.gpio_open(d6_pinnum, EGPIOMode.OUT_GND);

                d7_pinnum = Integer.parseInt(l_iface.get_params().get(0x08000000 | EParamType.GPIO_PIN.get_id()));
                iface.gpio_open(d7_pinnum, EGPIOMode.OUT_GND);

                rs_pinnum = Integer.parseInt(l_iface.get_params().get(0x09000000 | EParamType.GPIO_PIN.get_id()));
                iface.gpio_open(rs_pinnum, EGPIOMode.OUT_GND);

                rw_pinnum = Integer.parseInt(l_iface.get_params().get(0x0A000000 | EParamType.GPIO_PIN.get_id()));
                iface.gpio_open(rw_pinnum, EGPIOMode.OUT_GND);

                enable_pinnum = Integer.parseInt(l_iface.get_params().get(0x0B000000 | EParamType.GPIO_PIN.get_id()));
                iface.gpio_open(enable_pinnum, EGPIOMode.OUT_GND);

                // If any one of D0..D3 is missing, the display is driven in 4-bit mode on D4..D7.
                if (-1 == d0_pinnum || -1 == d1_pinnum || -1 == d2_pinnum || -1 == d3_pinnum) {
                    nibble_mode = true;
                }
                if (-1 == d4_pinnum || -1 == d5_pinnum || -1 == d6_pinnum || -1 == d7_pinnum || -1 == rs_pinnum || -1 == enable_pinnum) {
                    return EProcResult.INVALID_DATA;
                }
            }

            // Sends the start-up sequence and sets init_required from its result; an interface of
            // another type gets UNSUPPORTED from lcd_send.
            result = init();

        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }

        return result;
    }

    @Override
    public EProcResult inquire(HashMap<Integer, Object> l_measures,
            HashMap<Integer, Event> l_events
    ) {

        // The display reports nothing, so no measures or events are added.
        return EProcResult.OK;

    }

    @Override
    public EProcResult exec(ECommandType l_ect, int l_channel_num, byte[] l_param) {

        EProcResult result = EProcResult.OK;

        // Only text written to channel 1 is accepted; any other command or channel returns
        // INVALID_DATA without touching the display.
        if (ECommandType.SET_VALUE == l_ect && 1 == l_channel_num) {

            if (init_required) {
                result = init();
            }

            try {
                if (EProcResult.OK == result) {

                    // Dropping CR makes CRLF and LF line ends split into the same rows.
                    String text = new String(l_param, "UTF-8").replaceAll("\r", "");

                    String[] parts = text.split("\n");

                    byte[] new_lcd_data = new byte[lcd_data.length];

                    for (int pos = 0; pos < new_lcd_data.length; pos++) {
                        new_lcd_data[pos] = 0x20;
                    }

                    // Line 2 starts at 0x40. On 4 lines, rows 3 and 4 continue rows 1 and 2 after
                    // 20 columns, so the rows start at 0x00, 0x40, 0x14 and 0x54.
                    int line_qnt = lines[subtype - PARAM_OFFSET];
                    log("##2:" + Integer.toString(line_qnt));

                    // With 4 rows, each row holds 20 columns; otherwise a row gets its share of
                    // 128, so 2 rows give 64 and 1 row gives 128.
                    int line_size = 4 == line_qnt ? 20 : 128 / line_qnt;
                    log("##3:" + Integer.toString(line_size));

                    // Text lines beyond the row count are ignored, and missing lines leave their
                    // rows as spaces.
                    for (int line_num = 0; line_qnt > line_num && parts.length > line_num; line_num++) {
                        byte[] tmp = parts[line_num].getBytes("CP1251");

                        // Start offset traced for 4 rows: line_num 2 gives 0 * 0x40 + 1 * 20 =
                        // 0x14, and line_num 3 gives 0x40 + 20 = 0x54. Text longer than line_size
                        // is cut, and characters with no CP1251 byte get the encoder's replacement
                        // byte.
                        System.arraycopy(tmp, 0, new_lcd_data, line_num % 2 * 0x40 + line_num / 2 * line_size, line_size > tmp.length ? tmp.length : line_size);
                    }

                    // Sized for the worst case: one leading command, plus an address command and a
                    // character for each of the 128 cells, which is 257 values.
                    ShortBuffer sb = ShortBuffer.allocate(1 + 2 * lcd_data.length);

                    // Command 0x02 goes first on every call, even when no cell changed, so
                    // lcd_send always gets at least one value.
                    sb.put((short) 0x0102);

                    if (EProcResult.OK == result) {
                        // Only changed positions are sent: address command followed by character
                        for (int pos = 0; EProcResult.OK == result && pos < new_lcd_data.length; pos++) {
                            if (lcd_data[pos] != new_lcd_data[pos]) {
                                // Set-address command, 0x80 plus the cell address; cell 0x41 gives
                                // 0x1C1 with the command bit.
                                sb.put((short) (0x0180 | pos));

                                if (EProcResult.OK == result) {
                                    int ch = new_lcd_data[pos] & 0xff;
                                    // For bytes 0xC0..0xFF the table index is ch - 0xC0, so 0xC5
                                    // uses entry 5; the & 0xff above keeps bytes from 0x80 up
                                    // positive so they reach this branch.
                                    sb.put((short) (ch < FONT_DATA_OFFSET ? ch : cp1251[ch - FONT_DATA_OFFSET]));
                                }
                            }
                        }

                        // Flip makes the written values readable from position 0 in lcd_send.
                        sb.flip();
                        result = lcd_send(sb);
                        if (EProcResult.OK == result) {
                            // The shadow advances only when the whole batch succeeded; after a
                            // failure, re-init blanks both screen and shadow, so the next call
                            // resends every non-space cell.
                            lcd_data = new_lcd_data;
                        } else {
                            init_required = true;
                        }

                    }
                }
            } catch (Exception ex) {
                log(ELogType.ERR, ex);
                result = EProcResult.FAULT;
                init_required = true;
            }
        } else {
            result = EProcResult.INVALID_DATA;
        }

        return result;
    }

    /**
     * Returns the lcd_send result, or FAULT if the subtype is out of range or the send throws.
     */
    private EProcResult init() {
        EProcResult result = EProcResult.INVALID_DATA;

        try {

            for (int pos = 0; pos < lcd_data.length; pos++) {
                lcd_data[pos] = 0x20;
            }

            // Waits 50 ms before the first command on every initialisation or re-initialisation.
            Thread.sleep(50);

            int line_qnt = lines[subtype - PARAM_OFFSET];

            ShortBuffer sb = ShortBuffer.allocate(0x10);

            // In 4-bit mode each value goes out as two halves, so 0x33 gives halves 3,3 and 0x32
            // gives 3,2; the function set then follows as 0x28 for multi-row or 0x20 for one row.
            if (nibble_mode) {
                sb.put((short) 0x0133);
                sb.put((short) 0x0132);
                sb.put((short) (0x0120 + (1 == line_qnt ? 0x00 : 0x08)));
            } else {
                // In 8-bit mode only the function set is sent: 0x38 for multi-row, 0x30 for one
                // row.
                sb.put((short) (0x0130 + (1 == line_qnt ? 0x00 : 0x08)));
            }
            // Then comes display off, clear, entry mode, display on and clear again, each marked
            // as a command by the 0x100 bit.
            sb.put((short) 0x0108);
            sb.put((short) 0x0101);
            sb.put((short) 0x0106);
            sb.put((short) 0x010c);
            sb.put((short) 0x0101);

            sb.flip();

            result = lcd_send(sb);

            // Any failure leaves init_required set, so exec retries the whole sequence.
            init_required = EProcResult.OK != result;

        } catch (Exception ex) {
            result = EProcResult.FAULT;
            log(ELogType.ERR, ex);
        }

        return result;
    }

    // Bit 0x100 of each value marks a command, otherwise the value is data
    private EProcResult lcd_send(ShortBuffer l_sb) throws Exception {

        // The GPIO branch consumes the buffer from its position, while the I2C branch reads by
        // index up to the limit and leaves the position unchanged.
        if (EInterfaceType.TTL_GPIO == iface.get_type()) {

            while (0 != l_sb.remaining()) {
                short value = l_sb.get();

                log(ELogType.DBG, "lcd_send:" + Utils.Short2Hex(value));

                // RS goes high for data and low for commands, and is held 5 ms before the data
                // pins change.
                iface.gpio_set(rs_pinnum, 0 == (value & 0x100));
                Thread.sleep(5);
                iface.gpio_set(d7_pinnum, 0 != (value & 0x80));
                iface.gpio_set(d6_pinnum, 0 != (value & 0x40));
                iface.gpio_set(d5_pinnum, 0 != (value & 0x20));
                iface.gpio_set(d4_pinnum, 0 != (value & 0x10));
                // In 8-bit mode, all eight data pins carry the byte, and the single Enable pulse
                // below latches it.
                if (!nibble_mode) {
                    iface.gpio_set(d3_pinnum, 0 != (value & 0x08));
                    iface.gpio_set(d2_pinnum, 0 != (value & 0x04));
                    iface.gpio_set(d1_pinnum, 0 != (value & 0x02));
                    iface.gpio_set(d0_pinnum, 0 != (value & 0x01));
                } else {
                    // In 4-bit mode, Enable is pulsed first for the high half already on D7..D4,
                    // then the low half is loaded on the same pins for the shared pulse below.
                    iface.gpio_set(enable_pinnum, true);
                    if (EProcResult.OK != iface.flush()) {
                        return EProcResult.INVALID_DATA;
                    }
                    Thread.sleep(5);
                    iface.gpio_set(enable_pinnum, false);
                    if (EProcResult.OK != iface.flush()) {
                        return EProcResult.INVALID_DATA;
                    }
                    iface.gpio_set(d7_pinnum, 0 != (value & 0x08));
                    iface.gpio_set(d6_pinnum, 0 != (value & 0x04));
                    iface.gpio_set(d5_pinnum, 0 != (value & 0x02));
                    iface.gpio_set(d4_pinnum, 0 != (value & 0x01));
                }

                // Each Enable edge is flushed, with Enable held high for 5 ms; a flush that is not
                // OK returns INVALID_DATA and the remaining values are not sent.
                iface.gpio_set(enable_pinnum, true);
                if (EProcResult.OK != iface.flush()) {
                    return EProcResult.INVALID_DATA;
                }
                Thread.sleep(5);
                iface.gpio_set(enable_pinnum, false);
                if (EProcResult.OK != iface.flush()) {
                    return EProcResult.INVALID_DATA;
                }

            }
            return EProcResult.OK;
        } else if (EInterfaceType.I2C == iface.get_type()) {
            // Each value becomes six bytes: the high half and then the low half in bits 7..4, each
            // strobed low, high, low through bit 0x04, with 0x08 set throughout and 0x01 set for
            // data. Data 0x41 gives 0x49, 0x4D, 0x49, 0x19, 0x1D, 0x19.
            int limit = l_sb.limit();
            for (int pos = 0; pos < limit; pos++) {
                short value = l_sb.get(pos);
                boolean is_command = (0 != (value & 0x100));

                byte[] tmp = new byte[6];

                tmp[0] = (byte) ((value & 0xf0) | 0x08 | (is_command ? 0x00 : 0x01));
                tmp[1] = (byte) ((value & 0xf0) | 0x0C | (is_command ? 0x00 : 0x01));
                tmp[2] = (byte) ((value & 0xf0) | 0x08 | (is_command ? 0x00 : 0x01));
                tmp[3] = (byte) ((value << 4 & 0xf0) | 0x08 | (is_command ? 0x00 : 0x01));
                tmp[4] = (byte) ((value << 4 & 0xf0) | 0x0C | (is_command ? 0x00 : 0x01));
                tmp[5] = (byte) ((value << 4 & 0xf0) | 0x08 | (is_command ? 0x00 : 0x01));

                // Each value is one transfer, and the first failed transfer stops the send with
                // INVALID_DATA.
                if (EProcResult.OK != iface.communicate(new Packet(tmp), 0, false).get_result()) {
                    return EProcResult.INVALID_DATA;
                }
            }
            return EProcResult.OK;
        } else {
            // Any other interface type sends nothing.
            return EProcResult.UNSUPPORTED;
        }

    }

    @Override
    public EProcResult info(DeviceInfo l_info,
            boolean l_uid_addressing) {
        // No device information is provided for this display.
        return EProcResult.UNSUPPORTED;
    }

}
