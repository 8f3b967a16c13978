/*
 * A compact login message: the six string and int fields of DeviceRequest at tags 0 to 5, plus the
 * disableStrByte flag at tag 6, and no byte array. writeTo and readFrom walk the tags in the same
 * order. equals compares all seven fields, and describe prints them under their own names.
 */
package com.renvatec.message;

import com.renvatec.codec.core.ProtocolStruct;
import com.renvatec.codec.core.StructPrinter;
import com.renvatec.codec.core.StructReader;
import com.renvatec.codec.core.StructUtil;
import com.renvatec.codec.core.StructWriter;

public final class LoginRequestLite extends ProtocolStruct {
    /**
     * Assigns the defaults and then repeats them through the setters. The setters only assign, so
     * the second pass changes nothing.
     */
    public LoginRequestLite() {
        uin = "";
        cpId = 0;
        gameId = 0;
        version = "";
        gameKey = "";
        deviceId = "";
        // disableStrByte defaults to true, while every other field defaults to empty or zero.
        disableStrByte = true;

        setUin(uin);
        setCpId(cpId);
        setGameId(gameId);
        setVersion(version);
        setGameKey(gameKey);
        setDeviceId(deviceId);
        setDisableStrByte(disableStrByte);
    }

    /**
     * These fields are declared after the constructor. They have no initializers, so the
     * constructor's assignments stand.
     */
    public String uin;
    public int cpId;
    public int gameId;
    public String version;
    public String gameKey;
    public String deviceId;
    public boolean disableStrByte;

    @Override
    public void writeTo(StructWriter writer) {
        writer.writeString(uin, 0);
        writer.writeInt(cpId, 1);
        writer.writeInt(gameId, 2);
        writer.writeString(version, 3);
        writer.writeString(gameKey, 4);
        writer.writeString(deviceId, 5);
        // Tag 6 follows deviceId. readFrom must read the flag with the same tag or the flag is
        // lost on decode.
        writer.writeBoolean(disableStrByte, 6);
    }

    @Override
    public void readFrom(StructReader reader) {
        uin = reader.readString(0, true);
        cpId = reader.readInt(cpId, 1, true);
        gameId = reader.readInt(gameId, 2, true);
        version = reader.readString(3, true);
        gameKey = reader.readString(4, true);
        deviceId = reader.readString(5, true);
        // The flag is read with false, unlike the true used for tags 0 to 5.
        disableStrByte = reader.readBoolean(disableStrByte, 6, false);
    }

    @Override
    public boolean equals(Object obj) {
        // Null or an object of another type is never equal.
        if (!(obj instanceof LoginRequestLite)) {
            return false;
        }
        LoginRequestLite other = (LoginRequestLite) obj;
        // Strings use objectsEqual, ints intsEqual and the flag booleansEqual, checked in tag
        // order.
        return (StructUtil.objectsEqual(uin, other.uin)) && (StructUtil.intsEqual(cpId, other.cpId))
            && (StructUtil.intsEqual(gameId, other.gameId)) && (StructUtil.objectsEqual(version, other.version))
            && (StructUtil.objectsEqual(gameKey, other.gameKey)) && (StructUtil.objectsEqual(deviceId, other.deviceId))
            && (StructUtil.booleansEqual(disableStrByte, other.disableStrByte));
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
        printer.printBoolean(disableStrByte, "disableStrByte");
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

    public void setDisableStrByte(boolean value) {
        disableStrByte = value;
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
}
