package lt.symelin.a8086simulator;

import static org.junit.Assert.*;

import emulator.ports.IoPortBus;
import emulator.ports.Logger;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.Test;
import runtime.Memory;

/**
 * Emulator rules; each program loads at F000:0000.
 */
public class EmulatorTest {
    /**
     * Built by each run call and read afterwards by state and fails.
     */
    Emulator e;

    /**
     * Runs n steps, then checks FLAGS, AX, CX, ... (as many as given).
     */
    void run(String hex, int n, int... v) throws Exception {
        // The program goes to physical F0000, where reset's CS F000 and IP 0 will fetch it. v[0]
        // is compared with FLAGS and v[1..] with AX, CX, DX, BX, SP, BP, SI, DI in that order.
        byte[] p = HexFormat.of().parseHex(hex);
        e = new Emulator(new ExecutionTimer(), new Memory(), new IoPortBus());
        System.arraycopy(p, 0, e.mem, 0xF0000, p.length);
        e.reset();
        while (n-- > 0) e.step();
        for (int i = 0; i < v.length; i++) assertEquals("v" + i, v[i], i > 0 ? e.registers[i - 1] : e.flags);
    }

    /**
     * IP, flags, ticks and a hash of all memory are included, so any write by a failing step would
     * change the string.
     */
    String state() {
        return Arrays.toString(e.registers) + Arrays.toString(e.segments) + e.ip + "," + e.flags + ","
                + e.timer.ticks + Arrays.hashCode(e.mem);
    }

    /** The next step throws and changes nothing. */
    void fails() {
        String s = state();
        assertThrows(Emulator.EmulatorException.class, e::step);
        assertEquals(s, state());
    }

    @Test
    public void aluFlags() throws Exception {
        // 7FFF + 1 = 8000 sets OF, SF, AF and PF (0x894).
        run("b8ff7f83c001", 2, 0x894, 0x8000);
        run("b0002c01", 2, 0x95, 0xFF);
        // STC, then ADC BL, 0 with BL FF wraps to 0 with CF, ZF, AF and PF (0x55).
        run("f9b3ff80d300", 3, 0x55, 0, 0, 0, 0);
        run("f9b10080d900", 3, 0x95, 0, 0xFF);
        run("baffff42", 2, 0x54, 0, 0, 0);
        run("f9b8f0f025f00f", 3, 0x04, 0xF0);
        // NEG of 8000 gives 8000 again, with OF, SF, PF and CF set (0x885).
        run("b90080f7d9", 2, 0x885, 0, 0x8000);
        // BP in SS, DS: override, disp8/16, moffs
        run("b800208ed0bd0040be0200c7820001341280860301058b9a00013ec646ff0936a003418a26ff3f", 10, 4,
                0x0917, 0, 0, 0x1734);
    }

    @Test
    public void mulDiv() throws Exception {
        run("b080b390f6e3", 3, 0x801, 0x4800);
        run("b0feb303f6eb", 3, 0, 0xFFFA);
        run("b83412bb0001f7e3", 3, 0x801, 0x3400, 0, 0x12);
        run("baffffb8feffbb0200f7fb", 4, 0, 0xFFFF, 0, 0);
        run("b8e803b307f6f3", 3, 0, 0x068E);
        // DIV of 1000 by 3 would give a quotient of 333, which does not fit AL, so the step is
        // refused.
        run("b8e803b303f6f3", 2);
        fails();
        // Division by zero must throw before any register changes.
        run("b8e803b300f6f3", 2);
        fails();
        // IDIV of DX:AX FFF0:0000 by 3 gives a quotient far outside -32767..32767.
        run("baf0ffbb0300f7fb", 2);
        fails();
    }

    @Test
    public void shiftsAndRotates() throws Exception {
        String p = "b381b104d2c3ba0180d1fab501d0d5b80080b103d3e8be0080d1e6";
        run(p, 12, 0x845, 0x1000, 0x303, 0xC000, 0x18, 0, 0, 0);
        run(p + "d1da", 13, 0x44, 0x1000, 0x303, 0xE000, 0x18, 0, 0, 0);
    }

    @Test
    public void stackCallsAndInterrupts() throws Exception {
        // After PUSH SP, POP BX gets FFFC, the decremented SP. The CALL and RET 2 leave SP back at
        // 0.
        run("b8341250545be80400ba0500f4be0700c20200", 8, 0, 0x1234, 0, 5, 0xFFFC, 0, 0, 7);
        e.step();
        fails();
        // Reset keeps the tick count, so one more successful step brings it to 10, while the
        // refused step after HLT added none.
        e.reset();
        e.step();
        assertEquals(10, e.timer.ticks);
        String p = "31c08ed8c70640001700c706420000f0161ffbf9cd10909c5acf";
        run(p, 11, 0x45, 0, 0, 0x45, 0, 0xFFFA);
        e.step();
        // IRET returns to 16, the address pushed by INT 10h, and restores IF from the pushed FLAGS
        // as 0x245.
        assertEquals(0x16, e.ip);
        assertEquals(0x245, e.flags);
    }

    @Test
    public void jumpsAndLoops() throws Exception {
        run("b9050031c001c8e2fc83f80f7403bb0100baffff83fa017c03be0100e303bf0100b909004883f80ce0fa",
                28, 0x44, 12, 6, 0xFFFF, 0, 0, 0, 0, 0);
    }

    @Test
    public void repStrings() throws Exception {
        run("be2a00bf0003b90400f3a4bf0003b033b90900f2ae89fbfdb90300f3aafcbe2a00bf0003b90500f3a6ac"
                + "11223344", 18, 0x91, 0x33, 3, 0, 0x303, 0, 0, 0x2D, 0x302);
        // MOVS copied four bytes to offset 300; the later STOS with DF set writes 33 downward from
        // 302, and byte 304 is untouched.
        assertEquals("[17, 51, 51, 51, 0]", Arrays.toString(Arrays.copyOfRange(e.mem, 0xF0300, 0xF0305)));
    }

    @Test
    public void portsAndBadOpcodes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream err = System.err, log = Logger.out;
        System.setErr(Logger.out = new PrintStream(out, true));
        try {
            // The two bytes of AX go to port 3F8 (low byte 42) and, through the word OUT to 60h,
            // the log also shows 41 at port 61. Both INs read back all-ones, so BX gets 41FF
            // before AX becomes FFFF.
            run("b84241baf803eee760ec89c3e560", 7, 0, 0xFFFF, 0, 0x3F8, 0x41FF);
        } finally {
            System.setErr(err);
            Logger.out = log;
        }
        for (String s : "WARN\tIOPorts\tIOPorts: unhandled OUTB 42 -> 3f8,OUTB 41 -> 61,INB 3f8,INB 61"
                .split(",")) assertTrue(s, out.toString().contains(s));
        // Each case runs MOV AL, 1 first, so the rejection happens at a nonzero IP that fails()
        // checks is restored. The cases cover POP CS, an opcode outside the table, 82, FF /7, a
        // segment index of 4, LEA on a register, F6 /1, FE /2 and EA.
        for (String p : "0f,27,82c001,ff38,8ce0,8dc0,f6c801,fed0,ea00000000".split(",")) {
            run("b001" + p, 1);
            fails();
        }
    }
}
