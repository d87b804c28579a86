// Stand-in for Minecraft's command registry access, which the mod's commands do not use.
package net.minecraft.command;

public interface CommandRegistryAccess {
}
