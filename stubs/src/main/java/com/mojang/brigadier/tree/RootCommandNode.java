// Stand-in for the brigadier class com.mojang.brigadier.tree.RootCommandNode used by Minecraft 1.21.1.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
