// Stand-in for NeoForge's net.neoforged.bus.api.IEventBus.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is resolved from the consumer's generic argument, as NeoForge does. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);

    <T extends Event> T post(T event);
}
