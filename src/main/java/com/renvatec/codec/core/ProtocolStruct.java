package com.renvatec.codec.core;

/**
 * Base of the tagged protocol structs. Each struct writes its fields with their tags in ascending
 * order and reads them back in the same order; describe prints them for debugging.
 */
public abstract class ProtocolStruct implements Cloneable {
    public abstract void writeTo(StructWriter writer);

    public abstract void readFrom(StructReader reader);

    public abstract void describe(StringBuilder builder, int indent);
}
