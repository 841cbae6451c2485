/*
 * Plain mutable bean that describes one file row for the list adapters. Every field keeps its Java
 * default (0, null or false) until a setter runs. The selected flag is what CheckableFileAdapter
 * shows in its radio button.
 */
package app.ui.adapters;

public class FileItem {
    private int iconRes;
    private String name;
    private String path;
    private String subtitle;
    private String details;
    private boolean selected;

    /**
     * Drawable resource id that the adapters hand to ImageView.setImageResource.
     */
    public int getIconRes() {
        return iconRes;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDetails() {
        return details;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
