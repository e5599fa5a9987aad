// Stand-in for NeoForge's FMLClientSetupEvent, posted on the mod bus of a client after common setup.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
