package net.beltaza.mod;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.bukkit.entity.Player;

/** Player addresses as text: one normal form, so the same address always compares equal. */
final class Ips {

    private Ips() {}

    /** The player's address, or null for a null player or one without an address. */
    static String of(Player player) {
        InetSocketAddress socket = player == null ? null : player.getAddress();
        return socket == null || socket.getAddress() == null ? null : normal(socket.getAddress());
    }

    /** Typed text meant as an address: player names have neither dots nor colons. */
    static boolean looksLikeAddress(String text) {
        return text != null && (text.indexOf('.') >= 0 || text.indexOf(':') >= 0);
    }

    /** The normalised address, or null when the text is not a valid IPv4 or IPv6 literal. */
    static String parse(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        // Only literals go on to InetAddress (InetAddress reads text starting with a hex digit or
        // colon as an IPv6 literal), so no text ever causes a name lookup.
        boolean v4 = trimmed.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        boolean v6 = trimmed.contains(":") && trimmed.matches("[0-9A-Fa-f:][0-9A-Fa-f:.]*");
        if (v4) {
            // Built from the numbers, so "010.0.0.1" and "10.0.0.1" are the same address.
            StringBuilder address = new StringBuilder();
            for (String part : trimmed.split("\\.")) {
                int number = Integer.parseInt(part);
                if (number > 255) return null;
                address.append(address.length() == 0 ? "" : ".").append(number);
            }
            return address.toString();
        }
        if (!v6) return null;
        try {
            return normal(InetAddress.getByName(trimmed));
        } catch (UnknownHostException invalid) {
            return null;
        }
    }

    /** The address of a stored (already normalised) address text. */
    static InetAddress toAddress(String ip) {
        try {
            return InetAddress.getByName(ip);
        } catch (UnknownHostException invalid) {
            throw new IllegalArgumentException("not an address: " + ip, invalid);
        }
    }

    private static String normal(InetAddress address) {
        return address.getHostAddress();
    }
}
