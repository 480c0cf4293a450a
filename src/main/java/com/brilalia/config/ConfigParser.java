/*
 * Reads and writes INI-style tunnel configs as an ordered list of sections, each holding an
 * insertion-ordered key map. parse fills the sections line by line, and the header text keeps its
 * square brackets. findSection and getPeers look sections up by that header, and toString writes
 * them back in the same order. splitList and the validators serve the comma-separated address
 * fields.
 */
package com.brilalia.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** INI-style tunnel config: "[Section]" headers holding "Key = Value" lines. */
public class ConfigParser {
    /**
     * One octet from 0 to 255: "25[0-5]" covers 250–255, "2[0-4]\d" covers 200–249 and "1?\d?\d"
     * covers 0–199, so "256" matches none of them.
     */
    private static final String IPV4_PART = "(25[0-5]|2[0-4]\\d|1?\\d?\\d)";
    private final List<ConfigSection> sections = new ArrayList<>();

    public static class ConfigSection {
        final String name;
        final Map<String, String> values = new LinkedHashMap<>();

        ConfigSection(String name) {
            this.name = name;
        }

        public String get(String key, String defaultValue) {
            String value = values.get(key);
            return value != null ? value : defaultValue;
        }

        /**
         * Null removes the key. A key that already exists keeps its place while its value is
         * replaced, so a key repeated in the text ends up with its last value.
         */
        public void set(String key, String value) {
            if (value == null)
                values.remove(key);
            else
                values.put(key, value);
        }
    }

    public static ConfigParser createNew() {
        return new ConfigParser();
    }

    public static ConfigParser parse(BufferedReader reader) throws IOException {
        ConfigParser config = new ConfigParser();
        // The try-with-resources also closes the caller's reader, even when a bad line throws.
        try (BufferedReader in = reader) {
            ConfigSection section = null;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                    continue;
                // A bracketed line always opens a new section named by the whole line, so "[Peer]"
                // twice gives two peer sections. A key line needs a "=" after at least one
                // character and an open section; any other line ends parsing with an exception.
                if (line.startsWith("[") && line.endsWith("]"))
                    section = config.addSection(line);
                else if (eq > 0 && section != null)
                    section.set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                else
                    throw new IOException("Invalid config line: " + line);
            }
        }
        return config;
    }

    /**
     * Any invalid line gives null instead of an exception.
     */
    public static ConfigParser parseText(String text) {
        try {
            return parse(new BufferedReader(new StringReader(text)));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Linear search that returns the first section whose header matches exactly, brackets
     * included, e.g. "[Interface]".
     */
    public ConfigSection findSection(String name) {
        for (ConfigSection section : sections)
            if (section.name.equals(name))
                return section;
        return null;
    }

    public ConfigSection addSection(String name) {
        ConfigSection section = new ConfigSection(name);
        sections.add(section);
        return section;
    }

    public void removeSection(ConfigSection section) {
        sections.remove(section);
    }

    public List<ConfigSection> getPeers() {
        List<ConfigSection> peers = new ArrayList<>();
        for (ConfigSection section : sections)
            if (section.name.equals("[Peer]"))
                peers.add(section);
        return peers;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ConfigSection section : sections) {
            // Puts a blank line between sections, not before the first one.
            if (sb.length() != 0)
                sb.append('\n');
            sb.append(section.name).append('\n');
            for (Map.Entry<String, String> entry : section.values.entrySet())
                sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }

    public static List<String> splitList(String text) {
        List<String> list = new ArrayList<>();
        // "a, ,b" gives [a, b], and an empty string gives an empty list.
        for (String item : text.split(",")) {
            item = item.trim();
            if (!item.isEmpty())
                list.add(item);
        }
        return list;
    }

    private static boolean isIpv4(String s) {
        return s.matches("(" + IPV4_PART + "\\.){3}" + IPV4_PART);
    }

    // Hex groups with at most one "::"; no embedded IPv4 or zone id.
    private static boolean isIpv6(String s) {
        // The -1 limit keeps empty leading and trailing parts, so "::1" splits into "" and "1". A
        // third part would mean a second "::".
        String[] halves = s.split("::", -1);
        if (halves.length > 2)
            return false;
        int groups = 0;
        for (String half : halves) {
            if (half.isEmpty())
                continue;
            for (String group : half.split(":", -1)) {
                if (!group.matches("[0-9a-fA-F]{1,4}"))
                    return false;
                groups++;
            }
        }
        // A "::" stands for at least one zero group, so with it fewer than eight written groups
        // pass ("::1" has one); without it exactly eight are needed.
        return halves.length == 2 ? groups < 8 : groups == 8;
    }

    public static void validateIpAddress(String address) {
        if (!isIpv4(address) && !isIpv6(address))
            throw new IllegalArgumentException("Invalid IP address: " + address);
    }

    // "address/prefix", or a bare address.
    public static void validateCidr(String cidr) {
        int slash = cidr.indexOf('/');
        String address = slash < 0 ? cidr : cidr.substring(0, slash);
        // A bare address is checked with prefix 0, which is in range for both families.
        String prefix = slash < 0 ? "0" : cidr.substring(slash + 1);
        boolean v4 = isIpv4(address);
        if (!(v4 || isIpv6(address)) || !prefix.matches("\\d{1,3}") || Integer.parseInt(prefix) > (v4 ? 32 : 128))
            throw new IllegalArgumentException("Invalid CIDR: " + cidr);
    }
}
