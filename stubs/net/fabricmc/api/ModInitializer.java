// Stand-in for Fabric Loader's ModInitializer (see ../shared/STANDIN.md): the "main" entrypoint a mod implements.
package net.fabricmc.api;

public interface ModInitializer {

    void onInitialize();
}
