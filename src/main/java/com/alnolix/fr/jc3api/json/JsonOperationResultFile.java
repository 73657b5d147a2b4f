/*
 * Result of a file operation that Gson maps to Files, an array of name, size and date entries, and
 * to FileAction. The nested File type holds one listing entry; getInstance sets the status first,
 * then the list and the action.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;

/** Result of a file operation: the files listed and the action done. */
public class JsonOperationResultFile extends JsonOperationResult {

	/** A file of a listing. */
	public static class File {
		@SerializedName("FileName")
		private String fileName;

		/**
		 * Stored as an int, so sizes above 2147483647 cannot be held; the unit is whatever the
		 * sender uses.
		 */
		@SerializedName("FileSize")
		private int fileSize;

		/**
		 * Kept as the raw text received; no date parsing happens here.
		 */
		@SerializedName("FileDate")
		private String fileDate;

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public int getFileSize() {
			return fileSize;
		}

		public void setFileSize(int fileSize) {
			this.fileSize = fileSize;
		}

		public String getFileDate() {
			return fileDate;
		}

		public void setFileDate(String fileDate) {
			this.fileDate = fileDate;
		}

	}

	@SerializedName("Files")
	private File[] files;

	@SerializedName("FileAction")
	private JsonEnums.FileActions fileAction;

	public File[] getFiles() {
		return files;
	}

	/**
	 * Keeps the caller's array itself, not a copy, so later changes to that array show in this
	 * result.
	 */
	public void setFiles(File[] files) {
		this.files = files;
	}

	public JsonEnums.FileActions getFileAction() {
		return fileAction;
	}

	public void setFileAction(JsonEnums.FileActions fileAction) {
		this.fileAction = fileAction;
	}

	public static JsonOperationResultFile getInstance(JsonEnums.OperationStatuses status, String statusInfo, File[] files, JsonEnums.FileActions fileAction) {
		JsonOperationResultFile operationResult = new JsonOperationResultFile();
		operationResult.setStatus(status);
		operationResult.setStatusInfo(statusInfo);
		operationResult.setFiles(files);
		operationResult.setFileAction(fileAction);
		return operationResult;
	}
}
