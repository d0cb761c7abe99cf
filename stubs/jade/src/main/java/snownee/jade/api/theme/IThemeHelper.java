// Stand-in of the Jade API: the current theme, which makes the mod-name element.
package snownee.jade.api.theme;

import snownee.jade.api.ui.Element;

public interface IThemeHelper {
    static IThemeHelper get() {
        return name -> new Element(name);
    }

    Element modName(String name);
}
