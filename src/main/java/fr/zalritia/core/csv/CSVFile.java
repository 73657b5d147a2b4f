/*
 * Reads a comma-separated file into rows and can track the longest value seen in each column; it
 * also writes a header and rows back out as comma-separated text. Reading happens inside the
 * public constructors, so getContenu and getTxtsLesPlusLongs are filled as soon as the object
 * exists. The private constructor instead takes a header and rows and does not read. Writing goes
 * through a shared StringBuilder: write appends the header, then makeLinesAndWrite appends the
 * rows in batches of BATCH_COUNT. Both writeCSV and fromSQLTable build such a writer, the first
 * after a permission request and the second from an SQLite table.
 */
package fr.zalritia.core.csv;

import android.content.Context;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CSVFile {

	private File csvFile;
	/**
	 * Rows buffered before each append to disk. With 1200 rows the file gets appends after rows
	 * 500 and 1000, then a final one for the last 200.
	 */
	private static final int BATCH_COUNT = 500;

	private List<String> txtsLePlusLong; // longest text per column
	private List<String> header;
	private List<List<String>> lines;
	private List<String[]> contenu;
	private StringBuilder stringBuilder;
	/**
	 * Set only by the reading constructor; when false, read leaves txtsLePlusLong empty.
	 */
	private boolean needTxtsMaxSize;


	public CSVFile(File file) {
		this(file, false);
	}

	public CSVFile(File file, boolean needTxtsMaxSize){
		this.csvFile = file;
		this.txtsLePlusLong = new ArrayList<>();
		this.contenu = new ArrayList<>();
		this.needTxtsMaxSize = needTxtsMaxSize;
		// An IOException while reading is printed and swallowed, so a missing file yields an
		// object with an empty contenu instead of an exception.
		try {
			read();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Set only by the private constructor. An instance built from a file returns null here,
	 * because its rows are in getContenu.
	 */
	public List<List<String>> getLines() {
		return lines;
	}

	/**
	 * Asks for read and write permissions first, and the listener hears back only through the
	 * permission callbacks. On grant, it creates the app's external folder and the named file,
	 * then writes the header followed by the rows and reports that single file. If the folder or
	 * file is not there afterwards, it reports FILE_NOT_FOUND; a refusal reports
	 * PERMISSION_REQUIRED.
	 */
	public static void writeCSV(Context context, String filename, List<String> header, List<List<String>> lines, ResultCSV listener){
		AndroidUtils.requestPermissions(context, new ActivityRequestPermissions.OnPermissionsResult() {
			@Override
			public void onPermissionsGranted() {
				File folder = FileUtils.createDir(AppFileStorage.getAppExternalFolderPath());
				final File file = FileUtils.createFile(folder.getAbsolutePath() + File.separator + filename, true);
				file.setWritable(true);
				if(folder.exists() && folder.isDirectory() && file.exists()){
					CSVFile csvFile = new CSVFile(file, header, lines);
					csvFile.write();
					List<File> files = new ArrayList<>();
					files.add(file);
					listener.onSuccess(files);
				} else {
					listener.onError(ErrorCSV.FILE_NOT_FOUND);
				}
			}

			@Override
			public void onPermissionsRefused() {
				listener.onError(ErrorCSV.PERMISSION_REQUIRED);
			}
		}, AndroidUtils.getReadAndWritePermissions());
	}

	public enum ErrorCSV {
		FILE_NOT_FOUND, PERMISSION_REQUIRED
	}

	/**
	 * Nothing is read here, so contenu and txtsLePlusLong stay null. getTxtsLesPlusLongs covers
	 * that case by returning an empty list.
	 */
	private CSVFile(File file, List<String> header, List<List<String>> lines){
		this.csvFile = file;
		this.header = header;
		this.lines = lines;
		stringBuilder = new StringBuilder();
	}

	/**
	 * Every line read, including the first, goes into contenu, so a header row ends up as
	 * contenu's first element.
	 */
	private void read() throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile)));
		String line;
		while ((line = br.readLine()) != null) {
			// The negative limit keeps trailing empty fields, so "a,b,," gives four values and rows
			// keep the header's width.
			String[] data = line.split(",", -1);
			if(needTxtsMaxSize) {
				// The first row seeds one entry per column. A later row wider than it adds
				// entries for its extra columns.
				if (txtsLePlusLong.isEmpty()) {
					txtsLePlusLong.addAll(Arrays.asList(data));
				} else {
					// Example: after the rows "ab,c" and "x,yyy,z" the entries are ab, yyy, z. "x"
					// is not longer than "ab", "yyy" replaces "c", and "z" is appended for the new
					// third column.
					for (int i = 0; i < data.length; i++) {
						try{
							if (i >= txtsLePlusLong.size()) {
								txtsLePlusLong.add(data[i]);
							} else if (data[i].length() > txtsLePlusLong.get(i).length()) {
								txtsLePlusLong.set(i, data[i]);
							}
						} catch (Exception ignored){}
					}
				}
			}
			contenu.add(data);
		}
		br.close();
	}

	/**
	 * Needs header and lines, so it suits instances from the private constructor. stringBuilder is
	 * reset here so that a second call does not repeat earlier text.
	 */
	public void write() {
		stringBuilder = new StringBuilder();
		makeHeader();
		FileUtils.putContent(csvFile, stringBuilder.toString(), true);
		makeLinesAndWrite();
	}

	private void makeHeader(){
		makeLine(header);
	}

	private void makeLinesAndWrite(){
		stringBuilder = new StringBuilder();
		int i = 0;
		for (List<String> line : lines) {
			if(i%BATCH_COUNT == 0 && i != 0) {
				FileUtils.putContent(csvFile, stringBuilder.toString(), true);
				stringBuilder = new StringBuilder();
			}
			makeLine(line);
			i++;
		}
		if(stringBuilder.length() > 0) {
			FileUtils.putContent(csvFile, stringBuilder.toString(), true);
		}
	}

	/**
	 * Joins values with commas and ends the row with a newline after the last value. A null row is
	 * skipped, and an empty row writes nothing, not even a newline.
	 */
	private void makeLine(List<String> line){
		if(line == null) return;
		for(int i = 0 ; i < line.size() ; i++){
			stringBuilder.append(line.get(i));
			stringBuilder.append(i == line.size()-1 ? '\n' : ',');
		}
		
	}

	public List<String[]> getContenu() {
		return contenu;
	}

	public List<String> getTxtsLesPlusLongs(){
		return txtsLePlusLong == null ? new ArrayList<String>() : txtsLePlusLong;
	}

	public String getName() {
		return csvFile.getName();
	}

	public static CSVFile fromSQLTable(File directory, String table) {
		if(!directory.exists() || !directory.isDirectory()) {
			Log_Dev.files.w(CSVFile.class, "fromSQLTable", "directory.exists " + directory.exists() + ", directory.isDirectory "+directory.isDirectory());
			return null;
		}
		final File file = FileUtils.createFile(directory.getAbsolutePath() + File.separator + table + ".csv", true);
		file.setWritable(true);
		if(!file.exists()) {
			Log_Dev.files.w(CSVFile.class, "fromSQLTable", "file.exists " + file.exists());
			return null;
		}
		List<String> header = new ArrayList<>();
		List<HashMap<String, Object>> schemaResult = QueryExecutor.rawSelect("pragma table_info("+table+")");
		for(HashMap<String, Object> res : schemaResult){
			try {
				// A schema row whose name cannot be read is logged and skipped, which leaves that
				// column out of the header and out of every row.
				header.add(res.get("name").toString());
			} catch (Exception e) {
				Log_Dev.files.e(CSVFile.class, "fromSQLTable", e.getMessage(), e);
			}
		}
		List<List<String>> lines = new ArrayList<>();
		List<HashMap<String, Object>> results = QueryExecutor.rawSelect("SELECT * FROM "+table);
		for(HashMap<String, Object> h : results){
			List<String> line = new ArrayList<>();
			for(String key : header){
				line.add(GetterUtil.getString(h, key));
			}
			lines.add(line);
		}
		return new CSVFile(file, header, lines);
	}

	public interface ResultCSV {
		void onSuccess(List<File> files);

		void onError(ErrorCSV error);
	}
}
