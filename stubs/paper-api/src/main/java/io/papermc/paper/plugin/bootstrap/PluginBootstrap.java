// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.plugin.bootstrap;

/** Named by paper-plugin.yml; the server runs it before the worlds load and before the plug-in exists. */
public interface PluginBootstrap {
    void bootstrap(BootstrapContext context);
}
