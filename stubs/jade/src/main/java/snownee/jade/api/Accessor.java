// Stand-in of the Jade API: what the tooltip describes (an entity, a block, ...).
package snownee.jade.api;

public interface Accessor {
}
