/*
 * A protocol message with six fields, each bound to a fixed tag from 0 to 5. writeTo and readFrom
 * must keep those tags in step. describe prints the same fields under their names, and equals
 * compares all six.
 */
package com.renvatec.message;

import com.renvatec.codec.core.ProtocolStruct;
import com.renvatec.codec.core.StructPrinter;
import com.renvatec.codec.core.StructReader;
import com.renvatec.codec.core.StructUtil;
import com.renvatec.codec.core.StructWriter;

public final class DeviceRequest extends ProtocolStruct {
    public String uin;
    public int cpId;
    public int gameId;
    public String version;
    public String gameKey;
    public String deviceId;

    /**
     * Assigns the defaults and then passes each one through its setter. The setters only assign,
     * so the second pass leaves the values unchanged.
     */
    public DeviceRequest() {
        uin = "";
        cpId = 0;
        gameId = 0;
        version = "";
        gameKey = "";
        deviceId = "";

        setUin(uin);
        setCpId(cpId);
        setGameId(gameId);
        setVersion(version);
        setGameKey(gameKey);
        setDeviceId(deviceId);
    }

    @Override
    public void writeTo(StructWriter writer) {
        // The tag numbers form the wire layout. Changing a tag here without changing readFrom to
        // match breaks decoding of this message.
        writer.writeString(uin, 0);
        writer.writeInt(cpId, 1);
        writer.writeInt(gameId, 2);
        writer.writeString(version, 3);
        writer.writeString(gameKey, 4);
        writer.writeString(deviceId, 5);
    }

    @Override
    public void readFrom(StructReader reader) {
        // Ints are read by passing their current value along with the tag. Every field here is
        // read with the flag true.
        uin = reader.readString(0, true);
        cpId = reader.readInt(cpId, 1, true);
        gameId = reader.readInt(gameId, 2, true);
        version = reader.readString(3, true);
        gameKey = reader.readString(4, true);
        deviceId = reader.readString(5, true);
    }

    @Override
    public boolean equals(Object obj) {
        // Null or another type is not equal.
        if (!(obj instanceof DeviceRequest)) {
            return false;
        }
        DeviceRequest other = (DeviceRequest) obj;
        // Strings are compared with objectsEqual and ints with intsEqual, field by field in tag
        // order.
        return (StructUtil.objectsEqual(uin, other.uin)) && (StructUtil.intsEqual(cpId, other.cpId))
            && (StructUtil.intsEqual(gameId, other.gameId)) && (StructUtil.objectsEqual(version, other.version))
            && (StructUtil.objectsEqual(gameKey, other.gameKey)) && (StructUtil.objectsEqual(deviceId, other.deviceId));
    }

    @Override
    public void describe(StringBuilder builder, int indent) {
        StructPrinter printer = new StructPrinter(builder, indent);
        printer.printString(uin, "uin");
        printer.printInt(cpId, "cpId");
        printer.printInt(gameId, "gameId");
        printer.printString(version, "version");
        printer.printString(gameKey, "gameKey");
        printer.printString(deviceId, "deviceId");
    }

    public void setUin(String value) {
        uin = value;
    }

    public void setCpId(int value) {
        cpId = value;
    }

    public void setGameId(int value) {
        gameId = value;
    }

    public void setVersion(String value) {
        version = value;
    }

    public void setGameKey(String value) {
        gameKey = value;
    }

    public void setDeviceId(String value) {
        deviceId = value;
    }

    @Override
    public Object clone() {
        Object copy = null;
        try {
            // If CloneNotSupportedException is thrown, the assert fails only when assertions are
            // enabled; otherwise the method returns null.
            copy = super.clone();
        } catch (CloneNotSupportedException e) {
            assert (false);
        }
        return copy;
    }
}
