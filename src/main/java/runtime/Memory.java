/*
 * Emulator reads bytes in place; its 1 << 20 length matches the 0xFFFFF wrap.
 */
package runtime;

/**
 * The 8086's 1 MiB address space (bytes) and a scratch int buffer that View zeroes on load.
 */
public final class Memory {
    public byte[] bytes = new byte[1 << 20];
    public int[] intBuffer = new int[256];
}
