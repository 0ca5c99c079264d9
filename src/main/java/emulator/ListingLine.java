/*
 * Immutable holder of three already-formatted strings for one listing row; nothing here parses,
 * validates or converts them.
 */
package emulator;

/**
 * One listing row as View shows it: hex address, hex machine code and the statement text.
 */
public final class ListingLine {
    public final String address;
    public final String machineCode;
    public final String instruction;

    public ListingLine(String address, String machineCode, String instruction) {
        this.address = address;
        this.machineCode = machineCode;
        this.instruction = instruction;
    }
}
