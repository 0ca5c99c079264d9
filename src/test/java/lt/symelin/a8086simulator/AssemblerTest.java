/*
 * Feeds small sources to the native assembler through MainActivity.stringFromJNI, using temporary
 * input, output and listing files. It then compares the output image as uppercase hex and the
 * listing text. An "ok" result comes with a listing line per statement: hex address, hex code,
 * two-digit line number and source. With "error" the listing file holds one message per faulty
 * line and nothing else.
 */
package lt.symelin.a8086simulator;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules of native-lib: the bytes of small programs, the listing and the error report. */
@RunWith(RobolectricTestRunner.class)
public class AssemblerTest {
    /**
     * Overwritten by every asm call, so checks read the listing of the latest call.
     */
    String listing;

    /** Assembles src, checks the result string, keeps the listing and returns the image as hex. */
    String asm(String src, String result) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File in = File.createTempFile("src", null), out = File.createTempFile("bin", null),
                lst = File.createTempFile("lst", null);
        Files.writeString(in.toPath(), src);
        assertEquals(result, a.stringFromJNI(in.getPath(), out.getPath(), lst.getPath(), null));
        listing = Files.readString(lst.toPath());
        StringBuilder h = new StringBuilder();
        // Two uppercase digits per byte, so each instruction's bytes can be compared as
        // concatenated strings.
        for (byte b : Files.readAllBytes(out.toPath())) h.append(String.format("%02X", b));
        return h.toString();
    }

    @Test
    public void encodesEveryOperandForm() throws Exception {
        // The expected bytes fix the encoder's choices. ADD BX, -5 uses the sign-extended imm8
        // form 83, and ADD AX, 1234h uses accumulator opcode 05. [bp] needs mod 1 with disp 00,
        // and [di+1000] stores 03E8 little-endian as E803.
        assertEquals("B80100" + "88D8" + "83C3FB" + "053412" + "80270F" + "8B4AFD" + "8995E803"
                + "8B4600" + "A03412" + "268807" + "1E" + "8F07" + "46" + "D3E0" + "F3A4" + "CD21"
                + "EC" + "93" + "8D7102" + "FFD3" + "C3",
                asm("mov ax, 1\nmov al, bl\nadd bx, -5\nadd ax, 1234h\nand byte ptr [bx], 0Fh\n"
                + "mov cx, [bp+si-3]\nmov [di+1000], dx\nmov ax, [bp]\nmov al, [1234h]\n"
                + "mov es:[bx], al\npush ds\npop word ptr [bx]\ninc si\nshl ax, cl\n"
                + "REP MOVSB\nint 21h\nin al, dx\nxchg ax, bx\nlea si, [bx+di+2]\ncall bx\nret", "ok"));
        assertTrue(listing.startsWith("0000 B80100 01 mov ax, 1\n0003 88D8 02 mov al, bl\n"));
    }

    @Test
    public void labelsBeforeAndAfterDefinition() throws Exception {
        // A forward JMP is encoded with three bytes even though the target is near. fwd lands at
        // 0E, so E9 0B 00 is 0E minus 3. The backward JZ at 3 uses FB (-5), and the data words
        // hold the label addresses 0000 and 000E.
        assertEquals("E90B00" + "74FB" + "B80E00" + "8B1E1100" + "E2F5" + "E8F2FF" + "00000E00",
                asm("start: jmp fwd\nback: jz start\nmov ax, fwd ; comment\nmov bx, [data]\n"
                + "loop back\nfwd:\ncall back\ndata: dw start, fwd", "ok"));
        // The text after ';' is dropped from the listing's source column.
        assertTrue(listing.contains("0005 B80E00 03 mov ax, fwd\n0008 8B1E1100 04 mov bx, [data]\n"));
    }

    @Test
    public void numberForms() throws Exception {
        // Decimal, h-suffix, 0x and b-suffix forms all give 0A, a quoted char gives its code, and
        // -1 fits as FF in a byte and FFFF in a word.
        assertEquals("0A0A0A0A41FF" + "B8FFFF" + "B0FF",
                asm("db 10, 0Ah, 0x0A, 1010b, 'A', -1\nmov ax, -1\nmov al, 0FFh", "ok"));
    }

    @Test
    public void dataWithStrings() throws Exception {
        // A semicolon or comma inside quotes is data, and dw pads a one-char string to a
        // little-endian word, 4100.
        assertEquals("48693B" + "612C62" + "00" + "4100" + "3412",
                asm("db \"Hi;\", 'a,b', 0\ndw 'A', 1234h", "ok"));
    }

    @Test
    public void reportsEveryFault() throws Exception {
        asm("nop\nfoo ax\nmov al, bx\njmp nowhere\nx: nop\nx: nop\nmov al, 300\njz far\n"
                + "db '" + "a".repeat(130) + "'\nfar: mov [bx], 5\nint 256", "error");
        assertEquals("line 2: unknown mnemonic\nline 3: wrong operands\nline 4: undefined label\n"
                + "line 6: repeated label\nline 7: number out of range\nline 8: jump out of range\n"
                + "line 10: wrong operands\nline 11: number out of range\n", listing);
    }
}
