/*
 * Base for an unmodifiable collection: add, remove, addAll, removeAll, retainAll and clear all
 * throw UnsupportedOperationException. Subclasses supply contains, an UnmodifiableIterator through
 * i_4, and the flag h. toArray fills arrays through b, which subclasses may override with a bulk
 * copy, or copies from a backing array when c() returns one bounded by g() and d(). The nested b_2
 * and a_2 are builders. a_2 keeps a growable array and a flag marking that array as shared, and
 * copies the array before writing to it again.
 */
package com.google.common.collect;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public abstract class a0_2 extends AbstractCollection implements Serializable {
    private static final Object[] a = new Object[0];

    public abstract boolean contains(Object object);

    public abstract UnmodifiableIterator i_4();

    abstract boolean h();

    public final boolean add(Object o) {
        throw new UnsupportedOperationException();
    }

    public final boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    public final boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    public final boolean removeAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    public final boolean retainAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    public final void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the shared empty list when this collection is empty, otherwise a list built from a
     * toArray copy.
     */
    public c0_2 a() {
        return isEmpty() ? c0_2.s() : c0_2.j(toArray());
    }

    /**
     * Copies the elements into dst starting at offset and returns the index just past the last one
     * written. The caller must size dst to hold them all.
     */
    int b(Object[] dst, int offset) {
        UnmodifiableIterator iterator = this.i_4();

        while(iterator.hasNext()) {
            Object e = iterator.next();
            dst[offset++] = e;
        }

        return offset;
    }

    /**
     * Null means no backing array is offered, so toArray copies by iteration; d and g are
     * consulted only when this returns non-null.
     */
    Object[] c() {
        return null;
    }

    int d() {
        throw new UnsupportedOperationException();
    }

    int g() {
        throw new UnsupportedOperationException();
    }

    public final Object[] toArray() {
        return this.toArray(a);
    }

    public final Object[] toArray(Object[] other) {
        com.google.common.base.Preconditions.checkNotNull(other);
        int size = this.size();
        // If other is too small, copy straight from a backing array when there is one, else
        // allocate a new array of the same runtime type and the right size. If other is larger,
        // the slot after the last element is nulled: for example, size 2 into length 5 leaves
        // other[2] null.
        if (other.length < size) {
            Object[] internal = this.c();
            if (internal != null) {
                return Platform.copy(internal, this.g(), this.d(), other);
            }

            other = ObjectArrays.newArray(other, size);
        } else if (other.length > size) {
            other[size] = null;
        }

        this.b(other, 0);
        return other;
    }

    a0_2() {
    }

    public abstract static class b_2 {
        static int c(int oldCapacity, int minCapacity) {
            // A negative minCapacity can only come from a caller's size sum overflowing int.
            if (minCapacity < 0) {
                throw new AssertionError("cannot store more than MAX_VALUE elements");
            } else {
                // Grows by about 1.5x plus one: 10 becomes 16. If that is still short, minCapacity
                // is rounded up to a power of two: old 4 and min 20 give 7, then highestOneBit(19)
                // << 1 = 32. A result past the int range is clamped to MAX_VALUE.
                int newCapacity = oldCapacity + (oldCapacity >> 1) + 1;
                if (newCapacity < minCapacity) {
                    newCapacity = Integer.highestOneBit(minCapacity - 1) << 1;
                }

                if (newCapacity < 0) {
                    newCapacity = Integer.MAX_VALUE;
                }

                return newCapacity;
            }
        }

        public abstract b_2 a(Object element);

        public b_2 b(Iterable elements) {
            Iterator iterator = elements.iterator();

            while(iterator.hasNext()) {
                Object element = iterator.next();
                this.a(element);
            }

            return this;
        }

        b_2() {
        }
    }

    abstract static class a_2 extends b_2 {
        Object[] a;
        int b;
        boolean c;

        /**
         * Makes room for minCapacity elements and unshares the array. Growing copies it anyway;
         * otherwise a shared array (c true) is cloned, so a list built earlier does not see later
         * adds.
         */
        private void g(int minCapacity) {
            if (this.a.length < minCapacity) {
                this.a = Arrays.copyOf(this.a, b_2.c(this.a.length, minCapacity));
            } else {
                if (!this.c) {
                    return;
                }

                this.a = (Object[])this.a.clone();
            }

            this.c = false;
        }

        public b_2 b(Iterable elements) {
            if (elements instanceof Collection) {
                Collection<?> collection = (Collection)elements;
                // Reserves room for the whole collection up front. An a0_2 source then copies in
                // bulk through its own b; any other source falls through to a(element) one element
                // at a time.
                this.g(this.b + collection.size());
                if (collection instanceof a0_2) {
                    this.b = ((a0_2)collection).b(this.a, this.b);
                    return this;
                }
            }

            super.b(elements);
            return this;
        }

        public a_2 d(Object element) {
            com.google.common.base.Preconditions.checkNotNull(element);
            this.g(this.b + 1);
            this.a[this.b++] = element;
            return this;
        }

        public b_2 e(Object... elements) {
            this.f(elements, elements.length);
            return this;
        }

        /**
         * All n elements are checked for null before the array is grown or copied, so a rejected
         * batch leaves the builder unchanged.
         */
        final void f(Object[] elements, int n) {
            ObjectArrays.checkElementsNotNull(elements, n);
            this.g(this.b + n);
            System.arraycopy(elements, 0, this.a, this.b, n);
            this.b += n;
        }

        a_2(int capacity) {
            CollectPreconditions.checkNonnegative(capacity, "initialCapacity");
            this.a = new Object[capacity];
            this.b = 0;
        }
    }
}
