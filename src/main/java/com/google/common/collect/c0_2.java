/*
 * An immutable random-access list built on a0_2. Positional mutators throw, and contains, indexOf
 * and lastIndexOf treat null as absent. Static factories check elements for null and reach k or
 * s(), so an empty result is always the s() instance. subList returns c_2 views that shift indices
 * by an offset into the parent. h() marks these views, so n() copies them rather than returning
 * them. The builder a_2 starts at capacity 4 and hands its array to the list in k().
 */
package com.google.common.collect;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

public abstract class c0_2 extends a0_2 implements List, RandomAccess {
    private static final UnmodifiableListIterator b;

    /**
     * The array itself is passed on without a clone here; o() clones its argument before reaching
     * this method.
     */
    static c0_2 j(Object[] elements) {
        return k(elements, elements.length);
    }

    static c0_2 k(Object[] elements, int size) {
        // A size of 0 maps to the shared s() instance. Otherwise the array and the count are
        // passed on together, so a builder array of length 4 holding 3 items gives a list of size
        // 3.
        return size == 0 ? s() : new w0_2(elements, size);
    }

    public static c0_2.a_2 l() {
        return new c0_2.a_2();
    }

    private static c0_2 m(Object... elements) {
        return j(ObjectArrays.checkElementsNotNull(elements));
    }

    public static c0_2 n(Collection elements) {
        if (elements instanceof a0_2) {
            c0_2 list = ((a0_2)elements).a();
            // An a0_2 source is first turned into a list by its a(). If that list is a view (h
            // true), its elements are copied into a new list, so the result does not hold the
            // view's parent.
            return list.h() ? j(list.toArray()) : list;
        } else {
            return m(elements.toArray());
        }
    }

    public static c0_2 o(Object[] array) {
        return array.length == 0 ? s() : m((Object[])array.clone());
    }

    public static c0_2 s() {
        return w0_2.e;
    }

    public static c0_2 u(Object e1) {
        return m(e1);
    }

    public static c0_2 v(Object e1, Object e2) {
        return m(e1, e2);
    }

    public static c0_2 w(Object e1, Object e2, Object e3) {
        return m(e1, e2, e3);
    }

    public static c0_2 x(Object e1, Object e2, Object e3, Object e4, Object e5) {
        return m(e1, e2, e3, e4, e5);
    }

    public static c0_2 y(Object e1, Object e2, Object e3, Object e4, Object e5, Object e6, Object e7) {
        return m(e1, e2, e3, e4, e5, e6, e7);
    }

    public static c0_2 z(Comparator comparator, Iterable elements) {
        com.google.common.base.Preconditions.checkNotNull(comparator);
        Object[] array = Iterables.toArray(elements);
        ObjectArrays.checkElementsNotNull(array);
        // Arrays.sort on objects is stable, so elements that compare equal keep their iteration
        // order.
        Arrays.sort(array, comparator);
        return j(array);
    }

    public c0_2 subList(int fromIndex, int toIndex) {
        com.google.common.base.Preconditions.checkPositionIndexes(fromIndex, toIndex, this.size());
        int length = toIndex - fromIndex;
        // The full range returns this list and an empty range returns the shared empty list. For
        // example, subList(2, 5) on a size-10 list gives a view of 3 elements starting at offset
        // 2.
        if (length == this.size()) {
            return this;
        } else if (length == 0) {
            return s();
        } else {
            return this.C(fromIndex, toIndex);
        }
    }

    c0_2 C(int fromIndex, int toIndex) {
        return new c_2(fromIndex, toIndex - fromIndex);
    }

    public final c0_2 a() {
        return this;
    }

    int b(Object[] dst, int offset) {
        int size = this.size();

        for(int i = 0; i < size; ++i) {
            dst[offset + i] = this.get(i);
        }

        return offset + size;
    }

    public UnmodifiableIterator i_4() {
        return this.listIterator();
    }

    public UnmodifiableListIterator listIterator() {
        return this.listIterator(0);
    }

    public UnmodifiableListIterator listIterator(int index) {
        com.google.common.base.Preconditions.checkPositionIndex(index, this.size());
        // Empty lists share one static iterator, built over s() when the class loads.
        return this.isEmpty() ? b : new c0_2.b_2(this, index);
    }

    c0_2() {
    }

    public final void add(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    public final boolean addAll(int index, Collection newElements) {
        throw new UnsupportedOperationException();
    }

    public final Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    public final Object set(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    public boolean contains(Object object) {
        return this.indexOf(object) >= 0;
    }

    public boolean equals(Object object) {
        return Lists.equalsImpl(this, object);
    }

    public int hashCode() {
        // Uses the List hash formula: for [a, b] the result is 31*(31*1 + a.hashCode()) +
        // b.hashCode(), with int overflow wrapping around.
        int hashCode = 1;
        int i = 0;

        for(int n = this.size(); i < n; ++i) {
            hashCode = 31 * hashCode + this.get(i).hashCode();
            hashCode = ~(~hashCode);
        }

        return hashCode;
    }

    public int indexOf(Object object) {
        return object == null ? -1 : Lists.indexOfImpl(this, object);
    }

    public Iterator iterator() {
        return this.i_4();
    }

    public int lastIndexOf(Object object) {
        return object == null ? -1 : Lists.lastIndexOfImpl(this, object);
    }

    static {
        b = new c0_2.b_2(w0_2.e, 0);
    }

    public static final class a_2 extends a0_2.a_2 {
        public a_2() {
            this(4);
        }

        public c0_2.a_2 a(Object element) {
            super.d(element);
            return this;
        }

        public c0_2.a_2 i(Object... elements) {
            super.e(elements);
            return this;
        }

        public c0_2.a_2 j(Iterable elements) {
            super.b(elements);
            return this;
        }

        /**
         * Marks the array as shared before handing it to the list. The next add on this builder
         * then copies the array first, so the returned list keeps its contents.
         */
        public c0_2 k() {
            this.c = true;
            return c0_2.k(this.a, this.b);
        }

        a_2(int capacity) {
            super(capacity);
        }
    }

    /**
     * A view over part of the enclosing list: c is the start offset and d the length. Each read is
     * shifted by c into the parent, with get checking the index against d first.
     */
    class c_2 extends c0_2 {
        final transient int c;
        final transient int d;

        c_2(int offset, int length) {
            this.c = offset;
            this.d = length;
        }

        public int size() {
            return this.d;
        }

        public Object get(int index) {
            com.google.common.base.Preconditions.checkElementIndex(index, this.d);
            return c0_2.this.get(index + this.c);
        }

        public Iterator iterator() {
            return super.i_4();
        }

        public c0_2 subList(int fromIndex, int toIndex) {
            com.google.common.base.Preconditions.checkPositionIndexes(fromIndex, toIndex, this.d);
            // A nested range is turned into a range of the parent by adding the offset. A view at
            // offset 2 asked for (1, 3) becomes parent.subList(3, 5).
            return c0_2.this.subList(fromIndex + this.c, toIndex + this.c);
        }

        boolean h() {
            return true;
        }

        Object[] c() {
            return c0_2.this.c();
        }

        /**
         * Gives the end bound inside the parent's backing array, with g giving the start. For a
         * parent start of 0, c of 2 and d of 3, toArray copies the range 2 to 5.
         */
        int d() {
            return c0_2.this.g() + this.c + this.d;
        }

        int g() {
            return c0_2.this.g() + this.c;
        }
    }

    /**
     * An index-based iterator that reads each position through the list's get; cursor handling
     * comes from AbstractIndexedListIterator.
     */
    static class b_2 extends AbstractIndexedListIterator {
        private final c0_2 c;

        protected Object get(int index) {
            return this.c.get(index);
        }

        b_2(c0_2 list, int index) {
            super(list.size(), index);
            this.c = list;
        }
    }
}
