// Stand-in for the web-app runtime (a host program, not rebuilt): an input stream that skips a leading byte-order mark.
package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class UnicodeInputStream extends InputStream {
	private final PushbackInputStream mIn;
	private boolean mChecked = false;

	/** defaultEnc is the encoding assumed without a mark; the reader decodes, this stream only drops the mark. */
	public UnicodeInputStream(InputStream in, String defaultEnc) {
		mIn = new PushbackInputStream(in, 4);
	}

	@Override
	public int read() throws IOException {
		skipBom();
		return mIn.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		skipBom();
		return mIn.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		mIn.close();
	}

	private void skipBom() throws IOException {
		if (mChecked) {
			return;
		}
		mChecked = true;
		byte[] b = new byte[4];
		int n = 0;
		int r;
		while (n < 4 && (r = mIn.read(b, n, 4 - n)) > 0) {
			n += r;
		}
		int skip = 0;
		if (n >= 4 && (b[0] == 0 && b[1] == 0 && (b[2] & 0xFF) == 0xFE && (b[3] & 0xFF) == 0xFF
				|| (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE && b[2] == 0 && b[3] == 0)) {
			skip = 4;
		} else if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
			skip = 3;
		} else if (n >= 2 && ((b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF || (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)) {
			skip = 2;
		}
		if (n > skip) {
			mIn.unread(b, skip, n - skip);
		}
	}
}
