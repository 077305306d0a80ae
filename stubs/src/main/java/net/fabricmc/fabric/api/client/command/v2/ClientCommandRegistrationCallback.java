/* Stand-in for Fabric API's ClientCommandRegistrationCallback (not served here). */
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess) -> {
        for (ClientCommandRegistrationCallback l : listeners) l.register(dispatcher, registryAccess);
    });

    /** registryAccess is unused by the mod; the host passes null. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
