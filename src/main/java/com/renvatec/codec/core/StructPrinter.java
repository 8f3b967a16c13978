/*
 * Appends debug text to a caller's StringBuilder: each print method adds one line at this
 * printer's tab depth, and printStruct nests by handing the builder to the struct's describe with
 * indent + 1, then closing the brace at the outer depth.
 */
package com.renvatec.codec.core;

/** Prints a struct's fields one a line, "name: value", indented by tabs, for debugging. */
public class StructPrinter {
    private final StringBuilder builder;
    private final int indent;

    public StructPrinter(StringBuilder builder, int indent) {
        this.builder = builder;
        this.indent = indent;
    }

    private void printName(String fieldName) {
        for (int i = 0; i < indent; i++) {
            builder.append('\t');
        }
        builder.append(fieldName).append(": ");
    }

    /**
     * StringBuilder.append(Object) writes a null value as "null", which printBytes and printStruct
     * reuse for their null case.
     */
    private void print(Object value, String fieldName) {
        printName(fieldName);
        builder.append(value).append('\n');
    }

    public void printString(String value, String fieldName) {
        print(value, fieldName);
    }

    public void printInt(int value, String fieldName) {
        print(value, fieldName);
    }

    public void printBoolean(boolean value, String fieldName) {
        print(value, fieldName);
    }

    public void printBytes(byte[] value, String fieldName) {
        if (value == null) {
            print(null, fieldName);
            return;
        }
        printName(fieldName);
        // Masking to 0..255 keeps each byte at two hex digits; byte -1 prints "ff", not a
        // sign-extended value.
        for (byte b : value) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        builder.append('\n');
    }

    public void printStruct(ProtocolStruct value, String fieldName) {
        if (value == null) {
            print(null, fieldName);
            return;
        }
        printName(fieldName);
        builder.append("{\n");
        value.describe(builder, indent + 1);
        // The closing brace goes at this printer's own depth, lining up with the name line that
        // opened it.
        for (int i = 0; i < indent; i++) {
            builder.append('\t');
        }
        builder.append("}\n");
    }
}
