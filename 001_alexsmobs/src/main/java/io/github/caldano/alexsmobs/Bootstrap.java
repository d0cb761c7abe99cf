/*
 * Registers a datapack bundled in the plugin jar under the resource path /carrier during Paper's
 * datapack discovery lifecycle event, and marks it to enable automatically on server start. I/O
 * and URI failures are rethrown as IllegalStateException.
 */
package io.github.caldano.alexsmobs;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

public final class Bootstrap implements PluginBootstrap {
    @Override
    public void bootstrap(BootstrapContext context) {
        context.getLifecycleManager().registerEventHandler(LifecycleEvents.DATAPACK_DISCOVERY, event -> {
            try {
                // requireNonNull fails here with a message when the resource is absent, instead of
                // passing a null URL to toURI.
                URL carrier = Objects.requireNonNull(Bootstrap.class.getResource("/carrier"), "Нет встроенного датапака носителей");
                event.registrar().discoverPack(carrier.toURI(), "carrier", pack -> pack.autoEnableOnServerStart(true));
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Не удалось зарегистрировать датапак носителей AlexsMobsPaper", e);
            }
        });
    }
}
