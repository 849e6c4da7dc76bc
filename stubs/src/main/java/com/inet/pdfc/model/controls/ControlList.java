// Stand-in for the comparison host: a choice field
package com.inet.pdfc.model.controls;

import com.inet.pdfc.model.ElementID;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A list or combo box field with its options.
 */
public class ControlList extends ControlElement {

    /** One option: the value exported and the name shown. */
    public static class Option {

        private final String exportValue;
        private final String name;

        public Option( String exportValue, String name ) {
            this.exportValue = exportValue;
            this.name = name;
        }

        /** @return the export value or null */
        public String getExportValue() {
            return exportValue;
        }

        public String getName() {
            return name;
        }
    }

    private final List<Option> options;
    private final int          selectedIndex;

    /**
     * @param options the options or null when the field has none
     * @param selectedIndex 1-based index of the selected option, 0 for none
     */
    public ControlList( List<Option> options, int selectedIndex, String name, String value, int page, Rectangle2D bounds,
                        ElementID id ) {
        super( name, value, page, bounds, id );
        this.options = options;
        this.selectedIndex = selectedIndex;
    }

    public List<Option> getOptions() {
        return options;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
