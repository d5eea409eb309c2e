// Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: posted on the mod bus; the
// registrations land in the list its poster passes in.
package net.neoforged.neoforge.network.event;

import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    private final List<PayloadRegistrar.Registration<?>> registrations;

    public RegisterPayloadHandlersEvent(List<PayloadRegistrar.Registration<?>> registrations) {
        this.registrations = registrations;
    }

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version, false, registrations);
    }
}
