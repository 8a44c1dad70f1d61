/*
 * Builds outgoing command frames and decodes incoming frames of a binary rangefinder link protocol
 * held in a byte buffer. A frame starts with the big-endian magic 0x59D9, then a type byte, a
 * one-byte packet size, a two-byte data length, a three-byte image length and a command byte;
 * received frames also carry an image-type byte, an XML data attachment, a two-byte XMODEM CRC16
 * and raw image bytes. parse is the entry point: parseSentence finds and bounds the next complete
 * frame, and parse then dispatches it to parseMeasurement or parseLrfStatus by its type and
 * command bytes. All three share the caller's idxRef as a read cursor, so each one leaves it
 * either past the bytes it consumed or on the byte to retry from.
 */
package si.telvanor.lrf.parser;

import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import si.telvanor.bytes.ByteReader;
import si.telvanor.bytes.ByteUtils;
import si.telvanor.bytes.Endianness;
import si.telvanor.bytes.Ref;
import si.telvanor.lrf.model.BadPacket;
import si.telvanor.lrf.model.Measurement;
import si.telvanor.lrf.model.Packet;
import si.telvanor.lrf.model.PacketType;
import si.telvanor.lrf.model.Status;
import si.telvanor.bt.log.ALog;
import si.telvanor.util.FileSystem;
import si.telvanor.util.Strings;
import si.telvanor.crc.CRC16CCITT;

public class LrfProtocolParser extends LrfProtocol {

	private static final String TAG = LrfProtocolParser.class.getName();

	/**
	 * Charset used both to decode the data attachment into a log string and as the XML parser's
	 * input encoding.
	 */
	private static String ENCODING = "UTF-8";

	public LrfProtocolParser() {
		super(7);
	}

	/**
	 * CMD is written as type byte 1 and REPLY as type byte 2, the same values parse later switches
	 * on.
	 */
	@SuppressWarnings("unused")
	public enum PacketDirection {
		CMD, REPLY;
	}

	/**
	 * Fills a fixed 13-byte frame that has no data attachment and no image, so both length fields
	 * stay zero. For buildStatusRequest the first eleven bytes are 59 D9 01 0B 00 00 00 00 00 20
	 * 00, followed by the CRC.
	 */
	public static byte[] buildCommand(PacketType pktType, PacketDirection d, byte cmdTxt) {
		ALog.verbose(TAG, "Thermoteknix1.getCmd:");
	        // [0-1]: Magic number.
                // [2]: Packet Type.
                // [3]: Packet size.
                // [4-5]: Data attachment size.
                // [6-8]: Image size.
                // [9]: Command type.
                // [10]: Command text.
                // [11-12]: Packet CRC16 checksum.

		byte buffer[] = new byte[13];
		buffer[0] = (byte)0x59;
		buffer[1] = (byte)0xD9;
		
                // If d is null, byte 2 stays 0, which isValidPacketType on the receive side
                // rejects.
                if (d == PacketDirection.CMD)
                        buffer[2] = 1;
                else if (d == PacketDirection.REPLY)
                        buffer[2] = 2;

		// Packet size counts every byte except the trailing CRC: 13 - 2 = 11.
		buffer[3] = (byte)(buffer.length-2);
		buffer[4] = buffer[5] = 0;
		buffer[6] = buffer[7] = buffer[8] = 0;

                // Any packet type other than MEASUREMENT or STATUS leaves the command byte at 0,
                // which is not among the codes isValidCmdType accepts.
                if (pktType == PacketType.MEASUREMENT)
                        buffer[9] = 17;
                else if (pktType == PacketType.STATUS)
		        buffer[9] = 0x20;

		buffer[10] = cmdTxt;

		// The checksum covers the header bytes before the CRC slot, using the XMODEM variant that
		// parseMeasurement also checks incoming frames with.
		byte[] cs = ByteUtils.shortToBytes(CRC16CCITT.checksum(buffer, 0, buffer.length-2, CRC16CCITT.Variant.XMODEM));
		// The two checksum bytes are written in swapped order relative to the array that
		// shortToBytes returns.
		buffer[11] = cs[1];
		buffer[12] = cs[0];
		
		return buffer;
	}
	
	public static byte[] buildStatusRequest() {
		ALog.verbose(TAG, "Thermoteknix1.getRequestStatusCmd:");
		return buildCommand(PacketType.STATUS, PacketDirection.CMD, (byte)0);
	}

	@Override
	public Packet parse(final byte[] data, final int length, final Ref<Integer> idxRef) {
		Packet packet = null;
		if (idxRef.value < length) {
			int pos, offset;
			byte packetType, cmd;

			while (true) {
				// pos is the end index of a bounded frame, or -1 when parseSentence has already
				// moved idxRef one byte past a bad header and the loop should search again.
				if ((pos = parseSentence(data, length, idxRef)) == -2) {
					ALog.errorIf(false, TAG, "Thermoteknix1.parse: Could not extract sentence.");
					return packet;
				}

				if (pos != -1) {
					// After a successful parseSentence, idxRef sits on the frame's magic, so the
					// type and command bytes are read at fixed offsets 2 and 9 from it.
					offset = idxRef.value;
					packetType = data[offset+2];
					cmd = data[offset+9];

					if (!isValidPacketType(packetType)) {
						ALog.warn(TAG, "Thermoteknix1.parse: Invalid PacketType: 0x%02x", packetType);
						// Advancing by one byte means the next call searches for a magic after
						// this one, instead of failing on the same frame again.
						idxRef.value = idxRef.value+1;
						return new BadPacket();
					}

					if (!isValidCmdType(cmd)) {
						ALog.warn(TAG, "Thermoteknix1.parse: Invalid CmdType: 0x%02x", cmd);
						idxRef.value = idxRef.value+1;
						return new BadPacket();
					}

					ALog.verbose(TAG, "Thermoteknix1.parse: Packet type: 0x%02x - %s, Command: 0x%02x - %s ",
							packetType, pktTypeToString(packetType), cmd, cmdToString(cmd));

					switch (packetType) {
					case 1:
						// Only type 1 with command 17 (CMD_SEND_TARGET) is decoded as a
						// measurement; pos is passed as the length limit, so the frame parser
						// cannot read past this frame's computed end.
						if (cmd == 17)
							packet = parseMeasurement(data, pos, idxRef);
						else {
							ALog.warn(TAG, "Thermoteknix1.parse: Don't know how to parse packet.");
							// Skip the unhandled packet so the search moves on.
							idxRef.value = idxRef.value+1;
						}
						break;
					case 2:
						// Only type 2 with command 32 (CMD_DEV_STATUS) is decoded, as a status.
						if (cmd == 32)
							packet = parseLrfStatus(data, pos, idxRef);
						else {
							ALog.warn(TAG, "Thermoteknix1.parse: Don't know how to parse response packet.");
							// Skip the unhandled packet so the search moves on.
							idxRef.value = idxRef.value+1;
						}
						break;
					default:
						ALog.verbose(TAG, "Thermoteknix1.parse: Unexpected Packet type: %d.", packetType);
					}

					// A null packet here (unhandled command or a header check failing inside a
					// sub-parser) keeps the loop going from the current idxRef.
					if (packet != null) return packet;
				}
			}
		}
		else {
			ALog.info(TAG, "Thermoteknix1.parse: Reached end of buffer.");
		}
		return packet;
	}

	// Returns the end index of the sentence, -1 to retry past an invalid header, or -2 when no full sentence is available.
	private int parseSentence(final byte[] data, final int length, final Ref<Integer> idxRef) {
		int pos = idxRef.value;

		ALog.verboseIf(false, TAG, "Thermoteknix1.parseSentence: Searching %d bytes @ %d for LRF sentence...",
				length, idxRef.value);

		if (ByteUtils.readUnsignedShort(data, pos, Endianness.BIG) != 0x59D9) {
			int j=pos+1;
			for(; j < length-1; j++) {
				if (ByteUtils.readUnsignedShort(data, j, Endianness.BIG) == 0x59D9) {
					pos = j;
					break;
				}
			}

			// The loop ran to its limit without a break, so no magic exists in the rest of the
			// buffer.
			if (j >= length-1) {
				ALog.verboseIf(false, TAG, "Thermoteknix1.parseSentence: Failed to find start of response packet.");
				return -2;
			}
		}

		int pktSize, dataLen, imgLen, end;
		// The command byte sits at pos + 9, so at least 10 bytes from the magic are needed before
		// the header fields can be read.
		if ((length-pos) < 10) {
			ALog.verboseIf(false, TAG, "Thermoteknix1.parseSentence: Incomplete sentence.");
			return -2;
		}
		else {
			pktSize = data[pos+3] & 0xFF;
			dataLen = ByteUtils.readUnsignedShort(data, pos+4, Endianness.BIG);
			imgLen = ByteUtils.readInt24(data, pos+6, Endianness.BIG);
		}

		byte pktType = data[pos+2];
		byte cmd = data[pos+9];

		if (!isValidPacketType(pktType)) {
			ALog.warn(TAG, "Thermoteknix1.parseSentence: Invalid PacketType: 0x%02x", pktType);
			idxRef.value = pos+1;
			return -1;
		}

		if (!isValidCmdType(cmd)) {
			ALog.warn(TAG, "Thermoteknix1.parseSentence: Invalid CmdType: 0x%02x", cmd);
			idxRef.value = pos+1;
			return -1;
		}
		
		// The frame spans the packet size, the 2-byte CRC, the data attachment and the image. For
		// example, pos 5, size 11, data 100 and image 0 give end 5 + 11 + 2 + 100 + 0 = 118.
		end = pos + pktSize + 2 + dataLen + imgLen;

		ALog.verboseIf(false, TAG, "Thermoteknix1.parseSentence: Start: %d, PktLen: %d, DataLen: %d, ImgLen: %d -> End: %d",
				pos, pktSize, dataLen, imgLen, end);

		// The frame is not fully buffered yet, so -2 is returned with idxRef unchanged by this
		// check.
		if (end > length) {
			ALog.verboseIf(false, TAG, "Thermoteknix1.parseSentence: Sentence incomplete. Received: %d/%d bytes.",
					length-pos, pktSize + 2 + dataLen + imgLen);
			return -2;
		}

		// The hex dump in the log is capped at 1024 bytes, and "..." is appended when the frame is
		// longer.
		int txtSize = Math.min(pktSize + 2 + dataLen + imgLen, 1024);
		ALog.verboseIf(false, TAG, "Thermoteknix1.parseSentence: Sentence: %s%s",
				Strings.toSeparatedHex(data, " ", pos, txtSize), (txtSize == pktSize + 2 + dataLen + imgLen) ? "" : "...");

		// This leaves the cursor on the magic found by the scan, dropping any leading bytes that
		// were not part of a frame.
		idxRef.value = pos;

		return end;
	}

	/**
	 * Here length is the frame end computed by parseSentence, not the buffer size. The function
	 * reads an 11-byte header, decodes the XML attachment, verifies the CRC and then copies the
	 * image, advancing idxRef through each part in turn.
	 */
	private Packet parseMeasurement(final byte[] data, final int length, final Ref<Integer> idxRef) {
		int startIdx = idxRef.value;

		if ((length - idxRef.value) < 10) {
			// Need just enough data to parse the measurement header (magic, packet type, pkt len, data len, img len, cmd).
			ALog.info(TAG, "Thermoteknix1.parseMeasurement: Incomplete sentence.");
			idxRef.value = startIdx + 1;
			return null;
		}

		// So, we've got sufficient amount of bytes, let's parse the packet. We know that packet starts with
		// magic (0x59D9), followed by packet type = 0x01 and the mandatory packet size.

		int magic, dataLen, imgLen, crc16_indicated=0;
		byte pktType, cmd, imgType;
		short pktLen;
		
		try {
			// The header reads consume exactly 11 bytes: 2 magic, 1 type, 1 size, 2 data length, 3
			// image length, 1 command and 1 image type.
			magic = ByteReader.readUnsignedShort(data, idxRef, Endianness.BIG);
			pktType = ByteReader.readByte(data, idxRef);
			pktLen = (short) ByteReader.readByte(data, idxRef);
			dataLen = ByteReader.readUnsignedShort(data, idxRef, Endianness.BIG);
			imgLen = ByteReader.readInt24(data, idxRef, Endianness.BIG);
			cmd = ByteReader.readByte(data, idxRef);
			imgType = ByteReader.readByte(data, idxRef);
		}
		catch(Exception e) {
			ALog.warn(TAG, "Thermoteknix1.parseMeasurement: Failed to parse LrfMeasurement.", e);
			return null;
		}

		// readByte yields a signed byte, so masking restores sizes above 127; for example 0xF0
		// reads as -16 and becomes 240.
		pktLen = (short) (pktLen & 0xFF);

		// After the header, the frame must still hold the data, the 2-byte CRC and the image. The
		// long cast keeps the sum from overflowing int.
		if ((long) dataLen + 2 + imgLen > length - idxRef.value) {
			ALog.warn(TAG, "Thermoteknix1.parseMeasurement: Sentence too short for Data: %d bytes, Img: %d bytes", dataLen, imgLen);
			return null;
		}

		if (magic != 0x59D9) {
			ALog.warn(TAG, "Thermoteknix1.parseMeasurement: Invalid magic: 0x%04x, Expected: 0x%04x", magic, 0x59d9);
			return null;
		}

		if (pktType != 1) {
			ALog.warn(TAG, "Thermoteknix1.parseMeasurement: Invalid Packet type: 0x%02x, Expected: 0x%02x", pktType, (byte) 1);
			return null;
		}

		if (cmd != 17) {
			ALog.warn(TAG, "Thermoteknix1.parseMeasurement: Invalid Command type: 0x%02x, Expected: 0x%02x", cmd, (byte) 17);
			return null;
		}
		
		ALog.verbose(TAG, "Thermoteknix1.parseMeasurement: Packet Size: %d, type: 0x%02x - %s, Command: 0x%02x - %s, Data: %d bytes, Img: %s - %d bytes", pktLen, pktType,
				pktTypeToString(pktType), cmd, cmdToString(cmd), dataLen, imageTypeToString(imgType), imgLen);

		Measurement measurement = new Measurement();

		// XML errors are caught below and only logged. Any fields already set stay on the
		// measurement, and processing continues with the CRC check.
		if (dataLen > 0) {
			String dataAtt;
			try {
				dataAtt = new String(data, idxRef.value, dataLen, ENCODING);
			} catch (UnsupportedEncodingException e) {
				ALog.warn(TAG, "Thermoteknix1.parseMeasurement: Unsupported Encoding: %s", ENCODING);
				dataAtt = "";
			}
			ALog.verbose(TAG, "Thermoteknix1.parseMeasurement: Data attachment: %s", dataAtt);

			// Parse data attachment.
			ByteArrayInputStream is = null;
			try {
				is = new ByteArrayInputStream(data, idxRef.value, dataLen);
				final XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(is, ENCODING);
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "TargetingInfo");
				String text;
				// This walks the direct children of TargetingInfo. Non-start events are skipped,
				// and unknown elements are consumed whole by skipElement so that nesting does not
				// confuse the loop.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String name = parser.getName();
					switch (name) {
					case "Distance":
						text = readElementText(parser, "Distance");
						if (!TextUtils.isEmpty(text)) {
							// A non-numeric value throws NumberFormatException, which ends the XML
							// loop through the catch below.
							Double estDistance = Double.valueOf(text);
							measurement.setRange(estDistance.floatValue());
						}
						break;
					case "Heading":
						text = readElementText(parser, "Heading");
						if (!TextUtils.isEmpty(text)) {
							// Heading arrives in radians; for example 1.5708 becomes about 90.0
							// degrees.
							Double azimuthRad = Double.valueOf(text);
							Double azimuthDeg = Math.toDegrees(azimuthRad);
							measurement.setAzimuth(azimuthDeg.floatValue());
						}
						break;
					case "Elevation":
						text = readElementText(parser, "Elevation");
						if (!TextUtils.isEmpty(text)) {
							Double tiltRad = Double.valueOf(text);
							Double tiltDeg = Math.toDegrees(tiltRad);
							measurement.setElevation(tiltDeg.floatValue());
						}
						break;
					case "OwnLatitude":
						text = readElementText(parser, "OwnLatitude");
						// Latitude is stored as the X position and longitude as the Y position,
						// and the same applies to the target coordinates below.
						Double yHemi = parseAngle(text, "S");
						if (yHemi != null) {
							measurement.setLrfPositionX(yHemi.floatValue());
						}
						break;
					case "OwnLongitude":
						text = readElementText(parser, "OwnLongitude");
						Double xHemi = parseAngle(text, "W");
						if (xHemi != null) {
							measurement.setLrfPositionY(xHemi.floatValue());
						}
						break;
					case "OwnAltitude":
						text = readElementText(parser, "OwnAltitude");
						if (!TextUtils.isEmpty(text)) {
							Double altitude = Double.valueOf(text);
							measurement.setLrfAltitude(altitude.floatValue());
						}
						break;
					case "TargetLatitude":
						text = readElementText(parser, "TargetLatitude");
						Double yH = parseAngle(text, "S");
						if (yH != null) {
							measurement.setTargetPositionX(yH.floatValue());
						}
						break;
					case "TargetLongitude":
						text = readElementText(parser, "TargetLongitude");
						Double xH = parseAngle(text, "W");
						if (xH != null) {
							measurement.setTargetPositionY(xH.floatValue());
						}
						break;
					case "TargetAltitude":
						text = readElementText(parser, "TargetAltitude");
						if (!TextUtils.isEmpty(text)) {
							Double altitude = Double.valueOf(text);
							measurement.setTargetAltitude(altitude.floatValue());
						}
						break;
					default:
						skipElement(parser);
						break;
					}
				}
			} catch (Exception e) {
				ALog.warn(TAG, "Thermoteknix1.parseMeasurement: Failed to parse TargetingInfo XML.", e);
			}
			finally {
				FileSystem.closeStream(is);
			}
		}

		// The cursor moves past the data attachment whether or not the XML decoded, so the CRC is
		// read from its fixed place.
		idxRef.value += dataLen;

		// The checksum is computed from the frame start over the header and the data attachment.
		// The image bytes come after the CRC and are not covered.
		int crc16_real = CRC16CCITT.checksum(data, startIdx, startIdx+pktLen+dataLen, CRC16CCITT.Variant.XMODEM);

		try {
			// If this read fails, crc16_indicated stays 0 and the comparison below reports a
			// mismatch unless the computed value is also 0.
			crc16_indicated = ByteReader.readUnsignedShort(data, idxRef, Endianness.BIG);
		}
		catch(Exception e) {
			ALog.warn(TAG, "Thermoteknix1.parseMeasurement: Failed to extract packet CEC16 checksum.", e);
		}
		
		if (crc16_real != crc16_indicated) {
			ALog.warn(TAG, "Thermoteknix1.parseMeasurement: Invalid packet checksum! Indicated: 0x%04x, Calculated: 0x%04x",
					crc16_indicated, crc16_real);
			// The image is skipped even on a bad checksum, so the cursor ends just past the frame
			// and the next parse starts clean.
			idxRef.value += imgLen;
			return new BadPacket();
		}
		
		if (imgLen > 0) {
			byte[] rawData = new byte[imgLen];
			System.arraycopy(data, idxRef.value, rawData, 0, imgLen);
			measurement.setRawData(rawData);
			
			idxRef.value += imgLen;
		}

		return measurement;
	}

	/**
	 * The last character is always taken as the hemisphere letter and the rest as radians. For
	 * example, "0.5S" gives -28.65 degrees. Returns null for null or empty text.
	 */
	private Double parseAngle(String text, String negativeHemisphere) {
		Double angle = null;
		if (!TextUtils.isEmpty(text)) {
			final int NUM = text.length();
			String hemisphere = text.substring(NUM - 1);
			Double degreesRad = Double.valueOf(text.substring(0, NUM - 1));
			Double degrees = Math.toDegrees(degreesRad);
			if (hemisphere.equals(negativeHemisphere)) {
				degrees = -degrees;
			}
			angle = degrees;
		}

		return angle;
	}

	/**
	 * require throws if the parser is not on the named start tag, or does not end on its matching
	 * end tag, which aborts the whole XML loop.
	 */
	private String readElementText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, tag);
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, tag);

		return text;
	}

	/**
	 * Tracks nesting depth so that a whole subtree is consumed. For <A><B/></A>: B's start brings
	 * depth to 2, B's end to 1, and A's end to 0, leaving the parser on A's end tag.
	 */
	private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * An empty element such as <Distance/> produces END_TAG on the first next(), so "" is returned
	 * with the parser already on the end tag. After text, nextTag moves onto the end tag.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}

		return result;
	}

	// Only validates the header; the status contents are not parsed.
	private Packet parseLrfStatus(final byte[] data, final int length, final Ref<Integer> idxRef) {
		int startIdx = idxRef.value;

		// The +1 lets a span of 9 bytes pass, one byte less than the header size that
		// parseMeasurement requires.
		if ((length - idxRef.value + 1) < 10) {
			// Need just enough data to parse the packet header (magic, packet type, pkt len, data len, img len, cmd).
			ALog.info(TAG, "Thermoteknix1.parseLrfStatus: Incomplete sentence.");
			idxRef.value = startIdx + 1;
			return null;
		}

		// So, we've got sufficient amount of bytes, let's parse the packet. We know that packet starts with
		// magic (0x59D9), followed by packet type = 0x02 and the mandatory packet size.

		int magic, dataLen, imgLen;
		byte pktType, cmd, imgType;
		short pktLen;
		
		try {
			magic = ByteReader.readUnsignedShort(data, idxRef, Endianness.BIG);
			pktType = ByteReader.readByte(data, idxRef);
			pktLen = (short) ByteReader.readByte(data, idxRef);
			dataLen = ByteReader.readUnsignedShort(data, idxRef, Endianness.BIG);
			imgLen = ByteReader.readInt24(data, idxRef, Endianness.BIG);
			cmd = ByteReader.readByte(data, idxRef);
			imgType = ByteReader.readByte(data, idxRef);
		}
		catch(Exception e) {
			ALog.warn(TAG, "Thermoteknix1.parseLrfStatus: Failed to parse LrfMeasurement.", e);
			return null;
		}

		pktLen = (short) (pktLen & 0xFF);

		if (magic != 0x59D9) {
			ALog.warn(TAG, "Thermoteknix1.parseLrfStatus: Invalid magic: 0x%04x, Expected: 0x%04x", magic, 0x59d9);
			return null;
		}

		if (pktType != 2) {
			ALog.warn(TAG, "Thermoteknix1.parseLrfStatus: Invalid Packet type: 0x%02x, Expected: 0x%02x", pktType, (byte) 2);
			return null;
		}

		if (cmd != 32) {
			ALog.warn(TAG, "Thermoteknix1.parseLrfStatus: Invalid Command type: 0x%02x, Expected: 0x%02x", cmd, (byte) 32);
			return null;
		}

		ALog.verbose(TAG, "Thermoteknix1.parseMeasurement: Packet Size: %d, type: 0x%02x - %s, Command: 0x%02x - %s, Data: %d bytes, Img: %s - %d bytes", pktLen, pktType,
				pktTypeToString(pktType), cmd, cmdToString(cmd), dataLen, imageTypeToString(imgType), imgLen);

		Status status = new Status();

		// The cursor jumps to the frame end passed in by parse, consuming the data, CRC and image
		// unread, and an empty Status is returned.
		idxRef.value = length;

		return status;
	}

	private boolean isValidPacketType(final byte pt) {
		boolean valid;
		
		switch (pt) {
		case 1:
		case 2:
			valid = true;
			break;
		default:
			valid = false;
			break;
		}
		
		return valid;
	}

	/**
	 * The accepted codes are the same 20 that cmdToString names, so a valid command never logs
	 * "UNK" there.
	 */
	private boolean isValidCmdType(final byte cmd) {
		boolean valid;
		
		switch (cmd) {
		case 1:
		case 2:
		case 16:
		case 17:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 39:
		case 40:
		case 42:
		case 48:
		case 49:
		case 50:
		case 52:
		case 64:
		case 65:
		case 80:
			valid = true;
			break;
		default:
			valid = false;
		}

		return valid;
	}

	static private String cmdToString(final byte cmd) {
		String text;
		switch (cmd) {
		case 1:
			text = "CMD_COMMS_CHECK";
			break;
		case 2:
			text = "CMD_TIMESTAMP";
			break;
		case 16:
			text = "CMD_TARGET_DETECT";
			break;
		case 17:
			text = "CMD_SEND_TARGET";
			break;
		case 32:
			text = "CMD_DEV_STATUS";
			break;
		case 33:
			text = "CMD_DEV_GET_LOC_GPS";
			break;
		case 34:
			text = "CMD_DEV_GET_COMPASS";
			break;
		case 35:
			text = "CMD_DEV_GET_LAST_DETECT";
			break;
		case 36:
			text = "CMD_DEV_TEXT_MSG";
			break;
		case 37:
			text = "CMD_DEV_GET_DEVICE_INFO";
			break;
		case 39:
			text = "CMD_DEV_GET_SVC_NFO";
			break;
		case 40:
			text = "CMD_DEV_START_BIT_TEST";
			break;
		case 42:
			text = "CMD_DEV_BUTTON_CONTROL";
			break;
		case 48:
			text = "CMD_TERM_STATUS";
			break;
		case 49:
			text = "CMD_TERM_GET_BFT";
			break;
		case 50:
			text = "CMD_TERM_GET_LOC_GPS";
			break;
		case 52:
			text = "CMD_TERM_BUTTON_ECHO";
			break;
		case 64:
			text = "CMD_DEV_REQ_VIDEO";
			break;
		case 65:
			text = "CMD_DEV_STOP_VIDEO";
			break;
		case 80:
			text = "CMD_DEV_REQ_IMAGE";
			break;
		default:
			text = "UNK";
			ALog.warn(TAG, "Thermoteknix1.cmdToString: Unknown Command type: 0x%02x", cmd);
		}

		return text;
	}

	/**
	 * Type 1 is named CMD and type 2 REPLY, matching the bytes that buildCommand writes for
	 * PacketDirection.
	 */
	static private String pktTypeToString(final byte pt) {
		String text;
		switch (pt) {
		case 1:
			text = "CMD";
			break;
		case 2:
			text = "REPLY";
			break;
		default:
			text = "UNK";
			ALog.warn(TAG, "Thermoteknix1.pktTypeToString: Unknown Packet type: 0x%02x", pt);
		}

		return text;
	}

	/**
	 * Only used for logging. Unknown values produce "UNK" and a warning but do not reject the
	 * frame.
	 */
	private String imageTypeToString(int imageType) {
		String text;
		switch (imageType) {
		case 0:
			text = "NONE";
			break;
		case 1:
			text = "GUI";
			break;
		case 2:
			text = "NTSC";
			break;
		case 3:
			text = "PAL";
			break;
		default:
			text = "UNK";
			ALog.warn(TAG, "Thermoteknix1.pktTypeToString: Unknown Packet type: 0x%02x", imageType);
		}

		return text;
	}
}
