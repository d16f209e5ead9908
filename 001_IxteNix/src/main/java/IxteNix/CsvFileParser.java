/*
 * Wraps Apache Commons CSV to write and read CSV files, keeping the open writer, printer, reader
 * and parser in fields, so each Open call must be paired with its Close call on the same object.
 */
package IxteNix;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;

public class CsvFileParser {

    private static final String NEW_LINE_SEPARATOR = "\n";
    private FileWriter fileWriter = null;
    CSVPrinter csvFilePrinter = null;
    FileReader fileReader = null;
    CSVParser csvFileParser = null;

    /**
     * Opens FileName for writing, replacing any existing content, and prints FileHeader as the
     * first record. Returns true on success. A path that cannot be opened gives the user a
     * critical message, and any other error is logged; both cases return false.
     */
    public boolean OpenCsvFileWrite(String FileName, String[] FileHeader) {
        //Create the CSVFormat object with new line separator
        CSVFormat csvFileFormat = CSVFormat.DEFAULT.withRecordSeparator(NEW_LINE_SEPARATOR);
        try {
            
            //initialize FileWriter object
            fileWriter = new FileWriter(FileName);
            
            //initialize CSVPrinter object 
            csvFilePrinter = new CSVPrinter(fileWriter, csvFileFormat);
            
            //Write the CSV file header
            csvFilePrinter.printRecord((Object[]) FileHeader);
            return true;
        } catch (FileNotFoundException ex) {
            Main.setMessage(Messages.MessageType.Critical,
                    Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"),FileName));
        } catch (Exception e) {
            Main.getLogger().error("Error in OpenCsvFileWrite : " + FileName,e);
        }
        return false;

    }

    /**
     * Must follow a successful OpenCsvFileWrite, because the writer fields are null before that.
     * Both objects are flushed before either is closed.
     */
    public void CloseCsvFileWrite() {

        try {
            fileWriter.flush();
            csvFilePrinter.flush();
            fileWriter.close();
            csvFilePrinter.close();
        } catch (IOException e) {
            Main.getLogger().error("Error in CloseCsvFileWrite.",e);
        }
    }

    /**
     * Unlike the writer, errors propagate to the caller. The given names label the columns of each
     * record read through csvFileParser.
     */
    public void OpenCsvFileReader(String FileName, String[] FileHeader) throws Exception {
        //Create the CSVFormat object with the given header
        CSVFormat csvFileFormat = CSVFormat.DEFAULT.withHeader(FileHeader);
        fileReader = new FileReader(FileName);
        csvFileParser = new CSVParser(fileReader, csvFileFormat);
    }
    public void CloseCsvFileReader() {

        try {
            fileReader.close();
            csvFileParser.close();
        } catch (IOException e) {
            Main.getLogger().error("Error in CloseCsvFileReader.",e);
        }
    }
}
