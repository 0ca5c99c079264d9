/*
 * Executes one 8086 instruction per step, fetching from CS:IP in the byte array owned by the
 * Memory passed in. exec first consumes any prefix bytes, keeping the segment override in seg and
 * the REP/REPNE opcode in a local. For opcodes that carry a ModR/M byte it then calls modrm. modrm
 * fills mod, reg, rm, ea and es, which get and put read later in the same instruction, so modrm
 * must run before either. alu, incdec, shift and muldiv compute results and rewrite flags. step
 * undoes the IP advance when exec throws and counts a tick only on success.
 */
package lt.symelin.a8086simulator;

import emulator.ports.IoPortBus;

import java.util.Arrays;

import runtime.Memory;

/**
 * The 8086 subset of ISA.md: step() runs one instruction, prefixes included, and throws with
 * nothing changed for an opcode outside the list, a divide error, or any step after HLT.
 */
public class Emulator {
    /**
     * AX CX DX BX SP BP SI DI, 16-bit values.
     */
    public int[] registers = new int[8];
    /**
     * ES CS SS DS.
     */
    public int[] segments = new int[4];
    /**
     * Offset within CS; f and jmp keep it in 0..0xFFFF.
     */
    public int ip;
    /**
     * CF 0x1, PF 0x4, AF 0x10, ZF 0x40, SF 0x80, TF 0x100, IF 0x200, DF 0x400, OF 0x800.
     */
    public int flags;
    /**
     * Set only by HLT (F4); while it is set, every exec throws at its first check until reset
     * clears it.
     */
    public boolean halted;
    /**
     * Its ticks count grows by one per successful step and is left alone by reset.
     */
    public ExecutionTimer timer;
    public IoPortBus ports;
    /**
     * Physical address is segment times 16 plus offset, wrapped to 20 bits by ld and st, so it
     * indexes this array directly.
     */
    public byte[] mem;
    /**
     * Segment override (-1 none), ModR/M fields, effective offset and its segment index.
     */
    int seg, mod, reg, rm, ea, es;
    /**
     * Flag masks of the conditions O B E BE S P, L and LE (these two add SF != OF).
     */
    static final int[] CC = {0x800, 1, 0x40, 0x41, 0x80, 4, 0, 0x40};

    /**
     * Registers and segments start at zero here; reset is what sets the segments to F000 so the
     * first fetch comes from physical F0000.
     */
    public Emulator(ExecutionTimer timer, Memory memory, IoPortBus ports) {
        this.timer = timer;
        this.ports = ports;
        mem = memory.bytes;
    }

    /**
     * Leaves memory and timer.ticks untouched, so a program stays loaded and ticks keep counting
     * across a restart; SP 0 makes the first push land at SS:FFFE.
     */
    public void reset() {
        Arrays.fill(registers, 0);
        Arrays.fill(segments, 0xF000);
        ip = flags = 0;
        halted = false;
    }

    public void step() throws EmulatorException {
        // Kept so a rejected instruction leaves IP at its first prefix byte, letting the same
        // faulting step be retried.
        int i = ip;
        try {
            exec();
        } catch (EmulatorException e) {
            // Every check in exec comes before a write; only fetching has moved IP.
            ip = i;
            throw e;
        }
        // Skipped when exec throws, so failed steps are not counted.
        timer.ticks++;
    }

    void exec() throws EmulatorException {
        // Runs before any fetch, so a step after HLT moves nothing, not even IP.
        need(!halted);
        int[] r = registers;
        int o, rep = 0, v;
        // Cleared per instruction so an override prefix affects only the instruction it precedes.
        seg = -1;
        while (true) {
            o = f();
            // Matches 26, 2E, 36 and 3E, and bits 3-4 give the segment index: 3E >> 3 = 7, & 3 =
            // 3, which is DS. Repeated prefixes are allowed and the last override wins. rep keeps
            // the whole opcode, so rep & 1 is 1 for F3 and 0 for F2.
            if ((o & 0xE7) == 0x26) seg = o >> 3 & 3;
            else if ((o & 0xFE) == 0xF2) rep = o;
            else break;
        }
        // w is the width bit (0 byte, 1 word); x picks among the six ALU encodings of 00-3F.
        int w = o & 1, x = o & 7;
        // Opcodes with a ModR/M byte: ALU 00-3B, 80-8F, C6/C7, D0-D3, F6/F7, FE/FF.
        if ((o & 0xC4) == 0 || o > 0x7F && o < 0x90 || (o & 0xFE) == 0xC6 || (o & 0xF6) == 0xF6
                || (o & 0xFC) == 0xD0) modrm();
        if (o < 0x40 && x < 6) {
            // ALU r/m,reg (x 0,1), reg,r/m (x 2,3), acc,imm (x 4,5); CMP (op 7) writes nothing.
            if (x > 3) {
                // The accumulator forms have no ModR/M byte, so this makes get and put address AL
                // or AX as register 0.
                mod = 3;
                rm = 0;
            }
            // a is always the r/m side (or the accumulator) and b the reg field or the immediate;
            // the reg,r/m forms swap them when calling alu so the destination stays first.
            int a = get(w), b = x > 3 ? imm(w) : reg(w, reg);
            if (x == 2 || x == 3) {
                v = alu(o >> 3, b, a, w);
                // Opcodes 38-3D are CMP, which only sets flags.
                if (o < 0x38) setReg(w, reg, v);
            } else {
                v = alu(o >> 3, a, b, w);
                if (o < 0x38) put(w, v);
            }
        } else if (o < 0x20) {
            // Reached for 06/07/0E/0F/16/17/1E/1F; o >> 3 is the segment index 0..3, and 0F (POP
            // CS) is refused.
            need(o != 0x0F);
            if (x == 6) push(segments[o >> 3]);
            else segments[o >> 3] = pop();
        } else if (o >= 0x40 && o < 0x50) r[x] = incdec(o >> 3 & 1, r[x], 1);
        else if (o >= 0x50 && o < 0x58) push(o == 0x54 ? r[4] - 2 : r[x]);
        else if (o >= 0x58 && o < 0x60) r[x] = pop();
        else if (o >= 0x70 && o < 0x80) {
            // The displacement is read before jumping, so it is relative to the next instruction;
            // for example 74 FB at offset 3 goes back to 0.
            v = (byte) f();
            if (cond(o & 15)) jmp(v);
        } else if (o >= 0x90 && o < 0x98) {
            // Opcode 90 swaps AX with itself and so acts as NOP.
            v = r[x];
            r[x] = r[0];
            r[0] = v;
        } else if (o >= 0xB0 && o < 0xC0) setReg(o >> 3 & 1, x, imm(o >> 3 & 1));
        else if (o >= 0xA4 && o < 0xB0 && (o & 0xE) != 8) {
            // MOVS 4, CMPS 6, STOS 10, LODS 12, SCAS 14; REPE/REPNE stop CMPS/SCAS on ZF.
            int t = o & 0xE, d = (flags & 0x400) > 0 ? -1 << w : 1 << w;
            // The source segment is DS unless overridden; the destination of MOVS, CMPS, STOS and
            // SCAS is always ES:DI.
            int s = segments[seg < 0 ? 3 : seg], e = segments[0];
            // Without a prefix the body runs once; with one, CX = 0 skips it entirely.
            while (rep == 0 || r[1] > 0) {
                if (t == 4) st(e, r[7], w, ld(s, r[6], w));
                else if (t == 6) alu(7, ld(s, r[6], w), ld(e, r[7], w), w);
                else if (t == 10) st(e, r[7], w, r[0]);
                else if (t == 12) setReg(w, 0, ld(s, r[6], w));
                else alu(7, reg(w, 0), ld(e, r[7], w), w);
                // d is ±1 for bytes and ±2 for words, with the sign taken from DF, and the offsets
                // wrap at 64 KiB.
                if (t < 8 || t == 12) r[6] = r[6] + d & 0xFFFF;
                if (t != 12) r[7] = r[7] + d & 0xFFFF;
                if (rep == 0) break;
                // The loop test keeps CX at or above zero, so no mask is needed here.
                r[1]--;
                // REPE (F3, rep & 1 = 1) stops once ZF is 0, and REPNE (F2) stops once ZF is 1; CX
                // has already been counted down for that last comparison.
                if ((t == 6 || t == 14) && (flags >> 6 & 1) != (rep & 1)) break;
            }
        } else if (o >= 0xD0 && o < 0xD4) {
            // D0/D1 shift by 1 and D2/D3 by CL, and the reg field picks the operation; a zero CL
            // leaves the operand and flags as they were.
            put(w, shift(reg, get(w), o > 0xD1 ? r[1] & 255 : 1, w));
        } else if (o >= 0xE0 && o < 0xE4) {
            // LOOPNE LOOPE LOOP JCXZ
            v = (byte) f();
            // JCXZ (E3) tests CX without changing it. The others decrement CX even when they do
            // not jump. LOOPNE (E0, w 0) needs ZF = 0 and LOOPE (E1, w 1) needs ZF = 1.
            if (o == 0xE3 ? r[1] == 0
                    : (r[1] = r[1] - 1 & 0xFFFF) != 0 && (o == 0xE2 || (flags >> 6 & 1) == w)) jmp(v);
        } else if ((o & 0xF4) == 0xE4) {
            // IN/OUT with an imm8 port (E4-E7) or DX (EC-EF); no device answers an IN.
            v = o > 0xE7 ? r[2] : f();
            // Bit 1 set means OUT, which hands AL or AX and the port number v to the bus.
            if ((o & 2) > 0) {
                if (w > 0) ports.writeWord(r[0], v);
                else ports.writePort(r[0] & 255, v);
            } else if (w > 0) {
                // The bus result is not used: AX always reads back as FFFF.
                ports.readWord(v);
                r[0] = 0xFFFF;
            } else {
                // Only AL becomes FF; AH keeps its value.
                ports.readPort(v);
                setReg(0, 0, 0xFF);
            }
        } else if (o >= 0xF8 && o < 0xFE) {
            // CLC STC CLI STI CLD STD
            v = o < 0xFA ? 1 : o < 0xFC ? 0x200 : 0x400;
            // The even opcode of each pair clears the flag (w 0) and the odd one sets it.
            flags = w > 0 ? flags | v : flags & ~v;
        } else switch (o) {
            case 0x80: case 0x81: case 0x83:
                // 83 sign-extends its byte, so FB becomes FFFB; 82 is not listed and so falls to
                // the default. reg 7 (CMP) is not written back.
                v = alu(reg, get(w), o == 0x83 ? (byte) f() & 0xFFFF : imm(w), w);
                if (reg < 7) put(w, v);
                break;
            // TEST is AND (op 4) with the result dropped, so only flags change.
            case 0x84: case 0x85: alu(4, get(w), reg(w, reg), w); break;
            case 0xA8: case 0xA9: alu(4, reg(w, 0), imm(w), w); break;
            // The r/m value is read before either write, so the two operands are swapped, not
            // duplicated.
            case 0x86: case 0x87:
                v = get(w);
                put(w, reg(w, reg));
                setReg(w, reg, v);
                break;
            case 0x88: case 0x89: put(w, reg(w, reg)); break;
            case 0x8A: case 0x8B: setReg(w, reg, get(w)); break;
            case 0x8C: case 0x8E:
                // Only four segment registers exist, so reg values 4-7 are refused.
                need(reg < 4);
                if (o < 0x8E) put(1, segments[reg]);
                else segments[reg] = get(1);
                break;
            // Stores only the 16-bit offset, ignoring es; a register operand (mod 3) has no
            // address and is refused.
            case 0x8D: need(mod < 3); r[reg] = ea; break;
            // modrm already computed the address from the SP value before this pop.
            case 0x8F: need(reg == 0); put(1, pop()); break;
            // CBW: AL 80 becomes AX FF80.
            case 0x98: r[0] = (byte) r[0] & 0xFFFF; break;
            // AX is held as 0..FFFF, so r[0] >> 15 is 0 or 1, giving DX 0000 or FFFF.
            case 0x99: r[2] = (r[0] >> 15) * 0xFFFF; break;
            case 0x9C: push(flags); break;
            // 0xFD5 keeps only the defined flag bits: CF, PF, AF, ZF, SF, TF, IF, DF and OF.
            case 0x9D: flags = pop() & 0xFD5; break;
            // SAHF copies SF, ZF, AF, PF and CF from AH, leaving the high flag bits alone.
            case 0x9E: flags = flags & ~0xD5 | r[0] >> 8 & 0xD5; break;
            // setReg keeps only the low 8 bits of flags, which go into AH.
            case 0x9F: setReg(0, 4, flags); break;
            case 0xA0: case 0xA1: case 0xA2: case 0xA3: case 0xD7:
                // MOV acc,moffs / moffs,acc, and XLAT (byte at BX + AL)
                mod = 0;
                // XLAT adds AL to BX and wraps at 64 KiB; the other four opcodes take a 16-bit
                // offset that follows the opcode. Setting mod to 0 makes get and put use memory.
                ea = o > 0xA3 ? r[3] + (r[0] & 255) & 0xFFFF : fw();
                es = seg < 0 ? 3 : seg;
                // D7 has its low bit set but XLAT is byte-only.
                if (o == 0xD7) w = 0;
                if (o < 0xA2 || o == 0xD7) setReg(w, 0, get(w));
                else put(w, r[0]);
                break;
            case 0xC2: case 0xC3:
                // The immediate of C2 must be fetched before IP is replaced; it is then added to
                // SP after the pop.
                v = o < 0xC3 ? fw() : 0;
                ip = pop();
                r[4] = r[4] + v & 0xFFFF;
                break;
            // imm runs after modrm, so the immediate is read from after any displacement bytes.
            case 0xC6: case 0xC7: need(reg == 0); put(w, imm(w)); break;
            case 0xCC: case 0xCD:
                // INT 3 uses vector 3 at offset 12. INT n reads its vector at 0000:n*4; for
                // example INT 10h reads IP from 0000:0040 and CS from 0000:0042. The pushed IP
                // already points past the instruction.
                v = o < 0xCD ? 12 : f() * 4;
                push(flags);
                push(segments[1]);
                push(ip);
                // Clears TF and IF (0x300) after FLAGS has been pushed with their old values.
                flags &= ~0x300;
                ip = ld(0, v, 1);
                segments[1] = ld(0, v + 2, 1);
                break;
            case 0xCF:
                ip = pop();
                segments[1] = pop();
                // Pops in the reverse of INT's push order and masks FLAGS as POPF does.
                flags = pop() & 0xFD5;
                break;
            // The displacement is fetched first, so the pushed IP is the return address just after
            // the call.
            case 0xE8: v = fw(); push(ip); jmp(v); break;
            case 0xE9: jmp(fw()); break;
            case 0xEB: jmp((byte) f()); break;
            // IP is left past HLT; later steps throw at the halted check.
            case 0xF4: halted = true; break;
            case 0xF5: flags ^= 1; break;
            case 0xF6: case 0xF7:
                // TEST imm, NOT, NEG, MUL, IMUL, DIV, IDIV
                need(reg != 1);
                // NEG is computed as SUB from 0, so CF is set for any nonzero v; NOT leaves the
                // flags as they were.
                v = get(w);
                if (reg == 0) alu(4, v, imm(w), w);
                else if (reg == 2) put(w, ~v);
                else if (reg == 3) put(w, alu(5, 0, v, w));
                else muldiv(reg, v, w);
                break;
            case 0xFE: case 0xFF:
                // INC DEC (FE, FF), CALL, JMP near indirect and PUSH (FF)
                need(reg < 2 || w > 0 && (reg & 1) == 0 && reg < 7);
                // The check above allows only INC and DEC for FE, and for FF also reg 2 (CALL), 4
                // (JMP) and 6 (PUSH); 3, 5 and 7 are refused.
                v = get(w);
                if (reg < 2) put(w, incdec(reg, v, w));
                else if (reg == 6) push(v);
                else {
                    // The operand is read before the push, so an SP-based operand sees the old SP.
                    if (reg == 2) push(ip);
                    ip = v;
                }
                break;
            default: need(false);
        }
    }

    /**
     * One message covers every refusal; callers cannot tell the causes apart from it.
     */
    void need(boolean ok) throws EmulatorException {
        if (!ok) throw new EmulatorException("invalid opcode, divide error or halted");
    }

    /**
     * Byte (w 0) or little-endian word at segment value s, offset o; the offset wraps at 64 KiB.
     */
    int ld(int s, int o, int w) {
        // Wrapping the offset before the byte at o + 1 keeps a word inside its segment: F000:FFFF
        // reads physical FFFFF, then F0000.
        return mem[(s << 4) + (o & 0xFFFF) & 0xFFFFF] & 255 | (w > 0 ? ld(s, o + 1, 0) << 8 : 0);
    }

    /**
     * Stores the low byte first, little-endian, with the same 64 KiB offset wrap as ld.
     */
    void st(int s, int o, int w, int v) {
        mem[(s << 4) + (o & 0xFFFF) & 0xFFFFF] = (byte) v;
        if (w > 0) st(s, o + 1, 0, v >> 8);
    }

    /**
     * IP wraps from FFFF to 0 instead of leaving the segment.
     */
    int f() {
        int b = ld(segments[1], ip, 0);
        ip = ip + 1 & 0xFFFF;
        return b;
    }

    /**
     * Java evaluates the left operand first, so the low byte is fetched first, as the encoding
     * requires.
     */
    int fw() {
        return f() | f() << 8;
    }

    int imm(int w) {
        return w > 0 ? fw() : f();
    }

    /**
     * d may be negative; masking wraps the target within the code segment.
     */
    void jmp(int d) {
        ip = ip + d & 0xFFFF;
    }

    /**
     * SP is decremented before the store, so from SP 0 the first word goes to SS:FFFE.
     */
    void push(int v) {
        registers[4] = registers[4] - 2 & 0xFFFF;
        st(segments[2], registers[4], 1, v);
    }

    /**
     * Reads the word at SS:SP, then moves SP up by 2 with wrap-around.
     */
    int pop() {
        int v = ld(segments[2], registers[4], 1);
        registers[4] = registers[4] + 2 & 0xFFFF;
        return v;
    }

    /**
     * Register i as a word (w 1) or a byte (w 0: AL CL DL BL AH CH DH BH).
     */
    int reg(int w, int i) {
        // Byte registers 4-7 are the high halves of registers 0-3, so (i & 4) * 2 is a shift of 8:
        // for example i 4 (AH) is bits 8-15 of AX.
        return w > 0 ? registers[i] : registers[i & 3] >> (i & 4) * 2 & 255;
    }

    void setReg(int w, int i, int v) {
        // A byte write keeps the other half of the 16-bit register.
        int s = (i & 4) * 2;
        if (w > 0) registers[i] = v & 0xFFFF;
        else registers[i & 3] = registers[i & 3] & ~(255 << s) | (v & 255) << s;
    }

    /**
     * Reads a ModR/M byte and its displacement; a memory operand sets ea and es (SS for BP).
     */
    void modrm() {
        int b = f(), a = 0;
        mod = b >> 6;
        reg = b >> 3 & 7;
        rm = b & 7;
        if (mod == 3) return;
        // mod 0 with rm 6 is a bare 16-bit address with no base register, so [bp] has to be
        // encoded with a zero disp8.
        if (mod == 0 && rm == 6) a = fw();
        else {
            // The base register is BX for rm 0, 1 and 7, BP for rm 2, 3 and 6, and there is none
            // for rm 4 and 5.
            if (rm < 4 || rm > 5) a = registers[rm == 7 || rm < 2 ? 3 : 5];
            // The index register is SI for even rm below 6 and DI for odd rm.
            if (rm < 6) a += registers[6 + (rm & 1)];
            // disp8 is sign-extended, so FD subtracts 3.
            a += mod == 1 ? (byte) f() : mod == 2 ? fw() : 0;
        }
        ea = a & 0xFFFF;
        // An explicit override wins; otherwise BP-based modes use SS and all others use DS.
        es = seg >= 0 ? seg : rm == 2 || rm == 3 || rm == 6 && mod > 0 ? 2 : 3;
    }

    /**
     * Depends on mod, rm, ea and es being current for this instruction, set either by modrm or by
     * an opcode that assigns them itself.
     */
    int get(int w) {
        return mod == 3 ? reg(w, rm) : ld(segments[es], ea, w);
    }

    void put(int w, int v) {
        if (mod == 3) setReg(w, rm, v);
        else st(segments[es], ea, w, v);
    }

    /**
     * ZF, SF and PF (on the low byte) of a masked result.
     */
    static int szp(int v, int w) {
        // Shifting by 0 (byte) or 8 (word) brings the sign bit to bit 7 (0x80). PF is 4 when the
        // low byte has an even count of ones: for example 0 gives ZF | PF = 0x44.
        return (v == 0 ? 0x40 : 0) | v >> (8 << w) - 8 & 0x80 | (Integer.bitCount(v & 255) & 1) * -4 + 4;
    }

    /**
     * ADD OR ADC SBB AND SUB XOR CMP (op 0..7): returns the masked result and sets the flags.
     */
    int alu(int op, int a, int b, int w) {
        // n is the width in bits; the carry-in applies only to ADC and SBB.
        int n = 8 << w, c = op == 2 || op == 3 ? flags & 1 : 0, r, f = 0;
        if (op == 1) r = a | b;
        else if (op == 4) r = a & b;
        else if (op == 6) r = a ^ b;
        else {
            boolean sub = (op & 1) > 0;
            // A carry or borrow shows up in bit n of the unmasked int. For example, byte 0 - 1 =
            // -1 has bit 8 set, so CF is set.
            r = sub ? a - b - c : a + b + c;
            // OF is set when an ADD's operands share a sign that the result lacks, or when a SUB's
            // operands differ in sign and the result's sign differs from a. Bit n-1 is moved to
            // bit 11: 7FFF + 1 gives OF. Logic ops leave f 0, clearing CF, AF and OF.
            f = r >> n & 1 | (a ^ b ^ r) & 0x10 | ((sub ? a ^ b : ~(a ^ b)) & (a ^ r)) >> n - 1 << 11 & 0x800;
        }
        r &= (1 << n) - 1;
        // 0x8D5 clears OF, SF, ZF, AF, PF and CF before the new values go in.
        flags = flags & ~0x8D5 | f | szp(r, w);
        return r;
    }

    /**
     * INC (dec 0) or DEC (dec 1), keeping CF.
     */
    int incdec(int dec, int v, int w) {
        // INC and DEC are ADD and SUB of 1 with the old CF put back afterwards.
        int c = flags & 1;
        v = alu(dec * 5, v, 1, w);
        flags = flags & ~1 | c;
        return v;
    }

    /**
     * ROL ROR RCL RCR SHL SHR SHL SAR (x 0..7) of v by n; OF as for a count of 1 (last bit).
     */
    int shift(int x, int v, int n, int w) {
        // A count of 0 returns before any flag changes.
        if (n == 0) return v;
        // b is the index of the top bit (7 or 15); the loop moves one bit per pass, so counts up
        // to 255 from CL just repeat.
        int b = (8 << w) - 1, c = flags & 1, h, l;
        while (n-- > 0) {
            h = v >> b & 1;
            l = v & 1;
            if ((x & 1) == 0) {
                // Left forms feed in the old top bit (ROL), the carry (RCL) or 0 (SHL), and the
                // bit shifted out becomes the carry.
                v = (v << 1 | (x == 0 ? h : x == 2 ? c : 0)) & (2 << b) - 1;
                c = h;
            } else {
                // Right forms feed in the low bit (ROR), the carry (RCR), the sign bit (SAR) or 0
                // (SHR) at the top.
                v = v >> 1 | (x == 1 ? l : x == 3 ? c : x == 7 ? h : 0) << b;
                c = l;
            }
        }
        // The left case compares the new top bit with CF; the right case compares the top two
        // bits.
        int of = ((x & 1) == 0 ? v >> b ^ c : v >> b ^ v >> b - 1) & 1;
        // Rotates (x < 4) change only CF and OF; shifts also set ZF, SF and PF and clear AF.
        flags = flags & (x < 4 ? ~0x801 : ~0x8D5) | c | of << 11 | (x < 4 ? 0 : szp(v, w));
        return v;
    }

    /**
     * MUL IMUL DIV IDIV (x 4..7) of AL/AX (DIV: AX or DX:AX) by v; DIV and IDIV check before
     * writing.
     */
    void muldiv(int x, int v, int w) throws EmulatorException {
        int[] r = registers;
        int n = 8 << w;
        // m masks one operand width. The dividend is AX for byte forms and DX:AX for word forms;
        // MUL and IMUL use only its low n bits.
        long m = (1L << n) - 1, a = w > 0 ? (long) r[2] << 16 | r[0] : r[0], lo, hi;
        if (x < 6) {
            // Example MUL: AL 80 times BL 90 is 4800, so the high half is 48.
            lo = x < 5 ? (a & m) * v : sx(a & m, n) * sx(v, n);
            hi = lo >> n;
            // MUL sets CF and OF when the high half is nonzero, and IMUL when the product does not
            // fit sign-extended in n bits; for example -2 * 3 = -6 (FFFA) clears both.
            flags = flags & ~0x801 | ((x < 5 ? hi != 0 : lo != sx(lo & m, n)) ? 0x801 : 0);
        } else {
            // A zero divisor throws before any register is written.
            need(v != 0);
            long b = x < 7 ? v : sx(v, n);
            // IDIV sign-extends the whole 2n-bit dividend, so DX:AX FFFF:FFFE is -2.
            a = x < 7 ? a : sx(a, 2 * n);
            // Java's division truncates toward zero and the remainder takes the dividend's sign.
            // For example, 1000 / 7 gives quotient 8E and remainder 6.
            lo = a / b;
            hi = a % b;
            // The 8086's IDIV quotient range is -127..127 (byte) and -32767..32767 (word).
            need(x < 7 ? lo <= m : Math.abs(lo) <= m >> 1);
        }
        // Word results go to AX (quotient or low half) and DX; byte results pack the quotient or
        // low half into AL and the remainder or high half into AH.
        if (w > 0) {
            r[0] = (int) lo & 0xFFFF;
            r[2] = (int) hi & 0xFFFF;
        } else r[0] = (int) ((hi & 255) << 8 | lo & 255);
    }

    /**
     * Jcc condition c (0..15): odd codes negate.
     */
    boolean cond(int c) {
        // Codes 12-15 also count SF != OF, found by comparing bit 11 shifted down to bit 7 with
        // bit 7. For example, JL (12) uses the empty mask CC[6], so it depends only on SF != OF,
        // and JGE (13) negates that.
        return ((flags & CC[c >> 1]) != 0 || c > 11 && ((flags >> 4 ^ flags) & 0x80) != 0) != ((c & 1) > 0);
    }

    /**
     * Sign-extends the low n bits by shifting them to the top of a long and back: sx(0x80, 8) is
     * -128.
     */
    static long sx(long v, int n) {
        return v << 64 - n >> 64 - n;
    }

    /**
     * Checked exception; step rethrows it after restoring IP.
     */
    public static class EmulatorException extends Exception {
        public EmulatorException(String message) {
            super(message);
        }
    }
}
