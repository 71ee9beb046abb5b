// Example host: a stand-in for the host application that loads the plug-in, not part of the plug-in's jar.
package host;

import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import au.com.bytecode.opencsv.CSVReader;
import logic.UMAP;

/**
 * Plays the host's part: builds the query element, shows the plug-in's options, exports the
 * population, runs the plug-in and prints what it hands back.
 * Arguments: a sample CSV, an output folder and optionally the application name ("SeqGeq").
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: ExampleHost <sample.csv> <output folder> [application name, default FlowJo]");
			return;
		}
		FJApplication.setInstance(new FJApplication(args.length > 2 ? args[2] : "FlowJo"));
		File sample = new File(args[0]);
		File outputFolder = new File(args[1]);
		outputFolder.mkdirs();
		List<String[]> rows = new CSVReader(new FileReader(sample)).readAll();
		List<String> names = Arrays.asList(rows.get(0));
		SElement query = query(sample.getName(), rows.size() - 1, "All Events/UMAP", names);
		try {
			run(query, names, rows, new File(outputFolder, sample.getName() + ".export.csv"), outputFolder);
		} finally {
			// The dialogs leave hidden windows behind; disposing them on the event thread lets the
			// program end.
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows()) {
					window.dispose();
				}
			});
		}
	}

	private static void run(SElement query, List<String> names, List<String[]> rows, File exported, File outputFolder) throws IOException {
		UMAP plugin = new UMAP();
		System.out.println("Name: " + plugin.getName());
		System.out.println("Version: " + plugin.getVersion());
		System.out.println("Icon found: " + (plugin.getIcon() != null));
		System.out.println("Export file type: " + plugin.useExportFileType());
		if (!plugin.promptForOptions(query, names)) {
			System.out.println("Options not accepted: nothing is run.");
			return;
		}
		export(rows, plugin.getParameters(), exported, UMAP.isSeqGeq());
		ExternalAlgorithmResults results = plugin.invokeAlgorithm(query, exported, outputFolder);
		System.out.println("Workspace string: " + results.getWorkspaceString());
		System.out.println("Error message: " + results.getErrorMessage());
		for (File file : new File[]{results.getCSVFile(), results.getClusterParameterFile()}) {
			if (file != null) {
				List<String> lines = Files.readAllLines(file.toPath());
				System.out.println("File " + file + " (" + (lines.size() - 1) + " lines after the header):");
				lines.stream().limit(6).forEach(System.out::println);
			}
		}
		UMAP restored = new UMAP();
		restored.setElement(plugin.getElement());
		System.out.println("Restored: " + restored.getName() + ", parameters " + restored.getParameters());
	}

	/**
	 * The query element that PluginHelper and FJPluginHelper read.
	 */
	public static SElement query(String sampleName, int totalEvents, String path, List<String> names) {
		SElement query = new SElement("ExternalAlgorithm");
		query.setString("sampleName", sampleName);
		query.setInt("totalEvents", totalEvents);
		SElement popNode = new SElement("ExternalPopNode");
		popNode.setString("path", path);
		query.addContent(popNode);
		SElement params = new SElement("Parameters");
		for (String name : names) {
			SElement p = new SElement("P");
			p.setString("name", name);
			params.addContent(p);
		}
		query.addContent(params);
		return query;
	}

	/**
	 * Exports every row's columns that the plug-in asks for, as numbers: a column such as
	 * "CD3 : FITC" answers to "CD3". EventNumberDP 1..n is added, or under SeqGeq CellId comes first.
	 */
	public static void export(List<String[]> rows, List<String> parameters, File file, boolean seqGeq) throws IOException {
		String[] header = rows.get(0);
		List<Integer> columns = new ArrayList<>();
		for (int i = 0; i < header.length; i++) {
			if (parameters.contains(header[i]) || parameters.contains(header[i].split(":")[0].trim())) {
				columns.add(seqGeq && header[i].equals("CellId") ? 0 : columns.size(), i);
			}
		}
		try (PrintWriter out = new PrintWriter(file)) {
			for (int r = 0; r < rows.size(); r++) {
				List<String> line = new ArrayList<>();
				for (int i : columns) {
					boolean text = r == 0 || (seqGeq && header[i].equals("CellId"));
					line.add(text ? rows.get(r)[i] : String.valueOf(Double.parseDouble(rows.get(r)[i])));
				}
				if (!seqGeq) {
					line.add(r == 0 ? "EventNumberDP" : String.valueOf(r));
				}
				out.println(String.join(",", line));
			}
		}
	}
}
