/*
 * Client entrypoint, loaded only in the client environment, with an empty initializer.
 */
package dev.solsavo.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Client init is a no-op. */
@Environment(EnvType.CLIENT)
public class SolsaVoClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
    }
}
