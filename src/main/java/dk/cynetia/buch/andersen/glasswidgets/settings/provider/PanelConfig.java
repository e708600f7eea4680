/*
 * Describes which panel class fills each of the six slots and turns them into panel objects and
 * view visibilities for the widget layout. getPanels creates the panel of each filled slot by
 * reflection and hands it the view ids of its slot, left slots getting one view and right slots a
 * list and an empty view. The visibility methods look only at whether slots are filled, so a row
 * is shown when either of its slots is and its divider only when both are.
 */
package dk.cynetia.buch.andersen.glasswidgets.settings.provider;

import android.util.Log;
import android.view.View;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanel;
import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanelLeft;
import dk.cynetia.buch.andersen.glasswidgets.panels.GlassPanelRight;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel layout of a panels widget: the number of rows, and the class name of the panel in
 * each slot, or null for an empty slot.
 */
public class PanelConfig {
	public final int rows;
	public final String topLeftPanel;
	public final String topRightPanel;
	public final String centerLeftPanel;
	public final String centerRightPanel;
	public final String bottomLeftPanel;
	public final String bottomRightPanel;

	public PanelConfig(int rows, String topLeftPanel, String topRightPanel, String centerLeftPanel,
			String centerRightPanel, String bottomLeftPanel, String bottomRightPanel) {
		this.rows = rows;
		this.topLeftPanel = topLeftPanel;
		this.topRightPanel = topRightPanel;
		this.centerLeftPanel = centerLeftPanel;
		this.centerRightPanel = centerRightPanel;
		this.bottomLeftPanel = bottomLeftPanel;
		this.bottomRightPanel = bottomRightPanel;
	}

	/** The panels of every filled slot, top to bottom and left to right, each given its views. */
	public List<GlassPanel> getPanels() {
		return getPanels(null);
	}

	/** The panels of the given class name (all when null), each given the views of its slot. */
	public List<GlassPanel> getPanels(String className) {
		List<GlassPanel> panels = new ArrayList<>();
		addPanel(panels, className, topLeftPanel, R.id.widget_top_left_panel, 0);
		// Right slots get a list view and its empty view; left slots pass 0, since only right
		// panels take an empty view.
		addPanel(panels, className, topRightPanel, R.id.widget_top_right_list, R.id.widget_top_right_empty);
		addPanel(panels, className, centerLeftPanel, R.id.widget_center_left_panel, 0);
		addPanel(panels, className, centerRightPanel, R.id.widget_center_right_list, R.id.widget_center_right_empty);
		addPanel(panels, className, bottomLeftPanel, R.id.widget_bottom_left_panel, 0);
		addPanel(panels, className, bottomRightPanel, R.id.widget_bottom_right_list, R.id.widget_bottom_right_empty);
		return panels;
	}

	private static void addPanel(List<GlassPanel> panels, String className, String panelClassName, int viewId, int emptyViewId) {
		// Empty slots are skipped, and with a filter only slots holding exactly that class name
		// are kept; e.g. getPanels("X") on a layout with X top left and bottom right returns two
		// panels.
		if (panelClassName == null || (className != null && !className.equals(panelClassName))) {
			return;
		}
		try {
			// The panel class needs a no-argument constructor; a class that can't be found, built
			// or cast to GlassPanel is logged and its slot left out, so the list can be shorter
			// than the number of filled slots.
			GlassPanel panel = (GlassPanel) Class.forName(panelClassName).getDeclaredConstructor().newInstance();
			if (panel instanceof GlassPanelLeft) {
				((GlassPanelLeft) panel).setViewId(viewId);
			} else if (panel instanceof GlassPanelRight) {
				((GlassPanelRight) panel).setViewIds(viewId, emptyViewId);
			}
			panels.add(panel);
		} catch (ReflectiveOperationException | ClassCastException e) {
			Log.e("GlassWidgets", "Unable to create panel " + panelClassName, e);
		}
	}

	/** VISIBLE for a row with a panel in either slot, else GONE. */
	public int getRowVisibility(int row) {
		String[] slots = slots(row);
		// E.g. a top row holding only a right panel is VISIBLE, while its divider is GONE.
		return slots[0] != null || slots[1] != null ? View.VISIBLE : View.GONE;
	}

	/** VISIBLE between two panels of a row, else GONE. */
	public int getDividerVisibility(int row) {
		String[] slots = slots(row);
		return slots[0] != null && slots[1] != null ? View.VISIBLE : View.GONE;
	}

	/** VISIBLE for the slot of the column name (e.g. "top_panel_left") when it holds a panel, else GONE. */
	public int getPanelVisibility(String column) {
		String[] rowNames = {"top", "center", "bottom"};
		for (int row = 0; row < rowNames.length; row++) {
			if (column.startsWith(rowNames[row] + "_")) {
				// Any column not ending in _left is read as the right slot; e.g.
				// "center_panel_right" gives row 1, slot 1.
				return slots(row)[column.endsWith("_left") ? 0 : 1] != null ? View.VISIBLE : View.GONE;
			}
		}
		// A column with no known row prefix is GONE.
		return View.GONE;
	}

	private String[] slots(int row) {
		switch (row) {
			case 0:
				return new String[] {topLeftPanel, topRightPanel};
			case 1:
				return new String[] {centerLeftPanel, centerRightPanel};
			// Any row other than 0 or 1, including out-of-range ones, maps to the bottom row.
			default:
				return new String[] {bottomLeftPanel, bottomRightPanel};
		}
	}
}
