// Stand-in for the Minecraft 1.21.1 class net.minecraft.commands.arguments.coordinates.Vec3Argument: x y z, each a number or ~ relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    private Vec3Argument() {
    }

    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        Coordinates coordinates = context.getArgument(name, Coordinates.class);
        Vec3 origin = context.getSource().getPosition();
        return new Vec3(coordinates.x().get(origin.x), coordinates.y().get(origin.y), coordinates.z().get(origin.z));
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        // Local "^" coordinates are not read here, whereas the game accepts them for all three
        // values.
        WorldCoordinate x = WorldCoordinate.parse(reader);
        expectSpace(reader);
        WorldCoordinate y = WorldCoordinate.parse(reader);
        expectSpace(reader);
        WorldCoordinate z = WorldCoordinate.parse(reader);
        return new Coordinates(x, y, z);
    }

    static void expectSpace(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), reader.getCursor());
        }
        reader.skip();
    }

    public record Coordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) {
    }

    /** One coordinate: absolute, or relative (~) to the source's. */
    public record WorldCoordinate(boolean relative, double value) {
        public double get(double origin) {
            return this.relative ? origin + this.value : this.value;
        }

        public static WorldCoordinate parse(StringReader reader) throws CommandSyntaxException {
            boolean relative = reader.canRead() && reader.peek() == '~';
            if (relative) {
                reader.skip();
            }
            if (relative && (!reader.canRead() || reader.peek() == ' ')) {
                return new WorldCoordinate(true, 0.0);
            }
            // Whole numbers stay as written, while the game centres whole absolute x and z values
            // on the block, so 5 becomes 5.5.
            return new WorldCoordinate(relative, reader.readDouble());
        }
    }
}
