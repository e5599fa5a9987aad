// Stand-in for Minecraft's ServerAddress: a host and port parsed from "host[:port]".
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private static final ServerAddress INVALID = new ServerAddress("server.invalid", 25565);
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public static ServerAddress parseString(String address) {
        if (address == null) return INVALID;
        String text = address.trim();
        try {
            if (text.startsWith("[")) {
                int close = text.indexOf(']');
                String host = text.substring(1, close);
                String rest = text.substring(close + 1);
                return new ServerAddress(host, rest.startsWith(":") ? Integer.parseInt(rest.substring(1)) : 25565);
            }
            int colon = text.lastIndexOf(':');
            if (colon >= 0 && text.indexOf(':') == colon) {
                // A port outside 0 to 65535, such as 70000, or an empty host, as in ":25565", is
                // kept here, where Minecraft's Guava-based parser gives the invalid address.
                return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
            }
            return text.isEmpty() ? INVALID : new ServerAddress(text, 25565);
        } catch (RuntimeException unreadable) {
            return INVALID;
        }
    }

    @Override
    public String toString() {
        return this.host + ":" + this.port;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ServerAddress address && address.host.equals(this.host) && address.port == this.port;
    }

    @Override
    public int hashCode() {
        return this.host.hashCode() * 31 + this.port;
    }
}
