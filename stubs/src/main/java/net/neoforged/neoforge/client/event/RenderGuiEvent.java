// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderGuiEvent: posted around the HUD draw; cancelling Pre skips the HUD.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiEvent extends Event {
    public static class Pre extends RenderGuiEvent implements ICancellableEvent {
    }

    public static class Post extends RenderGuiEvent {
    }
}
