/*
 * Hooks the start of MinecraftServer.stopServer so that every cached player profile is written to
 * disk before the rest of shutdown runs.
 */
package viper.llm.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import viper.llm.manager.PlayerProfileManager;

@Mixin(MinecraftServer.class)
public class ServerShutdownMixin {

    @Inject(method = "stopServer", at = @At("HEAD"))
    private void onStopServer(CallbackInfo ci) {
        PlayerProfileManager.getInstance().saveAll();
    }
}
