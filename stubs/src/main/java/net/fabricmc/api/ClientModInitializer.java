// Stand-in for Fabric Loader's ClientModInitializer: a mod's "client" entrypoint (not run by a dedicated server).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
