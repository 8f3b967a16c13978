package com.renvatec.codec.core;

import java.nio.ByteBuffer;

/**
 * Reads the fields that StructWriter wrote. Tags must be asked for in ascending order: fields with
 * a lower tag are stepped over. A missing field throws when it is required; otherwise the default
 * passed in comes back, or null for strings, byte arrays and structs.
 */
public class StructReader {
    private final ByteBuffer in;
    private int type;

    public StructReader(byte[] data) {
        in = ByteBuffer.wrap(data);
    }

    /**
     * Moves past the head of the field with this tag and returns true, or stops before a higher
     * tag, an end marker or the end of the data and returns false.
     */
    private boolean skipTo(int tag) {
        while (in.hasRemaining()) {
            int start = in.position();
            int head = in.get() & 0xFF;
            int fieldType = head & 0x0F;
            int fieldTag = head >> 4;
            if (fieldTag == 15) {
                fieldTag = in.get() & 0xFF;
            }
            if (fieldType == StructWriter.STRUCT_END || fieldTag > tag) {
                in.position(start);
                return false;
            }
            if (fieldTag == tag) {
                type = fieldType;
                return true;
            }
            skipField(fieldType);
        }
        return false;
    }

    private void skipField(int fieldType) {
        switch (fieldType) {
            case StructWriter.INT:
                in.position(in.position() + 4);
                break;
            case StructWriter.STRING:
            case StructWriter.BYTES:
                int length = in.getInt();
                in.position(in.position() + length);
                break;
            case StructWriter.STRUCT_BEGIN:
                skipToEnd();
                break;
            default:
                throw new IllegalStateException("unknown field type " + fieldType);
        }
    }

    /** Steps over the rest of a struct's fields and its end marker. */
    private void skipToEnd() {
        skipTo(Integer.MAX_VALUE);
        if ((in.get() & 0x0F) != StructWriter.STRUCT_END) {
            throw new IllegalStateException("struct end marker missing");
        }
    }

    private boolean find(int tag, int wanted, boolean required) {
        if (!skipTo(tag)) {
            if (required) {
                throw new IllegalStateException("required field missing, tag " + tag);
            }
            return false;
        }
        if (type != wanted) {
            throw new IllegalStateException("tag " + tag + " has type " + type + ", not " + wanted);
        }
        return true;
    }

    public int readInt(int def, int tag, boolean required) {
        return find(tag, StructWriter.INT, required) ? in.getInt() : def;
    }

    public boolean readBoolean(boolean def, int tag, boolean required) {
        return find(tag, StructWriter.INT, required) ? in.getInt() != 0 : def;
    }

    private byte[] readRaw() {
        byte[] value = new byte[in.getInt()];
        in.get(value);
        return value;
    }

    public String readString(int tag, boolean required) {
        return find(tag, StructWriter.STRING, required) ? new String(readRaw(), StructWriter.CHARSET) : null;
    }

    /** The template only names the element type; a missing optional field gives null. */
    public byte[] readBytes(byte[] template, int tag, boolean required) {
        return find(tag, StructWriter.BYTES, required) ? readRaw() : null;
    }

    /** Reads into a new instance of the template's class, which needs a public no-arg constructor. */
    public ProtocolStruct readStruct(ProtocolStruct template, int tag, boolean required) {
        if (!find(tag, StructWriter.STRUCT_BEGIN, required)) {
            return null;
        }
        ProtocolStruct value;
        try {
            value = template.getClass().getConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + template.getClass().getName(), e);
        }
        value.readFrom(this);
        skipToEnd();
        return value;
    }
}
