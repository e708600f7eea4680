package dk.cynetia.buch.andersen.glasswidgets.panels;

abstract public class GlassPanelLeft extends GlassPanel {
    /**
     * Resource ID of the child view in the panel's layout which displays this panel.
     */
    protected int viewId;

    /**
     * Left panels are never refreshed automatically; subclasses may override this.
     */
    @Override
    public boolean isAutoRefresh() {
        return false;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }
}
