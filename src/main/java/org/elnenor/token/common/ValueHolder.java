/*
 * Mutable box around one value of any type. The value, including null, can be read and written
 * through the public field or through the getter and setter.
 */
package org.elnenor.token.common;

/**
 * Generic class for holding a value
 */
public class ValueHolder<TYPE> {

    public TYPE value;

    public ValueHolder(TYPE value) {
        this.value = value;
    }

    public TYPE getValue() {
        return value;
    }

    public void setValue(TYPE value) {
        this.value = value;
    }
}
