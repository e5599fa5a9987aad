/*
 * Answers the core's platform questions through FabricLoader (environment, loaded mods, config
 * folder, mod version) and sends payloads through Fabric's networking in either direction.
 */
package fab.celular.fabric;

import fab.celular.plataforma.Servicos;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

/** Os serviços do núcleo no Fabric. */
final class ServicosFabric implements Servicos {

    @Override public boolean ehCliente() {
        // This is checked again on each call instead of being cached in a constant as
        // RegistradorFabric does.
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    @Override public boolean modCarregado(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override public Path pastaConfig() {
        // Returns the loader's shared config folder, not a subfolder for this mod.
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override public String versaoDoMod() {
        // If no container with the id "celular" is found, the reported version is "?".
        return FabricLoader.getInstance().getModContainer("celular")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    @Override public String carregador() {
        return "Fabric";
    }

    @Override public void enviarAoJogador(class_3222 destino, class_8710 payload) {
        ServerPlayNetworking.send(destino, payload);
    }

    @Override public void enviarAoServidor(class_8710 payload) {
        // passa por RedeCliente para que o servidor dedicado não carregue
        // classes do cliente
        RedeCliente.enviar(payload);
    }
}
