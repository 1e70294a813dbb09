/*
 * Holds one value of either of two types, tagged by which nested subclass was built. either
 * applies the function for that side, and left() and right() return null for the other side.
 */
package net.bradalin.android.foundation.util;

public class Either<A, B> {
    public static interface Map<S, D> {
        D apply(S s);
    }
    public A left() {
        return null;
    };
    public B right() {
        return null;
    }

    /**
     * Private, so Left and Right are the only subclasses.
     */
    private Either() {}

    public <C> C either(Map<A, C> lm, Map<B, C> rm) {
        if (this instanceof Left) {
            return lm.apply(left());
        } else {
            return rm.apply(right());
        }
    }

    /**
     * Delegates to the held value's toString, so that value must be non-null.
     */
    public String toString() {
        if (this instanceof Left) {
            return left().toString();
        } else {
            return right().toString();
        }
    }

    static public class Left<A, B> extends Either<A, B> {
        private A a;
        public Left(A a) {
            this.a = a;
        }

        @Override
        public A left() {
            return a;
        }
    }

    static public class Right<A, B> extends Either<A, B> {
        private B b;
        public Right(B b) {
            this.b = b;
        }

        @Override
        public B right() {
            return b;
        }
    }

}
