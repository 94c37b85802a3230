/*
 * Parses a hex-text firmware file whose first line is a header and whose later lines each describe
 * one flash row. The constructor reads only the header, readHeader splits it into silicon ID,
 * revision and checksum type, and readRows reopens the file to decode every later line into an
 * OTAFlashRowModel, reporting each line number to the listener as it goes.
 */
package kitchen.a.tasteshop.bluetooth.akota;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CyacdParser {

	private final File   file;
	private final String header;
	private int          lineNumber = 0;
	private LineListener listener;
	private String       siliconId;

	public CyacdParser(String s) throws IOException {
		file = new File(s);
		header = readFirstLine(file);
	}

	public void setListener(LineListener lineListener) {
		this.listener = lineListener;
	}

	/**
	 * Example: header "12345678AB00" reverses to "00AB78563412", giving checksum type "00",
	 * revision "AB" and silicon ID "78563412", returned in the order ID, revision, checksum type.
	 */
	public String[] readHeader() {
		final String reversedHeader = reverseHexPairs(header);

		siliconId = getSiliconId(reversedHeader);
		final String siliconRev = getSiliconRev(reversedHeader);
		final String checksumType = getChecksumType(reversedHeader);

		final String[] output = new String[3];
		output[0] = siliconId;
		output[1] = siliconRev;
		output[2] = checksumType;
		return output;
	}

	/**
	 * Needs an even length, since pairs are taken from the end; "0A1B2C" becomes "2C1B0A".
	 */
	public static String reverseHexPairs(String s) {
		final StringBuilder stringBuilder = new StringBuilder();
		int i = s.length();

		while (i > 0) {
			stringBuilder.append(s.substring(i - 2, i));
			i -= 2;
		}

		return stringBuilder.toString();
	}

	/**
	 * setListener must be called first, because the listener is invoked for every line without a
	 * null check.
	 */
	public ArrayList<OTAFlashRowModel> readRows() throws IOException {
		final ArrayList<OTAFlashRowModel> output = new ArrayList<>();

		try (final BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
			String s;

			while ((s = bufferedReader.readLine()) != null) {
				lineNumber += 1;
				listener.onLineRead(lineNumber);
				final OTAFlashRowModel otaFlashRowModel = new OTAFlashRowModel();

				// The first line is the header
				if (lineNumber != 1) {

					final StringBuilder stringBuilder = new StringBuilder(s);
					// Dropping the first character puts array ID, address and length at indices
					// 0-1, 2-5 and 6-9, with data from index 10 and the checksum in the last two
					// characters.
					stringBuilder.deleteCharAt(0);

					otaFlashRowModel.arrayId = Integer.parseInt(stringBuilder.substring(0, 2), 16);
					otaFlashRowModel.address = reverseHexPairs(stringBuilder.substring(2, 6));
					otaFlashRowModel.length = Integer.parseInt(stringBuilder.substring(6, 10), 16);
					otaFlashRowModel.checksum = Integer.parseInt(stringBuilder.substring(s.length() - 3, s.length() - 1), 16);
					final String dataHexString = stringBuilder.substring(10, s.length() - 2);
					byte[] data = new byte[otaFlashRowModel.length];
					// Each data byte takes two hex characters, so l advances by two for every byte
					// d.
					for (int d = 0, l = 0; d < otaFlashRowModel.length; d++, l += 2) {
						data[d] = ((byte) Integer.parseInt(dataHexString.substring(l, l + 2), 16));
					}
					otaFlashRowModel.data = data;
					output.add(otaFlashRowModel);
				}
			}
		}

		return output;
	}

	/**
	 * Counts the header line too, so the result is one more than the number of rows readRows
	 * returns.
	 */
	public int countRows() throws IOException {
		int count = 0;

		try (final BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
			while (bufferedReader.readLine() != null) {
				count += 1;
			}
		}

		return count;
	}

	/**
	 * An empty file yields a null header.
	 */
	private String readFirstLine(File file) throws IOException {
		String line = "";
		try (final BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
			line = bufferedReader.readLine();
		}
		return line;
	}

	private String getSiliconId(String s) {
		return s.substring(4, 12);
	}

	private String getSiliconRev(String s) {
		return s.substring(2, 4);
	}

	private String getChecksumType(String s) {
		return s.substring(0, 2);
	}
}
