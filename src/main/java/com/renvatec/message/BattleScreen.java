package com.renvatec.message;

import com.renvatec.codec.core.ProtocolStruct;
import com.renvatec.codec.core.StructReader;
import com.renvatec.codec.core.StructWriter;

/**
 * The GPS info that LocationRequest carries as a nested struct on tag 5. Its fields are not known
 * from the tree, and LocationRequest reads none of them, so it holds none: it travels as an empty
 * struct, and a reader steps over any fields a peer put in it.
 */
public final class BattleScreen extends ProtocolStruct {
    public BattleScreen() {
    }

    @Override
    public void writeTo(StructWriter writer) {
    }

    @Override
    public void readFrom(StructReader reader) {
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BattleScreen;
    }

    @Override
    public void describe(StringBuilder builder, int indent) {
    }
}
