/*
 * Wraps a buffered random access file with byte-order helpers for little-endian doubles, longs,
 * ints and shorts and for big-endian ints. Most helpers come in two forms: a stream form that
 * moves the shared file pointer, and an array form that only fills or reads a caller's byte array
 * at an offset. Higher-level methods build on these: 32-byte boxes made of two 16-byte points,
 * 8-byte and 40-byte index records, and 20-byte index entry data. Stream reads and writes add the
 * byte counts they request to the read and written counters. Callers seek to a record before
 * reading or writing it.
 */
package ie.quamevia.cs.dsg.hermes.gis.io;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;
import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.geometry.ShapeConstants;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads and writes little- and big-endian values through a buffered random
 * access file.
 */
public class LittleIndianFile implements ShapeConstants {

    private BufferedRandomAccessFile io;
    /**
     * Running totals of bytes requested through the reading and writing helpers; nothing in this
     * class resets them.
     */
    protected int read;
    protected int written;

    /**
     * Scratch pair reused by every readPoint() call instead of a new array, so calls on one
     * instance share it.
     */
    private float[] pt = new float[2];

    public LittleIndianFile(File file) throws FileNotFoundException, IOException {

	// The buffer size comes from the gis.source.buffer property; Integer.parseInt throws
	// NumberFormatException if it is absent or not a number.
	int bufferSize = Integer.parseInt(MobileGIS.getProperties().getProperty("gis.source.buffer"));

	io = new BufferedRandomAccessFile(file, 3, bufferSize);

    }

    public final void skipBytes(int n) throws IOException {
	io.skipBytes(n);
    }

    public final int getFilePointer() throws IOException {
	return (int) io.getFilePointer();
    }

    public void flush() throws IOException {
	io.flush();
    }

    public final void seek(final long position) throws IOException {
	io.seek(position);
    }

    public final long length() throws IOException {
	return io.getLength();
    }

    public final int read(byte[] b) throws IOException {
	this.read += b.length;
	return io.read(b);
    }

    public final void write(byte[] b) throws IOException {
	this.written += b.length;
	io.write(b);
    }

    public final Rectangle readBox() throws IOException {
	// Consumes 32 bytes from the current position and decodes them with the array form.
	byte[] tmp = new byte[32];
	read(tmp);
	return readBox(tmp, 0);
    }

    public final Rectangle readBox(byte[] data, int offset) {
	// The layout is two points of two little-endian doubles: the corner used as vertex 0 at offset
	// and the corner used as vertex 2 at offset + 16, matching writeBox.
	Rectangle box = new Rectangle(readPoint(data, offset), readPoint(data, offset + 16));
	// If any coordinate is NaN (not a number), return the empty rectangle instead
	if (Float.isNaN(box.vertexAt(0).lat) || Float.isNaN(box.vertexAt(0).lon) || Float.isNaN(box.vertexAt(2).lat) || Float.isNaN(box.vertexAt(2).lon)) {
	    return Rectangle.EMPTY;
	}
	return box;
    }

    public final Point readPoint() throws IOException {
	// Fills pt from 16 bytes; because readLEFloats swaps each pair, Point receives the second
	// stored double first, and both are narrowed to float.
	readLEFloats(pt, 2);
	return new Point(pt[0], pt[1]);
    }

    public final Point readPoint(byte[] data, int offset) {
	// Unlike readPoint(), the doubles are passed in stored order: the first at offset, the second
	// at offset + 8.
	return new Point(readLEDouble(data, offset), readLEDouble(data, offset + 8));
    }

    public IndexEntry readIndexRecord(byte[] tmpIndexEntry, int offset, int id, int dataType) {
	return new IndexEntry(id, dataType, readBEInt(tmpIndexEntry, 0), readBEInt(tmpIndexEntry, 4), null);
    }

    public IndexEntry readSpatialIndexRecord(int id, int dataType) throws IOException {
	// Java evaluates arguments left to right, so this reads 40 bytes in order: big-endian offset,
	// big-endian content length, then the 32-byte box.
	return new IndexEntry(id, dataType, readBEInt(), readBEInt(), readBox());
    }

    public final IndexEntry readIndexRecord(int id, int dataType) throws IOException {
	// Eight bytes hold a big-endian offset followed by a big-endian content length; the bounds are
	// left null.
	byte[] tmpIndexRecord = new byte[8];
	read(tmpIndexRecord);
	return readIndexRecord(tmpIndexRecord, 0, id, dataType);
    }

    public final double readLEDouble(byte[] data, int offset) {
	return Double.longBitsToDouble(readLELong(data, offset));
    }

    public final double readLEDouble() throws IOException {
	byte[] tmp = new byte[8];
	read(tmp);
	return Double.longBitsToDouble(readLELong(tmp, 0));
    }

    /**
     * read counts doubles, not bytes, and must be even because the loop handles pairs; with read =
     * 2, 16 bytes are read, dst[0] gets the double at byte 8 and dst[1] the one at byte 0.
     */
    public final float[] readLEFloats(float[] dst, int read) throws IOException {
	byte[] tmp = new byte[read * 8];
	read(tmp);
	// The bytes are already consumed at this point, so a too-small dst still advances the file
	// pointer.
	if (dst.length < read) {
	    throw new IllegalArgumentException("LIF: readLEFloats() Array argument of insufficient size.");
	}
	// Each pair of doubles is stored in swapped order
	for (int i = 0; i < read; i += 2) {
	    dst[i] = (float) Double.longBitsToDouble(readLELong(tmp, (i + 1) * 8));
	    dst[i + 1] = (float) Double.longBitsToDouble(readLELong(tmp, i * 8));
	}
	return dst;
    }

    public final long readLELong() throws IOException {
	byte[] tmp = new byte[8];
	read(tmp);
	return readLELong(tmp, 0);
    }

    public final long readLELong(byte[] data, int offset) {
	// Byte 0 is least significant, and masking with 0xFFL stops negative bytes from
	// sign-extending: 01 followed by seven 00 gives 1, and FF followed by seven 00 gives 255.
	return ((data[offset + 0] & 0xFFL) | (((data[offset + 1] & 0xFFL) << 8) | ((data[offset + 2] & 0xFFL) << 16) | ((data[offset + 3] & 0xFFL) << 24)
		| ((data[offset + 4] & 0xFFL) << 32) | ((data[offset + 5] & 0xFFL) << 40) | ((data[offset + 6] & 0xFFL) << 48) | ((data[offset + 7] & 0xFFL) << 56)));
    }

    public final int readBEInt() throws IOException {
	byte[] tmp = new byte[4];
	read(tmp);
	return readBEInt(tmp, 0);
    }

    public final int readLEInt() throws IOException {
	byte[] tmp = new byte[4];
	read(tmp);
	return readLEInt(tmp, 0);
    }

    public final int readLEInt(byte[] data, int offset) {
	// Same little-endian order over four bytes; + acts like | because the shifted bytes never
	// overlap, so 00 01 00 00 gives 256.
	return (((data[offset + 3] & 0xFF) << 24) + ((data[offset + 2] & 0xFF) << 16) + ((data[offset + 1] & 0xFF) << 8) + ((data[offset + 0] & 0xFF) << 0));

    }

    public final int readBEInt(byte[] data, int offset) {
	// Byte 0 is most significant, so 00 00 01 00 gives 256 and FF FF FF FF gives -1.
	return (((data[offset + 0] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | ((data[offset + 3] & 0xFF)));

    }

    public final short readLEShort() throws IOException {
	// Single bytes are read straight from the underlying file, so the counter is bumped by hand
	// below.
	int ch1 = io.read();
	int ch2 = io.read();
	this.read += 2;

	if (ch2 == -1) {
	    throw new EOFException();
	} else {
	    // The cast keeps the low 16 bits, so ch1 = 0x34 and ch2 = 0x12 give 0x1234, and 0xFF, 0xFF
	    // give -1.
	    return (short) ((ch2 << 8) + (ch1 << 0));
	}
    }

    public final short readLEShort(byte[] data, int offset) {
	return (short) (((data[offset + 0] & 0xFF) << 0) + ((data[offset + 1] & 0xFF) << 8));
    }

    public final String readString(int len) throws IOException {
	byte[] tmp = new byte[len];
	read(tmp);
	// trim() strips leading and trailing characters up to space, including the NUL padding that
	// writeString adds; bytes are decoded with the platform default charset.
	return new String(tmp).trim();
    }

    public final byte readByte() throws IOException {
	byte tmp = io.readByte();
	read++;
	return tmp;
    }

    public final int readUnsignedByte() throws IOException {
	read++;
	return io.readUnsignedByte();
    }

    public final void writeString(String buff, int len) throws IOException {
	// Shorter strings are padded with NUL characters and longer ones cut to len characters; the
	// bytes written equal len only when each character encodes to one byte in the default charset.
	if (buff.length() < len) {
	    write(zeroFill(buff, len).getBytes());
	} else {
	    buff = buff.substring(0, len);
	    write(buff.getBytes());
	}
    }

    private final String zeroFill(String s, int len) {
	char[] a = s.toCharArray();
	char[] b = new char[len];
	// Example: s = "ab" and len = 4 give a, b, NUL, NUL.
	for (int i = 0; i <= len - 1; i++) {
	    if (i <= a.length - 1) {
		b[i] = a[i];
	    } else {
		b[i] = 0;
	    }
	}
	return new String(b);
    }

    public final void zeroFill(int count) throws IOException {
	// A new byte array is all zeros, so this appends count zero bytes at the file pointer and
	// counts them.
	write(new byte[count]);
    }

    public final void writeByte(final int b) throws IOException {
	io.writeByte(b);
	this.written++;
    }

    public final void writeLEShort(final short v) throws IOException {
	// Bytes go straight to the underlying file, low byte first, bypassing write(byte[]), so the
	// counter is updated here.
	io.write((v >>> 0) & 0xFF);
	io.write((v >>> 8) & 0xFF);
	this.written += 2;
    }

    public final void writeLEInt(final int v) throws IOException {
	io.write((v >>> 0) & 0xFF);
	io.write((v >>> 8) & 0xFF);
	io.write((v >>> 16) & 0xFF);
	io.write((v >>> 24) & 0xFF);
	this.written += 4;
    }

    public final void writeLEInt(byte[] b, int offset, final int v) {
	// The array forms only fill b from offset and leave the file and the counters untouched; b
	// needs room for every byte written.
	b[offset++] = (byte) ((v >>> 0) & 0xFF);
	b[offset++] = (byte) ((v >>> 8) & 0xFF);
	b[offset++] = (byte) ((v >>> 16) & 0xFF);
	b[offset++] = (byte) ((v >>> 24) & 0xFF);
    }

    public final void writeBEInt(final int v) throws IOException {
	// Most significant byte first; masking each byte makes arithmetic >> act like >>>, so 256 is
	// written as 00 00 01 00.
	io.write((v >> 24) & 0xFF);
	io.write((v >> 16) & 0xFF);
	io.write((v >> 8) & 0xFF);
	io.write(v & 0xFF);
	this.written += 4;
    }

    public final void writeBEInt(byte[] b, int offset, final int v) {
	b[offset++] = (byte) ((v >> 24) & 0xFF);
	b[offset++] = (byte) ((v >> 16) & 0xFF);
	b[offset++] = (byte) ((v >> 8) & 0xFF);
	b[offset++] = (byte) (v & 0xFF);
    }

    public final void writeLEDouble(final double v) throws IOException {
	// Stores the IEEE 754 bit pattern from doubleToLongBits, so readLEDouble restores the same
	// value.
	writeLELong(Double.doubleToLongBits(v));
    }

    public final void writeLEDouble(byte[] b, int offset, final double v) {
	writeLELong(b, offset, Double.doubleToLongBits(v));
    }

    public final void writeLELong(final long v) throws IOException {
	// Low byte first; for v = 0x0102 the bytes are 02, 01, then six 00.
	io.write((int) (v >>> 0) & 0xFF);
	io.write((int) (v >>> 8) & 0xFF);
	io.write((int) (v >>> 16) & 0xFF);
	io.write((int) (v >>> 24) & 0xFF);
	io.write((int) (v >>> 32) & 0xFF);
	io.write((int) (v >>> 40) & 0xFF);
	io.write((int) (v >>> 48) & 0xFF);
	io.write((int) (v >>> 56) & 0xFF);
	this.written += 8;
    }

    public final void writeLELong(byte[] b, int offset, final long v) {
	b[offset++] = (byte) ((v >>> 0) & 0xFF);
	b[offset++] = (byte) ((v >>> 8) & 0xFF);
	b[offset++] = (byte) ((v >>> 16) & 0xFF);
	b[offset++] = (byte) ((v >>> 24) & 0xFF);
	b[offset++] = (byte) ((v >>> 32) & 0xFF);
	b[offset++] = (byte) ((v >>> 40) & 0xFF);
	b[offset++] = (byte) ((v >>> 48) & 0xFF);
	b[offset++] = (byte) ((v >>> 56) & 0xFF);
    }

    public final void writeBox(Rectangle box) throws IOException {
	// Writes the two corners readBox expects, vertex 0 then vertex 2, 16 bytes each.
	writePoint(box.vertexAt(0));
	writePoint(box.vertexAt(2));
    }

    public final void writeBox(byte[] data, int offset, Rectangle box) {
	writePoint(data, offset, box.vertexAt(0));
	writePoint(data, offset + 16, box.vertexAt(2));
    }

    public final void writePoint(Point point) throws IOException {
	// Longitude is stored before latitude, eight bytes each.
	writeLEDouble(point.getLongitude());
	writeLEDouble(point.getLatitude());
    }

    public final void writePoint(byte[] data, int offset, Point point) {
	writeLEDouble(data, offset, point.getLongitude());
	writeLEDouble(data, offset + 8, point.getLatitude());
    }

    public final void writeIndexRecord(byte[] data, int offset, IndexEntry index) {
	writeBEInt(data, 0, index.offset);
	writeBEInt(data, 4, index.contentLength);
    }

    public final void writeIndexRecord(IndexEntry index) throws IOException {
	// Records are eight bytes each after 100 bytes, and ids count from 1: id 1 lands at 100, id 3
	// at 116.
	long position = 100 + (8 * (index.id - 1));

	// Pad the file with empty records until the target position exists
	do {
	    // Eight zero bytes are appended at the end until the file reaches position; with length
	    // 100 and id 3, two appends bring it to 116, the loop stops, and the record is written at
	    // 116.
	    if (position <= length())
		break;
	    seek(length());
	    byte[] ba = new byte[8];
	    write(ba);
	} while (true);

	byte[] data = new byte[8];
	writeIndexRecord(data, 0, index);
	seek(position);
	write(data);
    }

    public final void writeIndexEntryData(IndexEntry entry) throws IOException {
	// Twenty big-endian bytes: bytes 0 to 3 stay zero, followed by offset, content length, id and
	// shape type; readIndexEntryData reads the same slots.
	byte[] data = new byte[20];
	writeBEInt(data, 4, entry.offset);
	writeBEInt(data, 8, entry.contentLength);
	writeBEInt(data, 12, entry.id);
	writeBEInt(data, 16, entry.shapeType);
	write(data);
    }

    public final IndexEntry readIndexEntryData() throws IOException {
	byte[] data = new byte[20];

	read(data);
	// The arguments follow the IndexEntry order used elsewhere in this class: id, type, offset,
	// content length and no bounds.
	return new IndexEntry(readBEInt(data, 12), readBEInt(data, 16), readBEInt(data, 4), readBEInt(data, 8), null);
    }

    public final void writeSpatialIndexRecord(IndexEntry index) throws IOException {
	// Uses the same 40-byte layout that readSpatialIndexRecord reads.
	writeBEInt(index.offset);
	writeBEInt(index.contentLength);
	writeBox(index.bounds);
	written += 8 + 32;
    }

    public void close() throws IOException {
	io.close();
    }

    @Override
    public String toString() {
	return io.toString();
    }

}
