/*
 * Runs a UMAP embedding as a host population plugin: it asks the user for options, exports the
 * population's events as CSV, runs a program bundled in the jar on them, and hands the embedding
 * back to the host. promptForOptions fills parameterNames, distanceMetric, min_dist and
 * n_neighbors and sets runAgain. invokeAlgorithm works only while runAgain is true and runFinish
 * is false, and after a successful run it flips both flags. Before the run, cell IDs in the first
 * column are swapped for "Interim_N" placeholders, and afterwards they are put back into the
 * results. getElement and setElement save and restore every setting under keys that end in runID,
 * so runID has to be restored before anything else.
 */
package logic;

import au.com.bytecode.opencsv.CSVWriter;

import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.data.StringUtil;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.numberfields.IntlFormatter;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.gui.numberfields.RangedIntegerTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.panels.FJPanel;
import com.treestar.lib.gui.swing.FJComboBox;
import com.treestar.lib.parsing.interpreter.CSVReader;
import com.treestar.lib.parsing.interpreter.ParseUtil;
import com.treestar.lib.xml.SElement;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Instance fields carry the chosen options and the run flags from the prompt to the invocation to
 * save and restore. runID is static, so every instance of the class shares one ID.
 */
public class UMAP  implements PopulationPluginInterface {

	private static final String gVersion = "2.0";
	private static Icon gIcon = null;
	private String pluginName = " ";
        private final String plugin_Icon  = "/images/UMAP-tiny.png";
	/**
	 * Set by getName on its first call and by setElement. It becomes part of the results file
	 * name, every saved key and the --runID argument.
	 */
	private static String runID = "1";
	private final static boolean executable = false;	
	private List<String> parameterNames = new ArrayList<String>();
	/**
	 * The UNIX branch of getUMAPScriptDriver copies umapExeLocation to a file named umapExe. Every
	 * other system gets umapScriptLocation copied as umapScript.
	 */
	private final static String umapExe = "UMAP_FJ";
	private final static String umapScript = "UMAP_Simple.exe";
	private final static String umapScriptLocation = "/scripts/UMAP_Simple.exe";
	private final static String umapExeLocation = "/scripts/" + umapExe;
	/**
	 * Null means invokeAlgorithm uses the output folder the host passes in. It is set only when
	 * the user picks a directory in the second dialog.
	 */
	private String selectedOutputFilePath = null;
	private String distanceMetric = "Euclidean";
	private String deMethod = "negbinom";
	private String dataFile = " ";
	private String outputFile = " ";
	private String random_state = "np.random.RandomState(1234)";
	private boolean angular = false;
	private double min_dist = 0.5;
	private boolean verbose = false;
	/**
	 * True by default. While true, the exported sample file and the copied program are kept after
	 * the run, and the command line and the program's output are printed.
	 */
	private boolean debug = true;
	/**
	 * runAgain and runFinish together decide whether a prompt or an invocation does anything. Both
	 * are saved, so a restored finished node stays finished.
	 */
	private boolean runAgain = false;
	private boolean runQC = false;
	private boolean runCellQC = false;
	private boolean runGeneQC = false;
	private boolean normalizeData = true;
	private boolean saveRdaObject = false;
	private boolean librarySizeFilter = false;
	private boolean runFinish = false;
	private boolean nameSet = false;
	private boolean showOutput = false;
	private boolean SG_PLOT_VIOLIN_HEATMAP = false;
	private double meanExpressionFilter = 1.0;
	private double numCellsExpressionFilter = 10.0;
	private double qValThreshold = 0.05;
	/**
	 * Saved and restored under the key "tSNE_Perplexity"; getArguments does not pass it to the
	 * program.
	 */
	private int umap_perplexity = 50;
	private int n_neighbors = 15;
	private int levelsFound = 0;
	private int local_connectivity = 1;
	private static final String space = " ";

	@Override
	public String getName() {
		// Only the first call creates an ID; later calls, and calls after setElement restores
		// nameSet as true, return the stored name unchanged.
		if (!nameSet) {
			// Overwrites the shared static runID, so the node name, the saved keys and the results
			// file all use the new ID. For example, a salt of "K3Z9" gives the name
			// "UMAP_ID_K3Z9".
			runID = getSaltString(4);
			pluginName = "UMAP_ID_" + runID;
			nameSet = true;
			if (debug) {
				System.out.println("Set plugin name SET to: " + pluginName);
			}
			return pluginName;
		}else{
		
		return pluginName;
		}
	}
        
	public static String getSaltString(int length) {
		// 36 characters: 26 capital letters followed by the ten digits.
		String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "1234567890";
		StringBuilder salt = new StringBuilder();
		// A new unseeded Random on each call, so IDs differ from call to call. Four characters
		// allow 36^4 = 1,679,616 combinations, and nothing checks for a repeat.
		Random rnd = new Random();
		while (salt.length() < length) {
			// nextFloat() is below 1, so the index stays in 0..35; for example 0.99 * 36 = 35.64
			// gives 35. A length of zero or less yields an empty string.
			int index = (int) (rnd.nextFloat() * SALTCHARS.length());
			salt.append(SALTCHARS.charAt(index));
		}
		return salt.toString();

	}

	@Override
	public String getVersion() {
		return gVersion;
	}

	@Override
	public Icon getIcon() {
		// The icon is cached in a static field shared by all instances. When the resource is
		// missing, null is returned and the lookup is tried again on the next call.
		if (gIcon == null) {
			URL url = this.getClass().getResource(plugin_Icon);
			if (url == null) {
				if (debug) {System.out.println("Could not find icon in jar");}
				return null;
			}
			if (debug) {System.out.println("Set icon " + url.getPath());}
			gIcon = new ImageIcon(url);
		}
		return gIcon;
	}

	@Override
	public List<String> getParameters() {
		for (String param: parameterNames) {System.out.println("Param: " + param);}
		// Returns the field itself, not a copy, so a caller that changes the list changes the
		// plugin's selection.
		return parameterNames;
	}

	@Override
	public ExportFileTypes useExportFileType() {
		// The sample is exported as CSV. generateDerivedParameterCSVFile refuses a sample whose
		// file name ends in ".fcs".
		return ExportFileTypes.CSV_CHANNEL;
	}

	@Override
	public SElement getElement() {
		// getName runs first, so saving a node that was never named still creates runID before
		// runID is written. Every later key has runID appended; with runID "K3Z9", n_neighbors is
		// stored as "n_neighborsK3Z9".
		SElement result = new SElement(getName());
		result.setString("runID", runID);
		// Each chosen parameter becomes a "P" child with a "name" attribute under one "Parameters"
		// child. With no parameters, that child is left out.
		if (!parameterNames.isEmpty()) {
			SElement elem = new SElement("Parameters");
			result.addContent(elem);
			parameterNames
					.stream()
					.map((pName) -> {
						SElement e = new SElement("P");
						e.setString("name", pName);
						return e;
					})
					.forEachOrdered((e) -> {
						elem.addContent(e);
					});
		}
		result.setString("outputFile" + runID, outputFile);
		result.setBool("debug" + runID, debug);
		result.setString("distanceMetric" + runID, distanceMetric);
		result.setString("dataFile" + runID, dataFile);
		result.setInt("n_neighbors" + runID, n_neighbors);
		result.setString("random_state" + runID, random_state);
		result.setBool("angular" + runID, angular);
		result.setDouble("min_dist" + runID, min_dist); 
		result.setInt("local_connectivity" + runID, local_connectivity);
		result.setBool("verbose" + runID, verbose);
		
		result.setBool("SG_PLOT_VIOLIN_HEATMAP" + runID, SG_PLOT_VIOLIN_HEATMAP);
		result.setBool("showOutput" + runID, showOutput);
		result.setBool("runAgain" + runID, runAgain);
		result.setBool("runFinish" + runID, runFinish);
		result.setBool("nameSet" + runID, nameSet);
		result.setString("pluginName" + runID, pluginName);
		result.setBool("runQC" + runID, runQC);
		result.setBool("runCellQC" + runID, runCellQC);
		result.setBool("runGeneQC" + runID, runGeneQC);
		result.setBool("normalizeData" + runID, normalizeData);
		result.setBool("saveRdaObject" + runID, saveRdaObject);
		result.setBool("librarySizeFilter" + runID, librarySizeFilter);
		result.setInt("tSNE_Perplexity" + runID, umap_perplexity);
		result.setInt("levelsFound" + runID, levelsFound);
		result.setString("deMethod" + runID, deMethod);
		result.setDouble("meanExpressionFilter" + runID, meanExpressionFilter);
		result.setDouble("numCellsExpressionFilter" + runID, numCellsExpressionFilter);
		result.setDouble("qValThreshold" + runID, qValThreshold);
		// Written only when a directory was chosen. On restore, a missing key leaves the field as
		// it is.
		if (selectedOutputFilePath != null) {
			result.setString("selectedOutputFile" + runID, selectedOutputFilePath);
		}

		return result;
	}

	@Override
	public void setElement(SElement element) {
		// The order matters: runID has to come first because every other key is built from it.
		// nameSet and pluginName follow so that getName keeps the restored name instead of
		// creating a new ID.
		runID = element.getString("runID", runID);
		nameSet = element.getBool("nameSet" + runID, nameSet);
		pluginName = element.getString("pluginName" + runID, pluginName);
		debug = element.getBool("debug" + runID, debug);
		SElement params = element.getChild("Parameters");
		// The parameter list is replaced only when a "Parameters" child exists; otherwise the
		// current list is kept.
		if (params != null) {
			parameterNames.clear();
			params.getChildren().forEach((elem) -> {
				parameterNames.add(elem.getString("name"));
			});
		}

		outputFile = element.getString("outputFile" + runID, outputFile);
		distanceMetric = element.getString("distanceMetric" + runID, distanceMetric);
		dataFile = element.getString("dataFile" + runID, dataFile);
		n_neighbors = element.getInt("n_neighbors" + runID, n_neighbors);
		random_state = element.getString("random_state" + runID, random_state);
		angular = element.getBool("angular" + runID, angular);
		min_dist = element.getDouble("min_dist" + runID, min_dist);
		local_connectivity = element.getInt("local_connectivity" + runID, local_connectivity);
		verbose = element.getBool("verbose" + runID, verbose);
		
		// From here on, several reads pass no fallback value. A missing key therefore yields
		// whatever the SElement getter returns without one, not the current field value.
		SG_PLOT_VIOLIN_HEATMAP = element.getBool("SG_PLOT_VIOLIN_HEATMAP" + runID);
		selectedOutputFilePath = element.getString("selectedOutputFile" + runID, selectedOutputFilePath);
		deMethod = element.getString("deMethod" + runID, deMethod);
		showOutput = element.getBool("showOutput" + runID);
		runAgain = element.getBool("runAgain" + runID);
		runFinish = element.getBool("runFinish" + runID);
		runQC = element.getBool("runQC" + runID);
		runCellQC = element.getBool("runCellQC" + runID);
		runGeneQC = element.getBool("runGeneQC" + runID);
		normalizeData = element.getBool("normalizeData" + runID);
		saveRdaObject = element.getBool("saveRdaObject" + runID);
		librarySizeFilter = element.getBool("librarySizeFilter" + runID);
		umap_perplexity = element.getInt("tSNE_Perplexity" + runID);
		levelsFound = element.getInt("levelsFound" + runID);
		meanExpressionFilter = element.getDouble("meanExpressionFilter" + runID, meanExpressionFilter);
		numCellsExpressionFilter = element.getDouble("numCellsExpressionFilter" + runID, numCellsExpressionFilter);
		qValThreshold = element.getDouble("qValThreshold" + runID, qValThreshold);

	}

	@Override
	public boolean promptForOptions(SElement fcmlQueryElement, List<String> pNames) {
		// Once a run has finished and no new run was requested, the dialog is skipped and false is
		// returned.
		if (!runAgain && runFinish) {
			if (debug) {
				System.out.println("Run again false and run finshed, true, show gene values.");
			}
			return false;
		}
		// Filter out bad parameters and display only the good ones.
		for (String params: pNames)
			if (!params.contains("UMAP") && !params.contains("tSNE") && !params.contains("FitSNE") && !params.contains("Phenograph") && !params.contains("FlowSOM")) {
				parameterNames.add(params);
			}
		// The dialog shows the elements of this list top to bottom in the order they are added.
		List<Object> guiObjects = new ArrayList<Object>();
		// Calculation method options
		String[] distFunctions = {
			"Euclidean", "Manhattan", "Chebyshev", "Minkowski", "Canberra", "Braycurtis", "Mahalanobis", "Wminkowski", "Seuclidean", 
			"Cosine", "Correlation", "Haversine", "Hamming", "Jaccard", "Dice", "Russellrao", "Kulsinski", "Rogerstanimoto", 
			"Sokalmichener", "Sokalsneath", "Yule"
		};
		JLabel distFnLabel = new JLabel("Distance Function");
		
		guiObjects.add(distFnLabel);
		// No selection is set, so the box opens on its first entry, "Euclidean", whatever metric
		// was stored before.
		FJComboBox distanceMetricComboBox = new FJComboBox(distFunctions);
		FJPanel distanceMetricPanel = new FJPanel();
		distanceMetricComboBox.setName("DistanceMetricComboBox");
		distanceMetricComboBox.setToolTipText("Metric to calculate distances");
		HBox hboxParameterCB1 = new HBox(new Component[]{Box.createHorizontalGlue(), distanceMetricComboBox, Box.createHorizontalGlue()});
		distanceMetricPanel.add(hboxParameterCB1);
		HBox hboxPanels = new HBox(new Component[]{Box.createHorizontalGlue(), distanceMetricPanel, Box.createHorizontalGlue()});
		
		guiObjects.add(hboxPanels);
		
		// A copy of the names offered, taken before the selector is built; it is used for "Select
		// all parameters".
		List<String> offeredNames = new ArrayList<String>(parameterNames);
		AgnosticParameterSelector selector = new AgnosticParameterSelector(fcmlQueryElement, parameterNames);
		// The selector adds its own rows and returns the list, which replaces guiObjects.
		guiObjects = selector.addParameterSelector(guiObjects);
		FJLabel n_neighborsLabel = new FJLabel("Nearest Neighbors: ");
		String n_neighborsLabelTooltip = "The number of neighbors to use to approximate geodesic distance.\n" +
"Larger numbers induce more global estimates of the manifold that can\n" +
"miss finer detail, while smaller values will focus on fine manifold\n" +
"structure to the detriment of the larger picture.";
		n_neighborsLabel.setToolTipText(n_neighborsLabelTooltip);		
		// Accepts whole numbers from 0 to 99 and starts with the current n_neighbors, 15 by
		// default.
		RangedIntegerTextField n_neighborsField = new RangedIntegerTextField(0, 99);
		n_neighborsField.setInt(n_neighbors);
		n_neighborsField.setToolTipText(n_neighborsLabelTooltip);
		GuiFactory.setSizes(n_neighborsField, new Dimension(50, 25));
		HBox n_neighborsBox = new HBox(new Component[]{Box.createHorizontalGlue(), n_neighborsLabel, n_neighborsField, Box.createHorizontalGlue()});
		guiObjects.add(n_neighborsBox);
		
		FJLabel minDistLabel = new FJLabel("Minimum Distance:");
		String minDistLabelTooltip = "The effective minimum distance between embedded points. Smaller values\n" +
" will result in a more clustered/clumped embedding where nearby points\n" +
" on the manifold are drawn closer together, while larger values will\n" +
" result on a more even dispersal of points. The value should be set\n" +
" relative to the ``spread`` value, which determines the scale at which\n" +
" embedded points will be spread out.";
		minDistLabel.setToolTipText(minDistLabelTooltip);
		// The lower bound of 0.000001 keeps the minimum distance above zero.
		RangedDoubleTextField minDistField = new RangedDoubleTextField(0.000001, Integer.MAX_VALUE - 1, new IntlFormatter(2));
		minDistField.setDouble(min_dist);
		minDistField.setToolTipText(minDistLabelTooltip);
		GuiFactory.setSizes(minDistField, new Dimension(50, 25));
		HBox minDistBox = new HBox(new Component[]{Box.createHorizontalGlue(), minDistLabel, minDistField, Box.createHorizontalGlue()});
		guiObjects.add(minDistBox);		
		JCheckBox selectAllParams = new JCheckBox("Select all parameters");
		selectAllParams.setSelected(false);
		selectAllParams.setToolTipText("Select all parameters without having to select below.");
		HBox selectAllParamsBox = new HBox(new Component[]{Box.createHorizontalGlue(), selectAllParams,Box.createHorizontalGlue()});
		guiObjects.add(selectAllParamsBox);
		JCheckBox changeOutputFolder = new JCheckBox("Change Output Directory");
		changeOutputFolder.setSelected(false);
		changeOutputFolder.setToolTipText("Checking will re-direct output folder, leave as default, unless you have permissions issues.");
		HBox changeOutputFolderBox = new HBox(new Component[]{Box.createHorizontalGlue(), changeOutputFolder, Box.createHorizontalGlue()});
                guiObjects.add(changeOutputFolderBox);
                
                FJLabel citationFJLabel =  new FJLabel();
                guiObjects.add(citationFJLabel);
                
                String citationText = "<html><body>";
                citationText +=  "<b> Citation </b>" + "<br>";
                citationText +=  "<b>UMAP is developed by McInnes, L, Healy, J, <br>UMAP: Uniform Manifold Approximation and Projection <br>for Dimension Reduction, ArXiv e-prints 1802.03426, 2018</b>"+ "<br>";
                citationText +=  "<b>Copyright (c) 2017, Leland McInnes\n"+ "<br>"+"All rights reserved."+"<br>";
                citationText +=  "</body></html>";                          
                citationFJLabel.setText(citationText);
                
		// A modal dialog with no parent window. It blocks until the user presses OK or Cancel or
		// closes it.
		int option = JOptionPane.showConfirmDialog(null, guiObjects.toArray(),
				"UMAP Plugin", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null);
		if (option == JOptionPane.OK_OPTION) {
			// The list is cleared and then read back from the selector. When select-all is ticked,
			// every offered name is selected first.
			parameterNames.clear();
			if (selectAllParams.isSelected()) {
				selector.selectParameters(guiObjects, offeredNames);
			}
			parameterNames = selector.getParametersFromSelector(guiObjects);
			// Setting runAgain here is what lets the next invokeAlgorithm call run.
			runAgain = true;
			
			// Stored in lowercase, so "Braycurtis" becomes "braycurtis" before it is passed as
			// --metric.
			distanceMetric = distanceMetricComboBox.getSelectedItem().toString().toLowerCase(Locale.US);
			min_dist = minDistField.getDouble();
			n_neighbors = n_neighborsField.getInt();
			
			// The options above are already stored when the directory dialog opens. Cancelling it
			// clears the chosen path and returns false, but runAgain stays true.
			if (changeOutputFolder.isSelected()) {
				List<Object> guiObjects2 = new ArrayList<Object>();				
				JFileChooserMV panel = new JFileChooserMV();				
				guiObjects2.add(panel);

				final int option1 = JOptionPane.showConfirmDialog(null, guiObjects2.toArray(),
						"Select Directory", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null);

				if (option1 == JOptionPane.OK_OPTION) {
					selectedOutputFilePath = panel.getSelection().getAbsolutePath();
					return true;
				} else if (option1 == JOptionPane.CANCEL_OPTION || option1 == JOptionPane.CLOSED_OPTION) {
					selectedOutputFilePath = null;
					JOptionPane.showMessageDialog(null,
							"Directory was not selected,"
									+ " uncheck select directory for automatic selection by SeqGeq");
					return false;
				}

			}
			return true;
		} else if (option == JOptionPane.CANCEL_OPTION || option == JOptionPane.CLOSED_OPTION) {
			return false;
		}
		return false;
		
	}
	/**
	 *
	 * @return true if the plug-in is being called by seqgeq
	 */
	public static boolean isSeqGeq() {
		// Returns false when there is no application instance or no app name, so the check is safe
		// to call outside the host.
		if (FJApplication.getInstance() == null || FJApplication.getInstance().getAppName() == null) {
			return false;
		}
		String appName = FJApplication.getInstance().getAppName().toLowerCase();
		return appName.contains("seqgeq");
	}
	/**
	 * Initialize the UMAP alg and return the result.
	 *
	 * @param fcmlQueryElement
	 * @param sampleFile
	 * @param outputFolder
	 * @return results
	 */
	@Override
	public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {
		
		// Runs only after a confirmed prompt and never again after a finished run. Either way an
		// empty result is returned.
		if (!runAgain) {
			System.out.println("Blocked run again, can only be invoked by opening plugin node.");
			return new ExternalAlgorithmResults();
		}
		if (runFinish) {
			return new ExternalAlgorithmResults();
		}
		
		// A folder chosen with "Change Output Directory" takes the script and all results.
		if (selectedOutputFilePath != null) {
			outputFolder = new File(selectedOutputFilePath);
		}
		// For runID "K3Z9" the results go to "Results_UMAP_K3Z9.csv" in the output folder.
		File umapResults = new File(outputFolder, "Results_UMAP_" + runID + ".csv");
                
		outputFile = umapResults.getAbsolutePath();
		// The order matters: dataFile first gets the sample path, then getCellIDs may point it at
		// the "Interim" copy. getArguments comes after both so that --input names the copy.
		dataFile = sampleFile.getAbsolutePath();
		List<String> cellIds = getCellIDs(sampleFile);
		List<String> args = getArguments();
		
		// Copies the bundled program into the output folder. Null comes back when the copy fails.
		File scriptFile = getUMAPScriptDriver(outputFolder);
		
		
		// On a system that is neither, or when the executable could not be copied, nothing is run.
		// The results file then does not exist, and the error branch below is taken.
		if (scriptFile != null && CMLFlowCalculator.isUNIX()) {
			executeUMAPUNIX(scriptFile, args);
		} else if (scriptFile != null && CMLFlowCalculator.isWindows()){
                  executeUMAPWindows(scriptFile, args);
		}
		// Success is judged only by whether the results file exists; the program's exit code is
		// not checked.
		if (umapResults.exists()) {
			if (!debug) {
				sampleFile.delete();
			}
			scriptFile.delete();
			ExternalAlgorithmResults results = new ExternalAlgorithmResults();
			// The flags flip before the results are merged, so a failed merge still counts as a
			// finished run.
			runFinish = true;
			runAgain = false;
			results.setWorkspaceString("UMAP completed");
			// From here umapResults is the "<results>.new.csv" copy that carries the real cell IDs
			// again. It is null if that copy could not be written.
			umapResults = replaceCellIDInFile(cellIds, umapResults);
			// When isSeqGeq is true, the CSV is handed back as it is. Otherwise it is merged into
			// per-event derived parameters.
			if(isSeqGeq()){
				results.setCSVFile(umapResults);
				runAgain = false;
                return results;
			}
			mergeCSVFile(fcmlQueryElement, results, umapResults,sampleFile, outputFolder);
			runAgain = false;
			return results;
		} else {
			JOptionPane.showMessageDialog(null, "Error in calculating UMAP contact Technical Support.");
			return new ExternalAlgorithmResults();
		}
		
	}

	/**
	 * Three steps: align the results to event numbers, hand the file to RScriptFlowCalculator with
	 * the total event count and the sample name, then make a cluster parameter from its output.
	 * Any IOException is recorded as the error message and the remaining steps are skipped.
	 */
	private void mergeCSVFile(SElement fcmlQueryElement, ExternalAlgorithmResults results, File umapResults,File sampleFile, File outputFolder){

		File restFile = null;
		try {
			restFile = generateDerivedParameterCSVFile(fcmlQueryElement, results, umapResults,
					sampleFile, getName(), outputFolder.getAbsolutePath(), 0);
		} catch (IOException e) {
			results.setErrorMessage("Error in merging UMAP results: " + e);
		}
		// Without the merged file no cluster parameter is made; the error message tells why.
		if (restFile == null) {
			return;
		}

		FJFileRef csvFile = null;
		try {
			csvFile = FJFileRefFactory.make(restFile.getAbsolutePath());
		} catch (IOException e) {
			results.setErrorMessage("Error in merging UMAP results: " + e);
			return;
		}					
		int numExport = FJPluginHelper.getNumTotalEvents(fcmlQueryElement);
		String sampleName = FJPluginHelper.getSampleName(fcmlQueryElement);
		RScriptFlowCalculator cal = new RScriptFlowCalculator();
		FJFileRef retFile = null;
		try {
			retFile = cal.generateDerivedParameterCSVFile(csvFile, numExport, sampleName,
					outputFolder.getAbsolutePath());
		} catch (IOException e) {
			results.setErrorMessage("Error in merging UMAP results: " + e);
			return;
		}	
		// Uses the local file behind the reference that the calculator returns.
		PluginHelper.createClusterParameter(results, "plugin", retFile.getLocalFile());
	}
	
	/**
	 * Writes one output row per event: each results row lands on the row given by the sample's
	 * EventNumberDP value, and rows of noVal fill the gaps. Returns null, with an error message in
	 * results where one applies, when either input file is missing, when the sample is FCS, or
	 * when the population node is not found.
	 */
	private static File generateDerivedParameterCSVFile(SElement fcmlElem,
			ExternalAlgorithmResults results,
			File inputCSVFile,
			File sampleFile,
			String pluginName,
			String tempDir,
			double noVal) throws IOException {
		
		if (!inputCSVFile.exists() || !sampleFile.exists()) {
			return null;
		}

		if (sampleFile.getName().endsWith(".fcs")) {
			results.setErrorMessage("The Population Plugin must specify CSV for the useExportType to create cluster parameters.");
			return null;
		}

		SElement externalPopNodeElement = PluginHelper.getExternalPopNodeElement(fcmlElem);
		if (externalPopNodeElement == null) {
			results.setErrorMessage("The population to add the cluster parameters to was not found.");
			return null;
		}
		int numEvents = PluginHelper.getNumTotalEvents(fcmlElem);

		BufferedReader sampleCSVFileReader = new BufferedReader(new FileReader(sampleFile));
		String sampleCSVLine = sampleCSVFileReader.readLine();

		// Stays at -1 when no header contains "EventNumberDP". Then no column matches, eventNum
		// stays 0, no padding is written inside the loop, and rows are copied one to one before
		// the final fill.
		int eventNumColumnIndex = -1;
		int colCt = 0;
		// StringTokenizer skips empty fields, so the column index counts only non-empty header
		// tokens.
		StringTokenizer tokenizer = new StringTokenizer(sampleCSVLine, ",");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.contains("EventNumberDP")) {
				eventNumColumnIndex = colCt;
			}
			++colCt;
		}

		BufferedReader pluginCSVFileReader = new BufferedReader(new FileReader(inputCSVFile));
		String pluginCSVLine = pluginCSVFileReader.readLine();

		colCt = 0;
		tokenizer = new StringTokenizer(pluginCSVLine, ",");
		// + 1 for eventNumberDP
		String noEventLine = " " + noVal + ",";
		while (tokenizer.hasMoreTokens()) {
			noEventLine += noVal + ",";
			tokenizer.nextToken();
			++colCt;
		}
		if (noEventLine.endsWith(","))
			noEventLine = noEventLine.substring(0, noEventLine.length() - 1);
		noEventLine += "\n";

		List<String> paths;
		// The last path element is dropped and the rest are joined with dots after a leading
		// space. The path [A, B, C] gives " A.B.".
		String pathString = externalPopNodeElement.getString("path");
		paths = StringUtil.stringToPath(pathString);
		paths = new ArrayList<>(paths); // make modifiable
		if (paths.size() > 1)
			paths.remove(paths.size() - 1); // make parent list

		pathString = " ";
		for (String p : paths) {
			pathString += p + ".";
		}

		String sampleName = FJPluginHelper.getSampleName(fcmlElem);

		// ".csv" and ".txt" are both four characters long, so one length serves both; "s1.csv"
		// becomes "s1".
		if (sampleName.endsWith(".fcs"))
			sampleName = sampleName.substring(0, sampleName.length() - ".fcs".length());

		if (sampleName.endsWith(".csv") || sampleName.endsWith(".txt"))
			sampleName = sampleName.substring(0, sampleName.length() - ".csv".length());

		// With the example above, the output file is named " A.B.s1.EPA.csv" and placed in
		// tempDir.
		String outFileName = pathString + sampleName + ".EPA" + ".csv";
		File outFile = new File(tempDir, outFileName);

		Writer output = new BufferedWriter(new FileWriter(outFile));
		int ct = 0;
		int eventNum = 0;

		// The header lines of both files were read above, so the loop below starts with the first
		// data row of each.
		pluginCSVLine = "EventNumberDP" + "," + pluginCSVLine;
		output.write(pluginCSVLine + "\n");
		// Stops at the end of the shorter file. Sample rows and results rows are paired by
		// position.
		while ((sampleCSVLine = sampleCSVFileReader.readLine()) != null && ((pluginCSVLine = pluginCSVFileReader.readLine()) != null)) {
			tokenizer = new StringTokenizer(sampleCSVLine, ",");

			colCt = 0;
			String line = " ";
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (colCt == eventNumColumnIndex) {
					// The value is parsed as a double and truncated, so "12.0" becomes event 12.
					eventNum = (int) ParseUtil.getDouble(token);
					line += (eventNum) + ",";
				}
				++colCt;
			}

			// A negative event number ends the pairing, and the final loop pads the rest.
			if (eventNum < 0)
				break;

			// Pads so that event k lands on output data row k, counting from 1. With ct 3 and
			// eventNum 6, two padding rows are written (ct goes 3 to 5), then the event row, and
			// ct becomes 6. Padding never goes past numEvents.
			while (ct < eventNum - 1 && ct < numEvents) {
				output.write(noEventLine);
				++ct;
			}

			line += pluginCSVLine;
			output.write(line);
			output.write("\n");

			++ct;
		}

		// now write out unspecified events

		while (ct < numEvents) {
			output.write(noEventLine);
			++ct;
		}

		pluginCSVFileReader.close();
		sampleCSVFileReader.close();
		output.close();

		return outFile;
	}
	
	
	/**
	 * Collect UMAP arguments from GUI
	 *
	 * @return
	 */
	private List<String> getArguments() {
		// Each option is one element of the form "--key=value", for example "--n_neighbors=15" and
		// "--min_dist=0.5". "-s" is added only when isSeqGeq is true, and "-v" is always last.
		List<String> args = new ArrayList<>();
		args.add("--input=" + dataFile);
		args.add("--output=" + outputFile);
		args.add("--runID=" + runID);
		args.add("--n_neighbors=" + n_neighbors);
		// Lowercased again, which also covers a metric restored from a saved element.
		args.add("--metric=" + distanceMetric.toLowerCase());
		args.add("--min_dist=" + min_dist);
		if (isSeqGeq())
			args.add("-s");
		args.add("-v");
		return args;
	}

	/**
	 * Build a command array from the program parts followed by the arguments.
	 *
	 * @param arguments
	 * @param program
	 * @return command
	 */
	private static String[] buildCommand(List<String> arguments, String... program) {
		// The program parts come first and the arguments follow. Each argument is its own array
		// element, so paths with spaces are not split. For example, (["--a"], "python", "x.py")
		// gives ["python", "x.py", "--a"].
		List<String> cmd = new ArrayList<>();
		for (String part : program) {
			cmd.add(part);
		}
		cmd.addAll(arguments);
		return cmd.toArray(new String[0]);
	}
	
	/**
	 * Get the appropriate UMAP script
	 *
	 * @param outputFolder
	 * @return scriptFile
	 */
	private File getUMAPScriptDriver(File outputFolder) {
		// Any exception from the copy is swallowed and null is returned; invokeAlgorithm checks
		// for that null.
		File scriptFile = null;
		if (CMLFlowCalculator.isUNIX()) {
			try {
					scriptFile = getUMAPScript(umapExeLocation, umapExe, outputFolder);

			} catch (Exception e) {
			}
		} else {
			try {
				scriptFile = getUMAPScript(umapScriptLocation, umapScript, outputFolder);
			} catch (Exception e) {
			}

		}
		return scriptFile;
	}
	
	/**
	 * Write the UMAP Script from the resources folder into the package folder
	 *
	 * @param resourceName
	 * @param newName
	 * @param outputFolder
	 * @return
	 * @throws Exception
	 */
	private File getUMAPScript(String resourceName, String newName, File outputFolder) throws Exception {
		// Copies the resource in 4096-byte chunks, replacing any file of the same name in
		// outputFolder. The output stream is closed before the input stream, and any failure is
		// printed and rethrown.
		InputStream stream = null;
		OutputStream resStreamOut = null;
                File outFile = null;
		try {
			stream = UMAP.class.getResourceAsStream(resourceName);
			if (stream == null) {
				throw new Exception("Jar did not contain resource");
			}
			int readBytes;
			byte[] buffer = new byte[4096];
			outFile = new File(outputFolder, newName);
			resStreamOut = new FileOutputStream(outFile);
			// read returns -1 at the end of the stream, which ends the loop.
			while ((readBytes = stream.read(buffer)) > 0) {
				resStreamOut.write(buffer, 0, readBytes);
			}

		} catch (Exception ex) {
			System.out.println("Exception at getting umap");
			throw ex;

		} finally {
			if (resStreamOut != null) {
				resStreamOut.close();
			}

			if (stream != null) {
				stream.close();
			}
		}
		if (debug) {
			System.out.println("Wrote UMAP script: " + outFile);
		}
		// The executable bit is needed because the UNIX path runs the copied file directly. The
		// boolean result of setExecutable is not checked.
		outFile.setExecutable(true);
		return outFile;
	}
        
        /**
         * Returns false only on an IOException or an interruption. invokeAlgorithm ignores the
         * result and checks for the results file instead.
         */
        private boolean executeUMAPWindows (File scriptFile, List<String> arguments){

            try {
                String[] cmd = buildCommand(arguments, scriptFile.getAbsolutePath());
                if (debug) {
                    for (int i = 0; i < cmd.length; i++) {
                        System.out.print(cmd[i] + " ");
                    }
                    System.out.println();
                    System.out.println("Initiate script");
                }
                Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                
                // The merged output is echoed only when debug is true.
                if (debug) {
                BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String s = null;
                // read the output from the command, errors included
                while ((s = stdInput.readLine()) != null) {
                    System.out.println(s);
                }
            }
                // Blocks until the program exits. The exit code is not read.
                p.waitFor();
            } catch (IOException | InterruptedException e) {
                System.err.println("Error in calculating UMAP");
                System.out.println(e);
                return false;
            } 
            
            return true;
        }
        
        
	/**
	 * Runs the copied file through a "python" command rather than executing it directly. Standard
	 * output is read to its end before the error stream is read.
	 */
	private File runUMAPUNIX(File umapFile, List<String> arguments) {
		try {			
			String[] cmd = buildCommand(arguments, "python", umapFile.getAbsolutePath());
			if (debug) {

				for (int i = 0; i < cmd.length; i++) {
					System.out.print(cmd[i] + " ");
				}
				System.out.println();
				System.out.println("Initiate script");
			}
			
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String s = null;
			// read the output from the command
			while ((s = stdInput.readLine()) != null) {
				System.out.println(s);
			}
			// read any errors from the attempted command
			while ((s = stdError.readLine()) != null) {
				System.out.println(s);
			}
			p.waitFor();
			
		} catch (IOException | InterruptedException e) {
			System.err.println("Exception raised when executing UMAP");
			System.out.println(e);
		}
		if (debug) {
			System.out.println("End Executing script");
		} else {
			// When debug is false, the copied file is removed here.
			umapFile.delete();
		}
		return new File(dataFile);
	}
	
	
	/**
	 * Execute UMAP Unix Executable
	 *
	 * @param umapFile
	 * @param arguments
	 */
	private File executeUMAPUNIX(File umapFile, List<String> arguments) {
		try {
			// Runs the copied file itself, which depends on the executable bit set in
			// getUMAPScript.
			String[] cmd = buildCommand(arguments, umapFile.getAbsolutePath());
			if (debug) {

				for (int i = 0; i < cmd.length; i++) {
					System.out.print(cmd[i] + " ");
				}
				System.out.println(" ");
				System.out.println("Start executing script");
			}
			// stderr joins stdout, so reading the one stream drains both and neither pipe fills.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			if (debug) {
				// Print Script Output
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String s = null;
				// read the output from the command, errors included
				while ((s = stdInput.readLine()) != null) {
					System.out.println(s);
				}
			}
			p.waitFor();

		} catch (IOException | InterruptedException e) {
			System.err.println("Exception when executing UMAP Unix Executable");
			System.out.println(e);
		}
		if (debug) {
			System.out.println("End Executing script");
		} else {
			umapFile.delete();
		}
		// Returns the file named by dataFile, which by now may be the "Interim" copy.
		return new File(dataFile);
	}
	
	/**
	 * Get the CellIDs and write a new dataFile with interim names
	 * in place of the CellIDs.
	 *
	 * @param dataFile
	 * @return
	 */
	private List<String> getCellIDs(File dataFile) {
		// Rows before a header whose first cell equals "CellId", ignoring case, are left alone.
		// Each later row's first cell is saved and replaced. For example, after "CellId,x", the
		// row "AAAC,1" becomes "Interim_0,1" and the list holds ["AAAC"]. Without such a header,
		// the list is empty and the copy is written unchanged.
		List<String> cellIds = new ArrayList<>();
		try {
			
			CSVReader reader = new CSVReader(new FileReader(dataFile));
			
			List<String[]> data = reader.readAll();
			reader.close();

			int count = 0;
			boolean start = false;
			for (String[] row : data) {
				// The header row itself is skipped, and it starts the replacing.
				if (row[0].equalsIgnoreCase("CellId")) {
					start = true;
					continue;
				}
				if (start) {
					cellIds.add(row[0]);
					row[0] = "Interim_" + count;
					count++;
				}

			}
			// The copy sits beside the sample as "<name>.new.csv". The field this.dataFile, not
			// the parameter, is pointed at it; if it cannot be written, the sample itself is used.
			File newDataFile = new File(dataFile.getAbsolutePath() + ".new.csv");
			if (writeCSV(data, newDataFile) != null) {
				this.dataFile = newDataFile.getAbsolutePath();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On a read error the list may be empty or partly filled, and dataFile keeps the sample
		// path.
		return cellIds;
	}
	
	/**
	 * Method to write to the csv file
	 *
	 * @param data
	 * @param csvFile
	 * @return
	 */
	private File writeCSV(List<String[]> data, File csvFile) {
		// Fields are written with no quote character and with "\n" as the line end. Returns null
		// when an IOException occurs.
		try (Writer writer = new FileWriter(csvFile);
				CSVWriter csvWriter = new CSVWriter(writer, ',', CSVWriter.NO_QUOTE_CHARACTER, '\"', "\n");) {
			csvWriter.writeAll(data);
			if (csvFile.exists()) {
				return csvFile;
			}
		} catch (IOException ex) {
		}
		return null;
	}
	
	/**
	 * Add in new list of CellIDs into the csv file
	 *
	 * @param cellIds
	 * @param replaceFile
	 * @return
	 */
	private File replaceCellIDInFile(List<String> cellIds, File replaceFile) {
		// Reads the results with the opencsv reader, puts the saved IDs back and writes the rows
		// to "<results>.new.csv". On a read error, the rows read so far, possibly none, are what
		// gets written.
		List<String[]> data = new ArrayList<>();
		try {
			au.com.bytecode.opencsv.CSVReader readerReplace = new au.com.bytecode.opencsv.CSVReader(new FileReader(replaceFile));
			data = readerReplace.readAll();
			readerReplace.close();
			data = replaceCellIDColumn(cellIds, data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		File replaceFileNew = new File(replaceFile.getAbsolutePath() + ".new.csv");
		return writeCSV(data, replaceFileNew);
	}
	
	/**
	 * Replace the new CellIDs in the first column on the data
	 *
	 * @param cellIds
	 * @param data
	 * @return
	 */
	private List<String[]> replaceCellIDColumn(List<String> cellIds, List<String[]> data) {
		// IDs are matched by position: the nth row after the "CellId" header gets the nth saved
		// ID. If the results have more rows than saved IDs, get throws IndexOutOfBoundsException.
		int count = 0;
		boolean start = false;
		for (String[] row : data) {
			if (row[0].equalsIgnoreCase("CellId")) {
				start = true;
				continue;
			}
			if (start) {
				row[0] = cellIds.get(count);
				count++;
			}
		}
		return data;
	}
	
	/**
	 * Not used. Runs the executable directly.
	 *
	 * @param umapFile
	 * @param arguments
	 * @return
	 */
	private boolean executeCMDsWindows(File umapFile, List<String> arguments) {
		// Returns false on every path, whether or not the program ran.
		System.out.println("Startup execute in Windows");
		try {
			String[] cmd = buildCommand(arguments, umapFile.getAbsolutePath());
			if (debug) {
				for (int i = 0; i < cmd.length; ++i) {
					System.out.print(cmd[i] + " ");
				}
				System.out.println(" ");
				System.out.println("Start executing script");
			}
			Process process = Runtime.getRuntime().exec(cmd);
			//clear bufferreader
			BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while (inStreamReader.readLine() != null) {
				System.out.println(inStreamReader.readLine());
			}
			//print output from Script
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			String s = null;
			// read the output from the command
			while ((s = stdInput.readLine()) != null) {
				System.out.println(s);
			}
			// read any errors from the attempted command
			while ((s = stdError.readLine()) != null) {
				System.out.println(s);
			}
			process.waitFor();
		} catch (IOException ex) {
			System.out.println("Exception when executing Executable");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (debug) {
			System.out.println("End Executing script");
		}
		return false;
	}
}
