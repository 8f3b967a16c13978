package com.renvatec.codec.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Writes tagged fields. Each field starts with a head byte, tag << 4 | type (a tag of 15 or more
 * takes 0xF0 | type and one more byte), followed by the value: an int as four bytes big-endian,
 * a string (UTF-8) or byte array as a four-byte length and the bytes, a struct as its fields and
 * an end marker. A boolean travels as the int 0 or 1. A null value is left off the wire.
 */
public class StructWriter {
    static final int INT = 0;
    static final int STRING = 1;
    static final int BYTES = 2;
    static final int STRUCT_BEGIN = 3;
    static final int STRUCT_END = 4;
    static final Charset CHARSET = Charset.forName("UTF-8");

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private void writeHead(int type, int tag) {
        if (tag < 15) {
            out.write(tag << 4 | type);
        } else {
            out.write(0xF0 | type);
            out.write(tag);
        }
    }

    private void writeRawInt(int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    public void writeInt(int value, int tag) {
        writeHead(INT, tag);
        writeRawInt(value);
    }

    public void writeBoolean(boolean value, int tag) {
        writeInt(value ? 1 : 0, tag);
    }

    public void writeString(String value, int tag) {
        if (value != null) {
            writeBytes(value.getBytes(CHARSET), STRING, tag);
        }
    }

    public void writeBytes(byte[] value, int tag) {
        if (value != null) {
            writeBytes(value, BYTES, tag);
        }
    }

    private void writeBytes(byte[] value, int type, int tag) {
        writeHead(type, tag);
        writeRawInt(value.length);
        out.write(value, 0, value.length);
    }

    public void writeStruct(ProtocolStruct value, int tag) {
        if (value != null) {
            writeHead(STRUCT_BEGIN, tag);
            value.writeTo(this);
            writeHead(STRUCT_END, 0);
        }
    }
}
