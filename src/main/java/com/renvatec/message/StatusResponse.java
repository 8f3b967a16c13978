/*
 * A one-field message carrying an int status at tag 0. writeTo and readFrom must use the same tag,
 * and equals and describe cover only that field.
 */
package com.renvatec.message;

import com.renvatec.codec.core.ProtocolStruct;
import com.renvatec.codec.core.StructPrinter;
import com.renvatec.codec.core.StructReader;
import com.renvatec.codec.core.StructUtil;
import com.renvatec.codec.core.StructWriter;

public final class StatusResponse extends ProtocolStruct {
    public int status;

    /**
     * status starts at 0 until it is set or decoded.
     */
    public StatusResponse() {
        status = 0;

        setStatus(status);
    }

    @Override
    public void writeTo(StructWriter writer) {
        writer.writeInt(status, 0);
    }

    @Override
    public void readFrom(StructReader reader) {
        // The current value is passed with tag 0 and the flag true.
        status = reader.readInt(status, 0, true);
    }

    @Override
    public Object clone() {
        Object copy = null;
        try {
            copy = super.clone();
        } catch (CloneNotSupportedException e) {
            // If CloneNotSupportedException is thrown, the assert fails only when assertions are
            // enabled; otherwise the method returns null.
            assert (false);
        }
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        // Another type or null is never equal.
        if (!(obj instanceof StatusResponse)) {
            return false;
        }
        StatusResponse other = (StatusResponse) obj;
        // Two responses are equal exactly when their status ints match.
        return (StructUtil.intsEqual(status, other.status));
    }

    @Override
    public void describe(StringBuilder builder, int indent) {
        StructPrinter printer = new StructPrinter(builder, indent);
        printer.printInt(status, "status");
    }

    public void setStatus(int value) {
        status = value;
    }
}
