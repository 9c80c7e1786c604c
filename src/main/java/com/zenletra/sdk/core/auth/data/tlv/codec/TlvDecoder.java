/*
 * Parses BER-style tag-length-value bytes into TlvEncoder objects, each holding a tag and its
 * value. readNode skips 0x00/0xFF padding, then reads a one- or two-byte tag, a length in short,
 * long or indefinite form, and the value. It then skips trailing padding so that parseAll can loop
 * on the available byte count. Malformed input throws the unchecked TlvParseException.
 */
package com.zenletra.sdk.core.auth.data.tlv.codec;

import com.zenletra.sdk.tlv.exception.TlvParseException;
import com.zenletra.sdk.util.EncodingUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TlvDecoder {

    /**
     * Empty input yields an empty list; a single leftover non-padding byte makes readNode throw.
     */
    public static List<TlvEncoder> parseAll(byte[] requestAll) {
        ByteArrayInputStream tlvStream = new ByteArrayInputStream(requestAll);
        List<TlvEncoder> tlvList2 = new ArrayList<TlvEncoder>();
        while (tlvStream.available() > 0)
            tlvList2.add(readNode(tlvStream));
        return tlvList2;
    }

    /**
     * Reads only the first node; any bytes after it are ignored.
     */
    public static TlvEncoder parseOne(byte[] request) {
        ByteArrayInputStream tlvStream = new ByteArrayInputStream(request);
        TlvEncoder tlvOne;
        try{
            tlvOne = readNode(tlvStream);
        } finally {
            try {
                tlvStream.close();
            } catch (IOException e) {
                throw new TlvParseException("InputStream close Error");
            } finally {
                try {
                    tlvStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tlvOne;
    }
    public static TlvEncoder readNode(ByteArrayInputStream tlvStream) {
        int c, lengthValue;
        byte[] tlvValue;
        Integer tlvTag;

        if (tlvStream.available() < 2)
            throw new TlvParseException("Error parsing data. Available bytes < 2 . Length=" + tlvStream.available());

        // ByteArrayInputStream ignores the mark read limit, so mark(0) followed by reset re-reads
        // from this point.
        tlvStream.mark(0);

        c = tlvStream.read();
        byte b = (byte) c;
        // Marking before each read leaves the stream, after reset, at the first byte that is
        // neither 0x00 nor 0xFF.
        while (c != -1 && (b == -1 || b == 0x00)) {
            tlvStream.mark(0);
            c = tlvStream.read();
            b = (byte) c;
        }
        tlvStream.reset();

        if (tlvStream.available() < 2)
            throw new TlvParseException("Error parsing data. Available bytes < 2 . Length=" + tlvStream.available());

        byte[] tagBytes = readTagBytes(tlvStream);

        // The tag bytes are parsed as base-16 text into an int.
        tlvTag = Integer.valueOf(new String(EncodingUtil.bytesToHexAscii(tagBytes)), 16);

        tlvStream.mark(0);
        int availableBefore = tlvStream.available();

        // The length is read once only to learn how many bytes it spans; the stream is then
        // rewound and those bytes are re-read into lengthBytes, whose first byte selects the form.
        lengthValue = readLength(tlvStream);

        int availableAfter = tlvStream.available();
        tlvStream.reset();

        byte[] lengthBytes = new byte[availableBefore - availableAfter];
        if (lengthBytes.length < 1 || lengthBytes.length > 5)
            throw new TlvParseException("Number of length bytes must be from 1 to 5. Found " + lengthBytes.length);

        tlvStream.read(lengthBytes, 0, lengthBytes.length);

        // readLength returns 128 for a lone 0x80, so this branch keys off the raw byte and not
        // lengthValue.
        if (lengthBytes[0] == (byte) 0x80) { // indefinite ; Read until 0x0000 is found
            tlvStream.mark(0);

            // previousByte starts at 1 so a single leading zero does not end the scan; the loop
            // stops after two consecutive zero bytes.
            int previousByte = 1, thisByte;
            int l = 0;

            while (true) {
                l++;
                thisByte = tlvStream.read();
                if (thisByte < 0)
                    throw new TlvParseException(
                            "Error parsing data. TLV length byte indicated indefinite length, but EOS was reached before 0x0000 was found"
                                    + tlvStream.available());
                if (previousByte == 0 && thisByte == 0)
                    break;
                previousByte = thisByte;
            }

            // l counted both terminator zeros, so value AA BB 00 00 gives l=4 and a value length
            // of 2. The terminator is left unread and consumed by the trailing padding skip.
            l = l - 2;
            tlvValue = new byte[l];
            tlvStream.reset();
            tlvStream.read(tlvValue, 0, l);
        } else { // Fixed length
            if (tlvStream.available() < lengthValue)
                throw new TlvParseException("Length byte(s) indicated " + lengthValue + " value bytes, but only " + tlvStream.available()
                        + " " + (tlvStream.available() > 1 ? "are" : "is") + " available");

            tlvValue = new byte[lengthValue];
            tlvStream.read(tlvValue, 0, lengthValue);
        }
        tlvStream.mark(0);

        c = tlvStream.read();
        b = (byte) c;
        // Skipping padding after the value makes the caller's available() count only real node
        // bytes.
        while (c != -1 && (b == -1 || b == 0x00)) {
            tlvStream.mark(0);
            c = tlvStream.read();
            b = (byte) c;
        }
        tlvStream.reset();

        return new TlvEncoder(tlvTag, tlvValue);
    }

    private static byte[] readTagBytes(ByteArrayInputStream bais) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // If the low five bits are all set, exactly one more tag byte is read, so 0x9F 0x1A forms
        // a two-byte tag.
        byte firstTagByte = (byte) bais.read();
        baos.write(firstTagByte);

        if ((firstTagByte & 0x1F) == 0x1F) // high tag number form; read more
            baos.write((byte) bais.read());

        return baos.toByteArray();
    }

    private static int readLength(ByteArrayInputStream bais) {
        int digit;

        // Values 0 to 127 are short-form lengths, and 128 is returned as is to mark indefinite
        // length.
        digit = bais.read();
        if (digit < 0)
            throw new TlvParseException("Negative length: " + digit);
        if (digit <= 127 || digit == 128)
            return digit;

        // long form: the low seven bits give the number of following
        // length bytes, which hold the actual length
        int sum = 0;
        // Example: 0x82 0x01 0x2C reads two bytes, giving (0x01 << 8) | 0x2C = 300.
        int numberOfLengthBytes = 0x7F & digit;

        for (int i = 0; i < numberOfLengthBytes; i++) {
            digit = bais.read();
            if (digit < 0)
                throw new TlvParseException("EOS when reading length bytes");
            // Four length bytes beginning at 0x80 or above overflow int to a negative sum, which
            // the check below rejects.
            sum = (sum << 8) | digit;
        }
        if (sum < 0)
            throw new TlvParseException("Length out of range: " + sum);
        return sum;
    }

}
