package unnamed;

// Formats one byte as two hex digits: kind 0 in lower case, 1 in upper case.
public final class HexFormatter {
    public final int kind;

    public HexFormatter(int kind) {
        this.kind = kind;
    }

    public String format(byte value) {
        return String.format(kind == 0 ? "%02x" : "%02X", value & 0xff);
    }
}
