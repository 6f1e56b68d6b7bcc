// Stand-in for the app's server: writes a reply in the Tag=value / $REC_TYPE / EOR format that PacketParser reads.
package ccsserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Records of one reply. Values are URL-encoded for decodeURL; empty and null values are left out. */
final class Reply {
    /** Data-file keys that only the server uses; never sent. */
    private static final Set<String> INTERNAL = Set.of("Driver", "InspType", "Registered", "DaysAgo", "HoursAgo",
            "StandardName", "StandardAbbreviation");

    private final StringBuilder sb = new StringBuilder();

    /** A record from a map, leaving out keys starting with $ and the data files' own keys. */
    Reply rec(String type, Map<String, String> fields) {
        Map<String, String> m = new LinkedHashMap<>(fields);
        m.keySet().removeIf(k -> k.startsWith("$") || INTERNAL.contains(k));
        return write(type, m);
    }

    /** A record from name, value pairs, all of them sent. */
    Reply rec(String type, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return write(type, m);
    }

    private Reply write(String type, Map<String, String> fields) {
        sb.append("$REC_TYPE=").append(type).append('\n');
        fields.forEach((k, v) -> {
            if (v != null && !v.isEmpty())
                sb.append(k).append('=').append(encode(v)).append('\n');
        });
        sb.append("EOR\n");
        return this;
    }

    String text() {
        return sb.toString();
    }

    /** decodeURL reads the %XX escapes as bytes of UTF-8 text, as encodeURL writes them. */
    static String encode(String v) {
        StringBuilder e = new StringBuilder();
        for (byte c : v.getBytes(StandardCharsets.UTF_8)) {
            if (c >= 0 && (Character.isLetterOrDigit(c) || ".-_:/,@".indexOf(c) >= 0))
                e.append((char) c);
            else if (c == ' ')
                e.append('+');
            else
                e.append(String.format("%%%02X", c & 0xFF));
        }
        return e.toString();
    }
}
