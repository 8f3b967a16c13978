/*
 * A login message with eight tagged fields: strings at tags 0 and 3 to 5, ints at 1 and 2, the
 * disableStrByte flag at 6 and an optional byte array at 7. bugInfoBytes is written only when it
 * is non-null. readFrom decodes tags 6 and 7 with the flag false, while tags 0 to 5 use true. A
 * static one-byte array is created on the first decode and passed to readBytes.
 */
package com.renvatec.message;

import com.renvatec.codec.core.ProtocolStruct;
import com.renvatec.codec.core.StructPrinter;
import com.renvatec.codec.core.StructReader;
import com.renvatec.codec.core.StructUtil;
import com.renvatec.codec.core.StructWriter;

public final class LoginRequest extends ProtocolStruct {
    /**
     * Holds one zero byte after the first readFrom. It is shared by every instance as the argument
     * passed to readBytes for tag 7.
     */
    static byte[] cache_bugInfo;

    public String uin;
    public int cpId;
    public int gameId;
    public String version;
    public String gameKey;

    public LoginRequest() {
        uin = "";
        cpId = 0;
        gameId = 0;
        version = "";
        gameKey = "";
        bugInfo = "";
        // disableStrByte defaults to true and bugInfoBytes to null, so a fresh message writes only
        // tags 0 to 6.
        disableStrByte = true;
        bugInfoBytes = null;

        setUin(uin);
        setCpId(cpId);
        setGameId(gameId);
        setVersion(version);
        setGameKey(gameKey);
        setBugInfo(bugInfo);
        setDisableStrByte(disableStrByte);
        setBugInfoBytes(bugInfoBytes);
    }

    /**
     * These fields are declared after the constructor. They have no initializers, so the values
     * the constructor assigns stay in place.
     */
    public String bugInfo;
    public boolean disableStrByte;
    public byte bugInfoBytes[];

    @Override
    public void writeTo(StructWriter writer) {
        writer.writeString(uin, 0);
        writer.writeInt(cpId, 1);
        writer.writeInt(gameId, 2);
        writer.writeString(version, 3);
        writer.writeString(gameKey, 4);
        writer.writeString(bugInfo, 5);
        writer.writeBoolean(disableStrByte, 6);
        // A null array is skipped entirely, so tag 7 is absent from the output. For example, a
        // fresh instance writes seven fields, not eight.
        if (bugInfoBytes != null) writer.writeBytes(bugInfoBytes, 7);
    }

    @Override
    public void readFrom(StructReader reader) {
        uin = reader.readString(0, true);
        cpId = reader.readInt(cpId, 1, true);
        gameId = reader.readInt(gameId, 2, true);
        version = reader.readString(3, true);
        gameKey = reader.readString(4, true);
        bugInfo = reader.readString(5, true);
        // Tags 6 and 7 pass false, where the earlier tags pass true.
        disableStrByte = reader.readBoolean(disableStrByte, 6, false);

        if (cache_bugInfo == null) {
            cache_bugInfo = new byte[1];
            cache_bugInfo[0] = 0;
        }
        // bugInfoBytes takes whatever readBytes returns for tag 7.
        bugInfoBytes = reader.readBytes(cache_bugInfo, 7, false);
    }

    @Override
    public boolean equals(Object obj) {
        // Null or another type is not equal.
        if (!(obj instanceof LoginRequest)) {
            return false;
        }
        LoginRequest other = (LoginRequest) obj;
        return (StructUtil.objectsEqual(uin, other.uin)) && (StructUtil.intsEqual(cpId, other.cpId))
            && (StructUtil.intsEqual(gameId, other.gameId)) && (StructUtil.objectsEqual(version, other.version))
            && (StructUtil.objectsEqual(gameKey, other.gameKey)) && (StructUtil.objectsEqual(bugInfo, other.bugInfo))
            && (StructUtil.booleansEqual(disableStrByte, other.disableStrByte))
            && (StructUtil.bytesEqual(bugInfoBytes, other.bugInfoBytes));
    }

    @Override
    public void describe(StringBuilder builder, int indent) {
        StructPrinter printer = new StructPrinter(builder, indent);
        printer.printString(uin, "uin");
        printer.printInt(cpId, "cpId");
        printer.printInt(gameId, "gameId");
        printer.printString(version, "version");
        printer.printString(gameKey, "gameKey");
        printer.printString(bugInfo, "bugInfo");
        printer.printBoolean(disableStrByte, "disableStrByte");
        // The array is printed under the label "b_bugInfo" rather than its field name, so
        // searching output for "bugInfoBytes" finds nothing.
        printer.printBytes(bugInfoBytes, "b_bugInfo");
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

    public void setBugInfo(String value) {
        bugInfo = value;
    }

    public void setDisableStrByte(boolean value) {
        disableStrByte = value;
    }

    public void setBugInfoBytes(byte[] value) {
        bugInfoBytes = value;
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
