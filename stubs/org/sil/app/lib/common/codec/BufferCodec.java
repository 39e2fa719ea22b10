/*
 * Any decoding can only change the given buffer in place, since decode returns nothing; this empty
 * body leaves every byte as it was and never reads the length.
 */
package org.sil.app.lib.common.codec;

/**
 * Stand-in for the outside asset codec library. It decodes nothing: the bytes are left as they
 * are, so only plain (not encoded) gzip assets can be read through it.
 */
public class BufferCodec {

	public static void decode(byte[] buffer, int length) {
	}
}
