// Stand-in for Minecraft's client: the stand-in host has no client thread, so tasks run at once.
package net.minecraft.client;

public interface MinecraftClient {
    static MinecraftClient getInstance() {
        return Runnable::run;
    }

    void execute(Runnable task);
}
