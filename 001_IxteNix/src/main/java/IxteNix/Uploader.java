/*
 * Keeps three in-memory queues of pending uploads (FTP, API, AWS), each mirrored to its own CSV
 * file under the current settings directory. Each queue pairs a list with its own parser: Read
 * replaces the list with the file's rows, Write rewrites the whole file from the list, and Add
 * appends one entry and then rewrites the file at once. Read, Write and Add lock on the list
 * object itself, so a Read's clear-and-refill cannot interleave with an Add on the same queue. The
 * Decreas methods reset the retry count of entries that have reached their global limit.
 */
package IxteNix;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVRecord;

public class Uploader {
	/**
	 * Each list is also the monitor that the matching Read, Write and Add methods synchronize on.
	 */
	public final ArrayList<FTPUpload> FTPUploads = new ArrayList<>();
	public final ArrayList<APIUpload> APIUploads = new ArrayList<>();
	public final ArrayList<AWSUpload> AWSUploads = new ArrayList<>();
	public Thread FTPUploaderThread, APIUploaderThread, AWSUploaderThread;
	public long APIUploaderStarted, FTPUploaderStarted, AWSUploaderStarted;
	
	public Uploader() {
		
	}
	
	/**
	 * One parser per file; it holds the open reader or printer between its Open and Close calls,
	 * so its use stays inside the FTPUploads lock.
	 */
	private final CsvFileParser FTPCsvParser = new CsvFileParser();
	public void ReadFTPCsv() {
		synchronized (FTPUploads) {
			try {
				FTPCsvParser.OpenCsvFileReader(Settings.getCurrentDir() + "FTP.csv", FTPUpload.FTP_FILE_HEADER);

				final List csvRecords = FTPCsvParser.csvFileParser.getRecords();
				// Reading FTP Csv file
				FTPUploads.clear();

				// Index 0 is skipped, so the first record is treated as the header line and not
				// loaded as an upload; a file holding only that line leaves the list empty.
				for (int i = 1; i < csvRecords.size(); i++) {
					final FTPUpload row = new FTPUpload((CSVRecord) csvRecords.get(i));
					FTPUploads.add(row);
				}

				FTPCsvParser.CloseCsvFileReader();
			} catch (FileNotFoundException | NullPointerException ex) {
				// When we have an error, we just recreate a new file.
				WriteFTPCsv();
			} catch (Exception ex) {
				// Other failures are only logged; if a row fails to convert after the clear, the
				// rows added before it stay in the list.
				Main.getLogger().error("Error in ReadFTPCsv.", ex);
			}
		}
	}

	public void WriteFTPCsv() {
		synchronized (FTPUploads) {
			try {
				// When the file cannot be opened for writing, nothing is written and nothing is
				// logged.
				if(FTPCsvParser.OpenCsvFileWrite(Settings.getCurrentDir() + "FTP.csv", FTPUpload.FTP_FILE_HEADER)) {
					for (FTPUpload row : FTPUploads) {
						// One record per queued upload, in list order, so the file always reflects
						// the whole list.
						FTPCsvParser.csvFilePrinter.printRecord(row.getArray());
					}
	
					FTPCsvParser.CloseCsvFileWrite();
				}
			} catch (Exception ex) {
				Main.getLogger().error("Error in WriteFTPCsv.", ex);
			}
		}
	}

	/**
	 * WriteFTPCsv locks FTPUploads again, which works because Java monitors are reentrant; the new
	 * entry is persisted before the lock is released.
	 */
	public void AddNewFTPFile(String filename, String rduid, long companyid, String directory) {
		synchronized (FTPUploads) {
			final FTPUpload ftpfile = new FTPUpload(filename, rduid, companyid, directory);
			FTPUploads.add(ftpfile);
			WriteFTPCsv();
		}
	}

	/**
	 * Any entry at or above Globals.FTPRetryCount is set back to 18; with a limit of 20, a count
	 * of 23 becomes 18, two below the limit. The change stays in memory until WriteFTPCsv runs.
	 */
	public void DecreasFTPRetryCount() {
		if (this.FTPUploads != null && this.FTPUploads.size() > 0)
			for (int i = this.FTPUploads.size() - 1; i >= 0; i--) {
				final FTPUpload row = this.FTPUploads.get(i);
				if (row.getRetryCount() >= Globals.FTPRetryCount) {
					this.FTPUploads.get(i).setRetryCount(18);
					Main.getLogger()
							.info("Decreased ftp row :" + i + " file: " + row.getFilename() + " to "
									+ this.FTPUploads.get(i).getRetryCount());
				}
			}
	}

	private final CsvFileParser APICsvParser = new CsvFileParser();
	/**
	 * Same read flow as ReadFTPCsv, against API.csv and APIUploads.
	 */
	public void ReadAPICsv() {
		synchronized (APIUploads) {
			try {
				APICsvParser.OpenCsvFileReader(Settings.getCurrentDir() + "API.csv", APIUpload.API_FILE_HEADER);

				final List<CSVRecord> csvRecords = APICsvParser.csvFileParser.getRecords();
				// Reading API Csv file
				APIUploads.clear();

				for (int i = 1; i < csvRecords.size(); i++) {
					final APIUpload row = new APIUpload((csvRecords.get(i)));
					APIUploads.add(row);
				}

				APICsvParser.CloseCsvFileReader();
			} catch (FileNotFoundException | NullPointerException ex) {
				// When we have an error, we just recreate a new file.
				WriteAPICsv();
			} catch (Exception ex) {
				Main.getLogger().error("Error in ReadAPICsv.", ex);
			}
		}
	}

	public void WriteAPICsv() {
		synchronized (APIUploads) {
			try {
				if(APICsvParser.OpenCsvFileWrite(Settings.getCurrentDir() + "API.csv", APIUpload.API_FILE_HEADER)) {
					for (APIUpload row : APIUploads) {
						APICsvParser.csvFilePrinter.printRecord(row.getArray());
					}
	
					APICsvParser.CloseCsvFileWrite();
				}
			} catch (Exception ex) {
				Main.getLogger().error("Error in ReadAPICsv.", ex);
			}
		}
	}

	/**
	 * The entry is written to API.csv before the lock is released.
	 */
	public void AddNewAPIFile(String filename, String rduid, long companyid) {
		synchronized (APIUploads) {
			final APIUpload apifile = new APIUpload(filename, rduid, companyid);
			APIUploads.add(apifile);
			WriteAPICsv();
		}
	}
	
	/**
	 * With a limit of 20, an entry at 20 or more drops to 18; the file is only updated by a later
	 * WriteAPICsv.
	 */
	public void DecreasAPIRetryCount() {
		if (this.APIUploads != null && this.APIUploads.size() > 0)
			for (int i = this.APIUploads.size() - 1; i >= 0; i--) {
				final APIUpload row = this.APIUploads.get(i);
				if (row.getRetryCount() >= Globals.APIRetryCount) {
					this.APIUploads.get(i).setRetryCount(18);
					Main.getLogger()
							.info("Decreased api row :" + i + " file: " + row.getFilename() + " to "
									+ this.APIUploads.get(i).getRetryCount());
				}
			}
	}

	private final CsvFileParser AWSCsvParser = new CsvFileParser();

	/**
	 * Same read flow as ReadFTPCsv, against AWS.csv and AWSUploads.
	 */
	public void ReadAWSCsv() {
		synchronized (AWSUploads) {
			try {
				AWSCsvParser.OpenCsvFileReader(Settings.getCurrentDir() + "AWS.csv", AWSUpload.AWS_FILE_HEADER);

				final List<CSVRecord> csvRecords = AWSCsvParser.csvFileParser.getRecords();
				// Reading AWS Csv file
				AWSUploads.clear();

				for (int i = 1; i < csvRecords.size(); i++) {
					final AWSUpload row = new AWSUpload((csvRecords.get(i)));
					AWSUploads.add(row);
				}

				AWSCsvParser.CloseCsvFileReader();
			} catch (FileNotFoundException | NullPointerException ex) {
				// When we have an error, we just recreate a new file.
				WriteAWSCsv();
			} catch (Exception ex) {
				Main.getLogger().error("Error in ReadAWSCsv.", ex);
			}
		}
	}

	public void WriteAWSCsv() {
		synchronized (AWSUploads) {
			try {
				if(AWSCsvParser.OpenCsvFileWrite(Settings.getCurrentDir() + "AWS.csv", AWSUpload.AWS_FILE_HEADER)) {
					for (AWSUpload row : AWSUploads) {
						AWSCsvParser.csvFilePrinter.printRecord(row.getArray());
					}
	
					AWSCsvParser.CloseCsvFileWrite();
				}
			} catch (Exception ex) {
				Main.getLogger().error("Error in ReadAWSCsv.", ex);
			}
		}
	}

	/**
	 * The entry is written to AWS.csv before the lock is released.
	 */
	public void AddNewAWSFile(String filename, String rduid, long companyid, String directory) {
		synchronized (AWSUploads) {
			final AWSUpload AWSfile = new AWSUpload(filename, rduid, companyid, directory);
			AWSUploads.add(AWSfile);
			WriteAWSCsv();
		}
	}
	
	/**
	 * Entries at or above Globals.AWSRetryCount are set to 18 in memory only; WriteAWSCsv must run
	 * to persist them.
	 */
	public void DecreasAWSRetryCount() {
		if (this.AWSUploads != null && this.AWSUploads.size() > 0)
			for (int i = this.AWSUploads.size() - 1; i >= 0; i--) {
				final AWSUpload row = this.AWSUploads.get(i);
				if (row.getRetryCount() >= Globals.AWSRetryCount) {
					this.AWSUploads.get(i).setRetryCount(18);
					Main.getLogger()
							.info("Decreased AWS row :" + i + " file: " + row.getFilename() + " to "
									+ this.AWSUploads.get(i).getRetryCount());
				}
			}
	}
}
