// Stand-in for the app's server: reads its data files (blocks of [TYPE] then Key=value lines).
package ccsserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Every block of every *.txt file in the data folder; each block keeps its type under "$type". */
final class Data {
    /** Block types that belong to the TRIP or VIR block above them ("$parent" holds its "$n"). */
    private static final Set<String> CHILDREN = Set.of("STOP", "COMMODITY", "STOPWRKFLOW", "VIRDEFECT");

    final Path dir;
    final List<Map<String, String>> blocks = new ArrayList<>();

    private Data(Path dir) {
        this.dir = dir;
    }

    static Data load(Path dir) {
        Data d = new Data(dir);
        try (Stream<Path> files = Files.list(dir)) {
            String parent = "";
            Map<String, String> block = null;
            for (Path p : files.filter(f -> f.toString().endsWith(".txt")).sorted().collect(Collectors.toList())) {
                for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                    line = line.trim();
                    if (line.startsWith("[") && line.endsWith("]")) {
                        block = new LinkedHashMap<>();
                        String type = line.substring(1, line.length() - 1);
                        block.put("$type", type);
                        block.put("$n", Integer.toString(d.blocks.size()));
                        if (type.equals("TRIP") || type.equals("VIR"))
                            parent = block.get("$n");
                        else if (CHILDREN.contains(type))
                            block.put("$parent", parent);
                        d.blocks.add(block);
                    } else if (block != null && !line.startsWith("#") && line.indexOf('=') > 0) {
                        block.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the stub server's data in " + dir.toAbsolutePath(), e);
        }
        return d;
    }

    List<Map<String, String>> of(String type) {
        return blocks.stream().filter(b -> type.equals(b.get("$type"))).collect(Collectors.toList());
    }

    List<Map<String, String>> children(Map<String, String> parent) {
        return blocks.stream().filter(b -> parent.get("$n").equals(b.get("$parent"))).collect(Collectors.toList());
    }

    /** Blocks of that type whose Driver is the given driver. */
    List<Map<String, String>> ofDriver(String type, String driver) {
        return of(type).stream().filter(b -> driver.equals(b.get("Driver"))).collect(Collectors.toList());
    }

    /** A news file's bytes, or null. */
    byte[] news(String name) {
        try {
            Path news = dir.resolve("news").normalize(), f = news.resolve(name).normalize();
            return f.startsWith(news) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
