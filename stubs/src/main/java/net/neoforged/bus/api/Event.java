// Stand-in for NeoForge's net.neoforged.bus.api.Event: base of every posted event.
package net.neoforged.bus.api;

public abstract class Event {
    boolean isCanceled;
}
