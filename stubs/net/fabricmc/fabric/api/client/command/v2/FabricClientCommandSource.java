// Stand-in for Fabric API's client command source.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.MinecraftClient;
import net.minecraft.text.Text;

public interface FabricClientCommandSource {
    void sendFeedback(Text message);

    void sendError(Text message);

    MinecraftClient getClient();
}
