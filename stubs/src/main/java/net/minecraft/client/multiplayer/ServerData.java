// Stand-in for Minecraft's ServerData: a server entry (name, address, kind).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    private Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() {
        return this.type;
    }

    public boolean isLan() {
        return this.type == Type.LAN;
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }
}
