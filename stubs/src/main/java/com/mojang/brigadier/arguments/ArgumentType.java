// Stand-in for the brigadier interface com.mojang.brigadier.arguments.ArgumentType used by Minecraft 1.21.1.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
