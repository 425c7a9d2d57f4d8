package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ByteArrayFormatter {
    private ByteArrayFormatter() {
    }

    // Each byte through the formatter, joined by separator; mask is the default-argument mask
    // of the call and changes nothing.
    public static String joinToString(byte[] bytes, String separator, HexFormatter formatter, int mask) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(formatter.format(bytes[i]));
        }
        return builder.toString();
    }

    public static List<Object> asList(Object[] items) {
        return Arrays.asList(items);
    }
}
