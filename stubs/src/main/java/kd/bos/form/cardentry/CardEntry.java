/* Stand-in for the host platform: a card-style entry control. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public CardEntry() {
    }

    public CardEntry(String key) {
        super(key);
    }

    public void setChildVisible(boolean visible, int rowIndex, String... keys) {
        for (String k : keys) {
            state.put(k + "[" + rowIndex + "].visible", visible);
        }
    }

    public void selectCard(int rowIndex) {
        state.put("selectedCard", rowIndex);
    }
}
