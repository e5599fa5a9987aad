// Stand-in for Forge's FMLCommonSetupEvent, posted on the mod bus during loading.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
