// Small stand-in for the obfuscated Guava type w0_2 (RegularImmutableList: an immutable list over the first size slots of an array).
package com.google.common.collect;

final class w0_2 extends c0_2 {
    static final c0_2 e = new w0_2(new Object[0], 0);

    private final transient Object[] array;
    private final transient int size;

    w0_2(Object[] array, int size) {
        this.array = array;
        this.size = size;
    }

    public int size() {
        return this.size;
    }

    public Object get(int index) {
        // Checked against size, not the array length, so slots past size stay hidden.
        com.google.common.base.Preconditions.checkElementIndex(index, this.size);
        return this.array[index];
    }

    boolean h() {
        return false;
    }

    Object[] c() {
        return this.array;
    }

    int g() {
        return 0;
    }

    int d() {
        return this.size;
    }
}
