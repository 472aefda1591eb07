/*
 * Stand-in for Fabric Loader's launcher: a java agent that boots the real Mixin library before any
 * target class loads, adds the mixin configs the mods name, and passes each class through Mixin.
 */
package net.fabricmc.loader.impl;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class StandInAgent {
    public static void premain(String args, Instrumentation instrumentation) {
        MixinBootstrap.init();
        for (String config : FabricLoader.getInstance().mixinConfigs())
            Mixins.addConfiguration(config);
        StandInMixinService service = (StandInMixinService) MixinService.getService();
        // Without the DEFAULT phase Mixin applies nothing, and says nothing about it.
        service.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = service.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (name == null || loader != ClassLoader.getSystemClassLoader())
                    return null;
                try {
                    String dotted = name.replace('/', '.');
                    return transformer.transformClassBytes(dotted, dotted, bytes);
                } catch (Throwable t) {
                    // The JVM drops exceptions thrown here, and Mixin stops after its first error.
                    t.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }
}
