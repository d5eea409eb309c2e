// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Abilities: a player's abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
