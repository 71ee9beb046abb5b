package logic;

import com.flowjo.lib.parameters.ParameterSelectionPanel;
import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.xml.SElement;

import java.awt.Dimension;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Builds a parameter picker for whichever host is running and reads the user's choice back out of
 * the same guiObjects list.
 */
public class AgnosticParameterSelector {

	SElement fcmlElement;
	List<String> parameterNames;

	public AgnosticParameterSelector(SElement fcmlElement, List<String> parameterNames) {
		this.fcmlElement = fcmlElement;
		this.parameterNames = parameterNames;
	}

	// Depending on the platform (FJ or SEQGEQ) this method will install the correct
	// Plugin selector.
	// FJ and SeqGeq have different plugin interfaces available.
	public List<Object> addParameterSelector(List<Object> guiObjects) {
		if (isSeqGeq()) {
			return (addSeqGeqParameterSelector(guiObjects));
		} else {
			return (addFlowJoParameterSelector(guiObjects));
		}
	}
	
	/**
	 * Set only by addFlowJoParameterSelector, which must run before the FlowJo branch of
	 * getParametersFromSelector.
	 */
	JList parameterSelectorFlowJo = null;

	// FLOWJO: Create a visual list for the user to select a subset of parameters
	public List<Object> addFlowJoParameterSelector(List<Object> guiObjects) {

		// list of all parameter names, initially all selected
		DefaultListModel dlm = new DefaultListModel<>();
		for (int i = 0; i < parameterNames.size(); i++) {
			dlm.add(i, parameterNames.get(i));
		}
		parameterSelectorFlowJo = new JList<>(dlm);
		JScrollPane scrollableList = new JScrollPane(parameterSelectorFlowJo);
		int[] vals = new int[parameterSelectorFlowJo.getModel().getSize()];
		for (int i = 0; i < vals.length; i++) {
			vals[i] = i;
		}
		// Every index is selected, so by default all parameters are used.
		parameterSelectorFlowJo.setSelectedIndices(vals);
		guiObjects.add(scrollableList);
					
		return guiObjects;
	}

	// SEQGEQ: Create a ParameterSelection list using the interface available in
	// SeqGeq
	public List<Object> addSeqGeqParameterSelector(List<Object> guiObjects) {
		ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(fcmlElement);
		if (mgr == null) {
			System.out.println("Parameter manager interface is null");
			// Returns null instead of the list, so callers must check before adding more controls.
			return (null);
		}
		ParameterSelectionPanel pane = new ParameterSelectionPanel(mgr,
				ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true);
		// Maximum, minimum and preferred size are all set to 300 by 300, which holds the panel at
		// that size.
		Dimension dim = new Dimension(300, 300);
		pane.setMaximumSize(dim);
		pane.setMinimumSize(dim);
		pane.setPreferredSize(dim);
		pane.setSelectedParameters(parameterNames);
		// Clears the caller's list once its names are preselected in the panel, so parameterNames
		// stays empty until the selection is read back.
		parameterNames.clear();
		guiObjects.add(pane);
		
		return guiObjects;
	}

	// Get parameter set from the visual panel selector based on user input (selected
	// the parameters)
	public List<String> getParametersFromSelector(List<Object> guiObjects) {
		// Empties the list first so results from an earlier read never carry over. On SeqGeq the
		// field is then replaced by the panel's own list.
		parameterNames.clear();
		if (isSeqGeq()) {
			return (getParametersSeqGeq(guiObjects));
		} else {
			parameterSelectorFlowJo.getSelectedValuesList().forEach(params -> {
				if (params.toString().contains(":")) {
					// Keeps the text before the first colon, then trims, so "CD3 : FITC" becomes "CD3".
					String newParam = params.toString().substring(0, params.toString().indexOf(":")).trim();
					parameterNames.add(newParam);
					System.out.println("Z: " + newParam);
				} else {
					System.out.println("P: " + params);
					parameterNames.add(params.toString());
				}
			});

		}
		return parameterNames;
	}

	// Selects the given parameters in the list or panel, before the selection is read back
	public void selectParameters(List<Object> guiObjects, List<String> names) {
		if (isSeqGeq()) {
			for (Object object : guiObjects) {
				if (object instanceof ParameterSelectionPanel) {
					((ParameterSelectionPanel) object).setSelectedParameters(names);
				}
			}
		} else {
			parameterSelectorFlowJo.setSelectionInterval(0, parameterSelectorFlowJo.getModel().getSize() - 1);
		}
	}

	// Returns the visual selected parameters if on SEQGEQ
	public List<String> getParametersSeqGeq(List<Object> guiObjects) {
		// Get editable parameter set
		for (Object object : guiObjects) {
			if (object instanceof ParameterSelectionPanel) {
				ParameterSelectionPanel pane = (ParameterSelectionPanel) object;
				parameterNames = pane.getParameterSelection();
				// CellId is always part of a SeqGeq selection and SampleID never is, whatever the
				// user picked.
				if (!parameterNames.contains("CellId"))
					parameterNames.add("CellId");
				if (parameterNames.contains("SampleID"))
					parameterNames.remove("SampleID");
				return (parameterNames);
			}
		}
		// Null means no ParameterSelectionPanel was in guiObjects.
		return (null);
	}

	public static boolean isSeqGeq() {
		if (FJApplication.getInstance() == null)
			return false;
		if (FJApplication.getInstance().getAppName() == null)
			return false;
		// Matching is case insensitive on the application name. With no instance or no name the
		// host counts as FlowJo.
		if (FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq"))
			return true;
		else
			return false;
	}

}
