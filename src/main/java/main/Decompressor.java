package main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

/*
 * Decompressor (also called Unpacker): inflates the zlib data the server sends -- frames with flag 1,
 * every map blob, level frames and the action catalogue.
 */
public final class Decompressor {

	public static byte[] decompress(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int result;
		do {
			inflater.setOutput(buffer);
			result = inflater.inflate(JZlib.Z_NO_FLUSH);
			if (result != JZlib.Z_OK && result != JZlib.Z_STREAM_END) {
				inflater.end();
				throw new IOException("inflate " + result);
			}
			out.write(buffer, 0, inflater.next_out_index);
		} while (result != JZlib.Z_STREAM_END);
		inflater.end();
		return out.toByteArray();
	}
}
