/*
 * Holds one progress row of the streamDBHelper table: the url, how many bytes are complete and the
 * total length. StreamDao builds instances from query results and reads them to insert or delete
 * rows.
 */
package io.dcloud.appstream.db;

public class StreamDownloadModel {
	private int completeSize;
	private int length;
	private String url;

	public int getCompleteSize() {
		return completeSize;
	}

	public int getLength() {
		return length;
	}

	public String getUrl() {
		return url;
	}

	public void setCompleteSize(int completeSize) {
		this.completeSize = completeSize;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public StreamDownloadModel() {
	}

	public StreamDownloadModel(String url, int completeSize, int length) {
		this.url = url;
		this.completeSize = completeSize;
		this.length = length;
	}

	@Override
	public String toString() {
		// Gives e.g. "StreamDownloadModel [url=a, completeSize=10, length=100]" for url "a", 10
		// and 100.
		return "StreamDownloadModel [url=" + url + ", completeSize="
				+ completeSize + ", length=" + length + "]";
	}
	
}
