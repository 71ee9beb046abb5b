// Stand-in for the host application's plug-in API, written from the plug-in's calls; the real class comes with the host.
package com.flowjo.lib.parameters;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists the manager's parameter names; the ticked (selected) ones are the selection.
 */
public class ParameterSelectionPanel extends JPanel {

	public enum eParameterSelectionMode {
		WithSetsAndParameters
	}

	private final List<String> names;
	private final JList<String> list;

	public ParameterSelectionPanel(ParameterSetMgrInterface mgr, eParameterSelectionMode mode,
			boolean showSets, boolean showFilter, boolean showSearch, boolean multipleSelection) {
		super(new BorderLayout());
		names = new ArrayList<>(mgr.getParameterNames());
		list = new JList<>(names.toArray(new String[0]));
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	/**
	 * Ticks exactly the listed names that the panel holds.
	 */
	public void setSelectedParameters(List<String> selected) {
		list.setSelectedIndices(names.stream().filter(selected::contains).mapToInt(names::indexOf).toArray());
	}

	public List<String> getParameterSelection() {
		return new ArrayList<>(list.getSelectedValuesList());
	}
}
