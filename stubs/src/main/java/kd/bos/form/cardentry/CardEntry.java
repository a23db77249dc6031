/* Stand-in for the host platform: a card-style entry control. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public CardEntry() {
    }

    public CardEntry(String key) {
        super(key);
    }

    private kd.bos.form.IFormView view;

    public CardEntry(String key, kd.bos.form.IFormView view) {
        super(key);
        this.view = view;
    }

    /** The form view the card entry is on. */
    public kd.bos.form.IFormView getView() {
        return view;
    }

    /** Custom properties sent to the controls inside one card row, e.g. {tripinfo: {text: ...}}. */
    public void setCustomProperties(String entryKey, int rowIndex, java.util.Map<String, Object> properties) {
        state.put(entryKey + "[" + rowIndex + "].custom", properties);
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
