/*
 * Models an I/O port bus with a two-level handler table, indexed first by the port's high byte and
 * then by bits 4-7. Byte reads print each access as unhandled, and byte writes log it through the
 * shared "IOPorts" Logger at level 3. Word accesses split into two byte accesses on consecutive
 * ports.
 */
package emulator.ports;

public final class IoPortBus {
    public static Logger ioLog = Logger.getLogger("IOPorts");
    /**
     * Rows start null, and a filled row needs at least 16 entries. Ports must be below 65536 to
     * stay inside the 256 rows. Example: port 0x3F8 selects row 0x03, entry 15.
     */
    public IoPortHandler[][] handlers = new IoPortHandler[256][];

    public final void readPort(int port) {
        if (this.handlers[port >> 8] != null) {
            IoPortHandler handler = this.handlers[port >> 8][(port >> 4) & 15];
        }
        // No handler is dispatched, so every read is reported as unhandled
        System.err.println("IOPorts: unhandled INB " + Integer.toHexString(port));
    }

    public final void readWord(int port) {
        readPort(port);
        // The second port wraps at 16 bits, so a word read at 0xFFFF touches 0xFFFF and then
        // 0x0000.
        readPort((port + 1) & 65535);
    }

    public final void writePort(int val, int port) {
        int mval = val & 255;
        if (this.handlers[port >> 8] != null) {
            IoPortHandler handler = this.handlers[port >> 8][(port >> 4) & 15];
        }
        Logger logger = ioLog;
        if (logger.isEnabled(3)) {
            // Or-ing with 256 and dropping the first character pads the value to two hex digits:
            // 0x0A becomes "10a", then "0a".
            Logger.log(logger.name, 3, "IOPorts: unhandled OUTB " + Integer.toHexString(mval | 256).substring(1) + " -> " + Integer.toHexString(port), null);
        }
    }

    public final void writeWord(int val, int port) {
        // The low byte goes to port and the high byte to port + 1, wrapped at 16 bits.
        writePort(val & 255, port);
        writePort((val >> 8) & 255, (port + 1) & 65535);
    }

    public static final class IoPortHandler {
    }
}
