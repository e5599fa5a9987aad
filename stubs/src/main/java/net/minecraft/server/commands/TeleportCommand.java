// Stand-in for the Minecraft 1.21.1 class net.minecraft.server.commands.TeleportCommand: tp <location> | <targets> <location> [<yaw> <pitch>] | <targets> <destination>.
package net.minecraft.server.commands;

import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class TeleportCommand {
    private TeleportCommand() {
    }

    /**
     * The targets and destination accept players only, and the bare tp <location> form needs a
     * player sender, in this stub; in Minecraft they take any entity, and there is also a tp
     * <destination> form that moves the sender itself.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : List.of("teleport", "tp")) {
            dispatcher.register(Commands.literal(name)
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.argument("location", Vec3Argument.vec3())
                            .executes(context -> teleport(context.getSource(), List.of(context.getSource().getPlayerOrException()), Vec3Argument.getVec3(context, "location"), null)))
                    .then(Commands.argument("targets", EntityArgument.players())
                            .then(Commands.argument("location", Vec3Argument.vec3())
                                    .executes(context -> teleport(context.getSource(), EntityArgument.getPlayers(context, "targets"), Vec3Argument.getVec3(context, "location"), null))
                                    .then(Commands.argument("rotation", new Rotation())
                                            .executes(context -> teleport(context.getSource(), EntityArgument.getPlayers(context, "targets"), Vec3Argument.getVec3(context, "location"), rotation(context)))))
                            .then(Commands.argument("destination", EntityArgument.player())
                                    .executes(context -> teleport(context.getSource(), EntityArgument.getPlayers(context, "targets"), EntityArgument.getPlayer(context, "destination").position(), null)))));
        }
    }

    private static float[] rotation(CommandContext<CommandSourceStack> context) {
        Vec3Argument.WorldCoordinate[] parts = context.getArgument("rotation", Vec3Argument.WorldCoordinate[].class);
        float yaw = context.getSource().getEntity() == null ? 0.0F : context.getSource().getEntity().getYRot();
        float pitch = context.getSource().getEntity() == null ? 0.0F : context.getSource().getEntity().getXRot();
        return new float[] {(float) parts[0].get(yaw), (float) parts[1].get(pitch)};
    }

    private static int teleport(CommandSourceStack source, Collection<ServerPlayer> targets, Vec3 position, float[] rotation) {
        for (ServerPlayer player : targets) {
            float yaw = rotation == null ? player.getYRot() : rotation[0];
            float pitch = rotation == null ? player.getXRot() : rotation[1];
            player.moveTo(position.x, position.y, position.z, yaw, pitch);
        }
        String where = String.format(java.util.Locale.ROOT, "%.6f, %.6f, %.6f", position.x, position.y, position.z);
        source.sendSuccess(() -> Component.literal("Teleported " + (targets.size() == 1 ? targets.iterator().next().getGameProfile().getName() : targets.size() + " entities") + " to " + where), true);
        return targets.size();
    }

    /** Yaw and pitch, each a number or ~ relative. */
    private static final class Rotation implements ArgumentType<Vec3Argument.WorldCoordinate[]> {
        @Override
        public Vec3Argument.WorldCoordinate[] parse(StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
            Vec3Argument.WorldCoordinate yaw = Vec3Argument.WorldCoordinate.parse(reader);
            if (!reader.canRead() || reader.peek() != ' ') {
                throw new com.mojang.brigadier.exceptions.CommandSyntaxException("Incomplete (expected 2 coordinates)", reader.getString(), reader.getCursor());
            }
            reader.skip();
            return new Vec3Argument.WorldCoordinate[] {yaw, Vec3Argument.WorldCoordinate.parse(reader)};
        }
    }
}
