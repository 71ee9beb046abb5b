package logic;

import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the derived-parameter CSV that the host adds to the sample.
 */
public class RScriptFlowCalculator {

	/**
	 * Copies the header and the first numExport event lines of csvFile, in order and with every
	 * field trimmed, into "<sampleName>.DerivedParameters.csv" in outputFolder.
	 *
	 * @param csvFile
	 * @param numExport
	 * @param sampleName
	 * @param outputFolder
	 * @return the written file
	 * @throws IOException
	 */
	public FJFileRef generateDerivedParameterCSVFile(FJFileRef csvFile, int numExport, String sampleName, String outputFolder) throws IOException {
		File outFile = new File(outputFolder, sampleName + ".DerivedParameters.csv");
		try (BufferedReader reader = new BufferedReader(new FileReader(csvFile.getLocalFile()));
				BufferedWriter writer = new BufferedWriter(new FileWriter(outFile))) {
			String line;
			// The header line plus numExport event lines.
			for (int ct = 0; ct <= numExport && (line = reader.readLine()) != null; ct++) {
				String[] fields = line.split(",", -1);
				for (int i = 0; i < fields.length; i++) {
					fields[i] = fields[i].trim();
				}
				writer.write(String.join(",", fields));
				writer.write("\n");
			}
		}
		return FJFileRefFactory.make(outFile.getAbsolutePath());
	}
}
