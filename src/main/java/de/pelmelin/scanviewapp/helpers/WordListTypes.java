/*
 * Kinds of word-list origin, each with a fixed code from getOrigin: None 0, Static 1, Sql 2.
 */
package de.pelmelin.scanviewapp.helpers;

public enum WordListTypes {

    None {
        @Override
        public int getOrigin() {
            return 0;
        }
    },
    Static {
        @Override
        public int getOrigin() {
            return 1;
        }
    },
    Sql {
        @Override
        public int getOrigin() {
            return 2;
        }
    };

    public abstract int getOrigin();
}
