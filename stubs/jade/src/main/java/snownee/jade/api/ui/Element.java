// Stand-in of the Jade API: one text element of a tooltip line.
package snownee.jade.api.ui;

public record Element(String text) {
}
