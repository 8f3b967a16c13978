/*
 * Carries the same first five fields and tags as DeviceRequest, with a nested BattleScreen struct
 * at tag 5 instead of a string. A single static BattleScreen is created on the first readFrom and
 * passed to readStruct on every decode. equals and describe treat the nested struct like any other
 * field.
 */
package com.renvatec.message;

import com.renvatec.codec.core.ProtocolStruct;
import com.renvatec.codec.core.StructPrinter;
import com.renvatec.codec.core.StructReader;
import com.renvatec.codec.core.StructUtil;
import com.renvatec.codec.core.StructWriter;

public final class LocationRequest extends ProtocolStruct {
    /**
     * Shared by every instance and created lazily in readFrom. It is handed to readStruct along
     * with tag 5, and the field receives whatever readStruct returns.
     */
    static BattleScreen cache_gpsInfo;

    public LocationRequest() {
        uin = "";
        cpId = 0;
        gameId = 0;
        version = "";
        gameKey = "";
        // gpsInfo starts as null, so writeTo passes null to writeStruct unless a value is set
        // first.
        gpsInfo = null;

        setUin(uin);
        setCpId(cpId);
        setGameId(gameId);
        setVersion(version);
        setGameKey(gameKey);
        setGpsInfo(gpsInfo);
    }

    /**
     * These fields are declared after the constructor. They have no initializers, so the values
     * the constructor assigns are the ones that stay.
     */
    public String uin;
    public int cpId;
    public int gameId;
    public String version;
    public String gameKey;
    public BattleScreen gpsInfo;

    @Override
    public void writeTo(StructWriter writer) {
        writer.writeString(uin, 0);
        writer.writeInt(cpId, 1);
        writer.writeInt(gameId, 2);
        writer.writeString(version, 3);
        writer.writeString(gameKey, 4);
        writer.writeStruct(gpsInfo, 5);
    }

    @Override
    public void readFrom(StructReader reader) {
        uin = reader.readString(0, true);
        cpId = reader.readInt(cpId, 1, true);
        gameId = reader.readInt(gameId, 2, true);
        version = reader.readString(3, true);
        gameKey = reader.readString(4, true);

        // The static object is created only once; later decodes in any instance reuse it.
        if (cache_gpsInfo == null) {
            cache_gpsInfo = new BattleScreen();
        }
        // The returned object is cast to BattleScreen, so a struct of another class would raise
        // ClassCastException.
        gpsInfo = (BattleScreen) reader.readStruct(cache_gpsInfo, 5, true);
    }

    @Override
    public boolean equals(Object obj) {
        // Null or another type is not equal.
        if (!(obj instanceof LocationRequest)) {
            return false;
        }
        LocationRequest other = (LocationRequest) obj;
        // gpsInfo is compared with objectsEqual, so the nested struct's own equals decides that
        // part.
        return (StructUtil.objectsEqual(uin, other.uin)) && (StructUtil.intsEqual(cpId, other.cpId))
            && (StructUtil.intsEqual(gameId, other.gameId)) && (StructUtil.objectsEqual(version, other.version))
            && (StructUtil.objectsEqual(gameKey, other.gameKey)) && (StructUtil.objectsEqual(gpsInfo, other.gpsInfo));
    }

    @Override
    public void describe(StringBuilder builder, int indent) {
        StructPrinter printer = new StructPrinter(builder, indent);
        printer.printString(uin, "uin");
        printer.printInt(cpId, "cpId");
        printer.printInt(gameId, "gameId");
        printer.printString(version, "version");
        printer.printString(gameKey, "gameKey");
        printer.printStruct(gpsInfo, "gpsInfo");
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

    public void setGpsInfo(BattleScreen value) {
        gpsInfo = value;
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
