// Stand-in for the Minecraft 1.21.1 class net.minecraft.commands.arguments.EntityArgument: a player name or @s/@p/@a/@e/@r ([...] options read, unused).
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<ServerPlayer> found = getPlayers(context, name);
        if (found.size() > 1) {
            throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        }
        return found.iterator().next();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).findPlayers(context.getSource());
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                throw new CommandSyntaxException("Missing selector type", reader.getString(), reader.getCursor());
            }
            char type = reader.read();
            if ("spaer".indexOf(type) < 0) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown selector type '@" + type + "'", reader.getString(), start);
            }
            if (reader.canRead() && reader.peek() == '[') {
                int depth = 0;
                do {
                    char c = reader.read();
                    depth += c == '[' ? 1 : c == ']' ? -1 : 0;
                } while (depth > 0 && reader.canRead());
                if (depth > 0) {
                    throw new CommandSyntaxException("Expected end of options", reader.getString(), reader.getCursor());
                }
            }
            // Rejected whatever the options say, whereas the game allows @a or @e when a limit=1
            // option narrows them to one.
            if (this.single && (type == 'a' || type == 'e')) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one", reader.getString(), start);
            }
            return new Selector(type, null);
        }
        // A bare name is never read as a UUID here, whereas the game tries a UUID first.
        String name = reader.readUnquotedString();
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        }
        return new Selector('\0', name);
    }

    /** What the argument named: a selector type, or a player name. */
    public record Selector(char type, String playerName) {
        public List<ServerPlayer> findPlayers(CommandSourceStack source) {
            List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
            List<ServerPlayer> found = new ArrayList<>();
            switch (this.type) {
                case 's' -> {
                    if (source.getEntity() instanceof ServerPlayer self) {
                        found.add(self);
                    }
                }
                // @e is taken as every online player; for these player-only arguments the game
                // rejects @e unless its options limit it to players.
                case 'a', 'e' -> found.addAll(online);
                case 'p' -> {
                    ServerPlayer nearest = null;
                    for (ServerPlayer player : online) {
                        if (nearest == null || player.distanceToSqr(source.getPosition().x, source.getPosition().y, source.getPosition().z)
                                < nearest.distanceToSqr(source.getPosition().x, source.getPosition().y, source.getPosition().z)) {
                            nearest = player;
                        }
                    }
                    if (nearest != null) {
                        found.add(nearest);
                    }
                }
                case 'r' -> {
                    if (!online.isEmpty()) {
                        found.add(online.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(online.size())));
                    }
                }
                default -> {
                    ServerPlayer named = source.getServer().getPlayerList().getPlayerByName(this.playerName);
                    if (named != null) {
                        found.add(named);
                    }
                }
            }
            return found;
        }
    }
}
