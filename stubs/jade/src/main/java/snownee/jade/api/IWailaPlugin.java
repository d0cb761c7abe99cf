// Stand-in of the Jade API: a plug-in that registers its client callbacks.
package snownee.jade.api;

public interface IWailaPlugin {
    void registerClient(IWailaClientRegistration registration);
}
