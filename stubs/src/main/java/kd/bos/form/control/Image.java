/* Stand-in for the host platform: an image control; it records the url set on it. */
package kd.bos.form.control;

public class Image extends Control {
    public Image() {
    }

    public Image(String key) {
        super(key);
    }

    public void setUrl(String url) {
        state.put("url", url);
    }
}
