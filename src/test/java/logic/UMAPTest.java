/*
 * Tests the UMAP plug-in the way the example host drives it: ExampleHost builds the query element,
 * a DialogAnswerer thread fills and closes each option pane that promptForOptions shows, a CSV
 * written here stands for the host's export, and invokeAlgorithm runs on it. Each test then checks
 * the returned ExternalAlgorithmResults, the files in the output folder and the attributes saved
 * in the plug-in's element. Those attributes are keyed by the element's runID. FJApplication's
 * static instance is shared across tests and is cleared after each one.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.gui.numberfields.RangedIntegerTextField;
import com.treestar.lib.gui.swing.FJComboBox;
import com.treestar.lib.xml.SElement;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import au.com.bytecode.opencsv.CSVReader;
import host.ExampleHost;

/**
 * Drives UMAP as the host does: options dialog (answered by DialogAnswerer), export, run.
 */
public class UMAPTest {

	/**
	 * The test at the OK case expects only the first three names to be offered, so the other five
	 * stand for columns the plug-in is expected to leave out of its list.
	 */
	private static final List<String> NAMES = Arrays.asList("FSC-A", "CD3 : FITC", "CD4 : PE", "UMAP_X_AB12", "tSNE1", "FitSNE", "Phenograph", "FlowSOM");

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The SeqGeq test sets the static application instance, so it is cleared here to keep later
	 * tests on the default flavour.
	 */
	@After
	public void reset() {
		FJApplication.setInstance(null);
	}

	/**
	 * Every query names the sample "sample.csv" and the population "Lymphocytes/UMAP"; totalEvents
	 * sets how many rows the results must cover.
	 */
	private static SElement query(int totalEvents, List<String> names) {
		return ExampleHost.query("sample.csv", totalEvents, "Lymphocytes/UMAP", names);
	}

	/**
	 * The answerer has to be running before promptForOptions, because the dialogs it answers
	 * appear during that call. finish() then rethrows any failure from the answering thread, or
	 * fails if the thread is still alive after 60 s.
	 */
	private static boolean prompt(UMAP plugin, List<String> names, DialogAnswerer answerer) throws Throwable {
		plugin.getName();
		answerer.start();
		boolean accepted = plugin.promptForOptions(query(6, names), names);
		answerer.finish();
		return accepted;
	}

	/**
	 * find with a null text matches by type alone, so the first RangedIntegerTextField in the pane
	 * takes the neighbour count.
	 */
	private static Consumer<Container> options(String metric, String neighbors) {
		return dialog -> {
			DialogAnswerer.find(dialog, FJComboBox.class, "DistanceMetricComboBox").setSelectedItem(metric);
			DialogAnswerer.find(dialog, RangedIntegerTextField.class, null).setText(neighbors);
		};
	}

	/**
	 * Saved options are stored under the key plus the run id, for example "n_neighbors" followed
	 * by the value of "runID".
	 */
	private static String saved(UMAP plugin, String key) {
		SElement element = plugin.getElement();
		return element.getString(key + element.getString("runID"));
	}

	/** Events 1, 2 and 5 of a 6-event sample, as the host exports them. */
	private File exportEvents125() throws Exception {
		// The query says the sample has 6 events, but only events 1, 2 and 5 are written here, so
		// 3, 4 and 6 lie outside the population.
		File exported = new File(temp.getRoot(), "sample.csv");
		Files.write(exported.toPath(), Arrays.asList("FSC-A,CD3,EventNumberDP", "1.0,2.0,1", "1.5,2.2,2", "8.0,0.5,5"));
		return exported;
	}

	private static List<String[]> read(File file) throws Exception {
		return new CSVReader(new java.io.FileReader(file)).readAll();
	}

	@Test(timeout = 120000)
	public void okTakesTheChosenOptionsAndOffersOnlySampleParameters() throws Throwable {
		UMAP plugin = new UMAP();
		List<Object> offered = new ArrayList<>();
		// Indices 1 and 2 are "CD3 : FITC" and "CD4 : PE", which the plug-in is expected to report
		// as "CD3" and "CD4", the part before " : ". "Manhattan" is expected to be saved in lower
		// case.
		assertTrue(prompt(plugin, NAMES, new DialogAnswerer().then(options("Manhattan", "20").andThen(dialog -> {
			JList<?> list = DialogAnswerer.find(dialog, JList.class, null);
			for (int i = 0; i < list.getModel().getSize(); i++) {
				offered.add(list.getModel().getElementAt(i));
			}
			list.setSelectedIndices(new int[]{1, 2});
			DialogAnswerer.find(dialog, RangedDoubleTextField.class, null).setText("0.25");
		}), "OK")));
		assertEquals(Arrays.asList("FSC-A", "CD3 : FITC", "CD4 : PE"), offered);
		assertEquals(Arrays.asList("CD3", "CD4"), plugin.getParameters());
		assertEquals("manhattan", saved(plugin, "distanceMetric"));
		assertEquals("20", saved(plugin, "n_neighbors"));
		assertEquals("0.25", saved(plugin, "min_dist"));
		assertEquals("true", saved(plugin, "runAgain"));
	}

	@Test(timeout = 120000)
	public void cancelRefusesAndAnUnarmedRunStartsNothing() throws Throwable {
		UMAP plugin = new UMAP();
		// A refused prompt leaves the run unarmed: invokeAlgorithm gives no workspace string and
		// writes nothing to the output folder.
		assertFalse(prompt(plugin, NAMES, new DialogAnswerer().then("Cancel")));
		File output = temp.newFolder("output");
		ExternalAlgorithmResults results = plugin.invokeAlgorithm(query(6, NAMES), exportEvents125(), output);
		assertNull(results.getWorkspaceString());
		assertEquals(0, output.list().length);
	}

	@Test(timeout = 120000)
	public void selectAllTakesEveryOfferedParameter() throws Throwable {
		UMAP plugin = new UMAP();
		assertTrue(prompt(plugin, NAMES, new DialogAnswerer().then(dialog -> {
			// Selecting one row first shows that ticking the box overrides a partial selection:
			// all three offered names come back.
			DialogAnswerer.find(dialog, JList.class, null).setSelectedIndex(0);
			DialogAnswerer.find(dialog, JCheckBox.class, "Select all parameters").setSelected(true);
		}, "OK")));
		assertEquals(Arrays.asList("FSC-A", "CD3", "CD4"), plugin.getParameters());
	}

	@Test(timeout = 300000)
	public void plainRunFillsEventsOutsideThePopulationAndRunsOnce() throws Throwable {
		UMAP plugin = new UMAP();
		assertTrue(prompt(plugin, NAMES, new DialogAnswerer().then("OK")));
		File output = temp.newFolder("output");
		ExternalAlgorithmResults results = plugin.invokeAlgorithm(query(6, NAMES), exportEvents125(), output);
		assertEquals("UMAP completed", results.getWorkspaceString());
		List<String[]> rows = read(results.getClusterParameterFile());
		String id = plugin.getElement().getString("runID");
		// The result has a header plus one row per event of the sample (7 rows). Events missing
		// from the export become all-zero rows, including a zero event number. Exported events
		// keep their number and get non-zero coordinates.
		assertEquals(Arrays.asList("EventNumberDP", "UMAP_X_" + id, "UMAP_Y_" + id), Arrays.asList(rows.get(0)));
		assertEquals(7, rows.size());
		for (int event = 1; event <= 6; event++) {
			String[] row = rows.get(event);
			if (event == 3 || event == 4 || event == 6) {
				assertEquals(Arrays.asList("0.0", "0.0", "0.0"), Arrays.asList(row));
			} else {
				assertEquals(String.valueOf(event), row[0]);
				assertTrue(Double.parseDouble(row[1]) != 0 && Double.parseDouble(row[2]) != 0);
			}
		}

		// A second invoke on the same instance is expected to return no workspace string and to
		// leave no "UMAP_FJ" folder behind.
		assertFalse(new File(output, "UMAP_FJ").exists());
		assertNull(plugin.invokeAlgorithm(query(6, NAMES), exportEvents125(), output).getWorkspaceString());
		assertFalse(new File(output, "UMAP_FJ").exists());
	}

	@Test(timeout = 300000)
	public void runWithoutAPopulationNodeReportsTheError() throws Throwable {
		UMAP plugin = new UMAP();
		assertTrue(prompt(plugin, NAMES, new DialogAnswerer().then("OK")));
		SElement query = query(6, NAMES);
		// Without the population node the run is expected to report an error message and produce
		// no cluster parameter file.
		query.getChildren().remove(query.getChild("ExternalPopNode"));
		ExternalAlgorithmResults results = plugin.invokeAlgorithm(query, exportEvents125(), temp.newFolder("output"));
		assertNull(results.getClusterParameterFile());
		assertNotNull(results.getErrorMessage());
	}

	@Test(timeout = 300000)
	public void seqGeqRunGivesBackTheOriginalCellIds() throws Throwable {
		// Under "SeqGeq" the export puts CellId first and adds no EventNumberDP. The plug-in is
		// expected to drop SampleID and return the text cell ids, in order, in the results CSV.
		FJApplication.setInstance(new FJApplication("SeqGeq"));
		List<String[]> sample = new ArrayList<>();
		sample.add(new String[]{"CellId", "SampleID", "CD3E", "LYZ"});
		for (int i = 0; i < 8; i++) {
			sample.add(new String[]{"CELL" + i + "-1", "S1", String.valueOf(i % 3), String.valueOf(i % 2)});
		}
		List<String> names = Arrays.asList(sample.get(0));
		UMAP plugin = new UMAP();
		assertTrue(prompt(plugin, names, new DialogAnswerer().then("OK")));
		assertEquals(Arrays.asList("CellId", "CD3E", "LYZ"), plugin.getParameters());
		File exported = temp.newFile("sample.csv");
		ExampleHost.export(sample, plugin.getParameters(), exported, true);
		ExternalAlgorithmResults results = plugin.invokeAlgorithm(query(8, names), exported, temp.newFolder("output"));
		List<String[]> rows = read(results.getCSVFile());
		assertEquals(9, rows.size());
		assertEquals("CellId", rows.get(0)[0]);
		for (int i = 0; i < 8; i++) {
			assertEquals(sample.get(i + 1)[0], rows.get(i + 1)[0]);
		}
	}

	@Test(timeout = 300000)
	public void refusedOptionsShowTheErrorAndLeaveTheRunOpen() throws Throwable {
		UMAP plugin = new UMAP();
		// A neighbour count of 1 leads to a second dialog during invokeAlgorithm, answered with
		// "OK". That is why finish() is called only after the run, not through prompt().
		DialogAnswerer answerer = new DialogAnswerer().then(options("Euclidean", "1"), "OK").then("OK");
		plugin.getName();
		answerer.start();
		assertTrue(plugin.promptForOptions(query(6, NAMES), NAMES));
		File output = temp.newFolder("output");
		ExternalAlgorithmResults results = plugin.invokeAlgorithm(query(6, NAMES), exportEvents125(), output);
		answerer.finish();
		assertNull(results.getWorkspaceString());
		assertNull(results.getClusterParameterFile());
		assertFalse(new File(output, "Results_UMAP_" + plugin.getElement().getString("runID") + ".csv").exists());
		assertEquals("false", saved(plugin, "runFinish"));
	}

	@Test(timeout = 300000)
	public void finishedRunIsRestoredAfterAnotherInstanceTookANewRunId() throws Throwable {
		UMAP plugin = new UMAP();
		assertTrue(prompt(plugin, NAMES, new DialogAnswerer().then(options("Cosine", "5"), "OK")));
		plugin.invokeAlgorithm(query(6, NAMES), exportEvents125(), temp.newFolder("output"));
		SElement element = plugin.getElement();

		// Another instance runs getName in between, before the saved element is restored into a
		// fresh one. The restored instance must match the first instance's name, parameters and
		// options. Because "runFinish" is "true", it refuses a new prompt.
		new UMAP().getName();
		UMAP restored = new UMAP();
		restored.setElement(element);
		assertEquals(plugin.getName(), restored.getName());
		assertEquals(plugin.getParameters(), restored.getParameters());
		for (String key : new String[]{"distanceMetric", "n_neighbors", "min_dist", "runFinish"}) {
			assertEquals(key, saved(plugin, key), saved(restored, key));
		}
		assertEquals("true", saved(restored, "runFinish"));
		assertFalse(restored.promptForOptions(query(6, NAMES), NAMES));
	}

	@Test(timeout = 300000)
	public void chosenOutputDirectoryTakesTheResults() throws Throwable {
		File chosen = temp.newFolder("chosen");
		// Ticking the box makes a directory dialog follow the options pane. Cancelling it brings a
		// further dialog, answered with "OK", and the prompt returns false.
		Consumer<Container> tick = dialog -> DialogAnswerer.find(dialog, JCheckBox.class, "Change Output Directory").setSelected(true);
		assertFalse(prompt(new UMAP(), NAMES, new DialogAnswerer().then(tick, "OK").then("Cancel").then("OK")));

		UMAP plugin = new UMAP();
		assertTrue(prompt(plugin, NAMES, new DialogAnswerer().then(tick, "OK")
				.then(dialog -> DialogAnswerer.find(DialogAnswerer.find(dialog, JFileChooserMV.class, null), JTextField.class, null).setText(chosen.getPath()), "OK")));
		File output = temp.newFolder("output");
		ExternalAlgorithmResults results = plugin.invokeAlgorithm(query(6, NAMES), exportEvents125(), output);
		// The chosen folder is compared in canonical form, so the result file's parent must be
		// canonical too. Nothing may be written to the host's output folder.
		assertEquals(chosen.getCanonicalFile(), results.getClusterParameterFile().getParentFile());
		assertTrue(new File(chosen, "Results_UMAP_" + plugin.getElement().getString("runID") + ".csv").exists());
		assertEquals(0, output.list().length);
	}

	@Test(timeout = 300000)
	public void russellRaoRunsOnBinaryData() throws Throwable {
		UMAP plugin = new UMAP();
		// Russellrao is run on 0/1 data, all six events exported, so the cluster file has a header
		// plus six rows.
		assertTrue(prompt(plugin, NAMES, new DialogAnswerer().then(options("Russellrao", "2"), "OK")));
		File exported = temp.newFile("sample.csv");
		Files.write(exported.toPath(), Arrays.asList("FSC-A,CD3,CD4,EventNumberDP", "1,0,1,1", "1,1,0,2", "0,1,1,3", "1,1,1,4", "0,0,1,5", "1,0,0,6"));
		ExternalAlgorithmResults results = plugin.invokeAlgorithm(query(6, NAMES), exported, temp.newFolder("output"));
		assertEquals("UMAP completed", results.getWorkspaceString());
		assertEquals(7, read(results.getClusterParameterFile()).size());
	}
}
