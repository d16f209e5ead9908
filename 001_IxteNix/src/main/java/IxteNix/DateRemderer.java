/*
 * Table cell renderer that shows Date cells as readable text, passing the now flag; other values
 * pass through.
 */
package IxteNix;

import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

public class DateRemderer extends DefaultTableCellRenderer {

    private boolean now = false;

    @Override
    public void setValue(Object value) {
        try {
            // Only exact Date instances convert; on IllegalArgumentException the raw value is
            // shown.
            if (value != null && value.getClass() == Date.class) {
                Date datum = (Date) value;
                value = Globals.getDateReadable(datum.getTime(),now);
            }
        } catch (IllegalArgumentException e) { //no valid date
        }
        super.setValue(value);
    }

    public void setNow(boolean now) {
        this.now = now;
    }

}
